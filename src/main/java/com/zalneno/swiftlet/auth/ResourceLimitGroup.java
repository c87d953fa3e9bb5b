/*
 * The counters are guarded by the group's own lock and shared by all logins of the group; each inc
 * checks its maximum before it counts, and each dec undoes one count.
 */
package com.zalneno.swiftlet.auth;

/**
 * Counts the producers and consumers of all logins of a group against its maximums; -1 means
 * no limit.
 */
public class ResourceLimitGroup {
	String name = null;
	int maxProducers = -1;
	int maxConsumers = -1;
	int producers = 0;
	int consumers = 0;

	public ResourceLimitGroup(String name) {
		this.name = name;
	}

	/**
	 * Lowering a limit leaves the current counts as they are: with 5 producers and a new maximum
	 * of 3, incProducers fails until decProducers brings the count below 3.
	 */
	public synchronized void setLimits(int maxProducers, int maxConsumers) {
		this.maxProducers = maxProducers;
		this.maxConsumers = maxConsumers;
	}

	public synchronized void incProducers() throws ResourceLimitException {
		// The check uses >=, so a maximum of 2 admits the first two producers and refuses the
		// third, and a maximum of 0 refuses all.
		if (maxProducers != -1 && producers >= maxProducers)
			throw new ResourceLimitException(new StringBuffer("Resource limit group '").append(name).append("': maximum of ").append(maxProducers).append(" producers reached").toString());
		producers++;
	}

	public synchronized void decProducers() {
		producers--;
	}

	public synchronized void incConsumers() throws ResourceLimitException {
		if (maxConsumers != -1 && consumers >= maxConsumers)
			throw new ResourceLimitException(new StringBuffer("Resource limit group '").append(name).append("': maximum of ").append(maxConsumers).append(" consumers reached").toString());
		consumers++;
	}

	public synchronized void decConsumers() {
		consumers--;
	}
}
