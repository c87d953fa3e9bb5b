/*
 * Callback the selector loop invokes for a select item with pending events.
 */
package com.zalneno.router.swiftlets.net.scheduler;

import java.util.EventListener;

import ninja2.core.io_core.nbio.SelectItem;

public interface NonBlockingEventListener extends EventListener {

	void onEvent(SelectItem si);
}
