/*
 * Callback through which a listener receives DatasetEvent notifications.
 */
package com.zalneno.tools.dataset.event;

import java.util.EventListener;

public interface DatasetListener extends EventListener {
	public void performDatasetAction(DatasetEvent e);
}
