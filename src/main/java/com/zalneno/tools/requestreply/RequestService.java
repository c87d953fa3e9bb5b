package com.zalneno.tools.requestreply;

/**
 * Declares one method that takes a Request in order to service it.
 */
public interface RequestService {
	public void serviceRequest(Request request);
}
