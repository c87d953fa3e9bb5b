package com.zalneno.tools.dataset.jdbc.event;

import java.util.EventListener;

/**
 * Listener class to react to invocations of Filter
 * dialogs using the methods <code>performDatasetColumnFilterAction</code>.
 *
 * @see com.zalneno.tools.dataset.jdbc.event.DatasetColumnFilterEvent
 * @see com.zalneno.tools.dataset.jdbc.DatasetColumnFilter
 */

public interface DatasetColumnFilterListener extends EventListener {

    /**
     * Performs the listener's action.
     *
     * @param event Event from the Dataset
     */

    public void performDatasetColumnFilterAction(DatasetColumnFilterEvent event);
}
