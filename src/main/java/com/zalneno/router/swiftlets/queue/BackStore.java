package com.zalneno.router.swiftlets.queue;

/**
 * The store the queues keep their messages in: the same as Store.
 */
public interface BackStore
	extends Store
{
}
