/*
 * Holds the six values of one durable subscription in fields set once by the constructor. It is
 * Serializable so that the object itself can be stored, and TopicManager.addUsage copies each
 * field into a property of the durable's list entry.
 */
package com.zalneno.swiftlet.topic;

import java.io.Serializable;

/**
 * The record of a durable subscription, as the topic manager stores it and lists it under
 * usage/durables.
 */
public class DurableSubscription implements Serializable {
	String clientId = null;
	String durableName = null;
	String topicName = null;
	String selector = null;
	boolean noLocal = false;
	/**
	 * Copied to the boundto property; the shown code never interprets it.
	 */
	String boundTo = null;

	DurableSubscription(String clientId, String durableName, String topicName, String selector, boolean noLocal, String boundTo) {
		this.clientId = clientId;
		this.durableName = durableName;
		this.topicName = topicName;
		this.selector = selector;
		this.noLocal = noLocal;
		this.boundTo = boundTo;
	}
}
