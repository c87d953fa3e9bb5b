package com.zalneno.tools.dataset.jdbc.event;

import com.zalneno.tools.dataset.jdbc.DatasetColumnFilter;

import java.util.EventObject;

/**
 * Event used to inform about changes in an Dataset Column Filter.
 *
 * @see com.zalneno.tools.dataset.jdbc.DatasetColumnFilter
 */

public class DatasetColumnFilterEvent extends EventObject {

    /**
     * Constructor.
     *
     * @param filter DatasetColumnFilter
     */

    public DatasetColumnFilterEvent(DatasetColumnFilter filter) {
        // The filter becomes the event source, so listeners get it back through getSource().
        super(filter);
    }
}
