/*
 * Re-exposes the tools timer listener in the swiftlet package without adding any methods.
 */
package com.zalneno.swiftlet.timer.event;

public interface TimerListener extends com.zalneno.tools.timer.TimerListener {
}
