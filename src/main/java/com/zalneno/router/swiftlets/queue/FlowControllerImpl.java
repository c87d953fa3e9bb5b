/*
 * Computes the send delay that MessageQueue reports for its current size.
 */
package com.zalneno.router.swiftlets.queue;

/**
 * Tells a producer how long to wait after a send: nothing while the queue holds fewer messages
 * than the start size, then DELAY_STEP ms more for each message beyond it, at most MAX_DELAY.
 */
public class FlowControllerImpl
{
	static final long DELAY_STEP = 10;
	static final long MAX_DELAY = 1000;
	
	int startQueueSize = 0;
	
	public FlowControllerImpl(int startQueueSize)
	{
		this.startQueueSize = startQueueSize;
	}
	
	public long getDelay(int queueSize)
	{
		if (queueSize < startQueueSize)
			return 0;
		// With start size 100, a size of 99 gives 0, 100 gives 10, 150 gives 510, and 200 gives
		// 1000 (1010 capped).
		return Math.min(MAX_DELAY, (queueSize - startQueueSize + 1) * DELAY_STEP);
	}
}
