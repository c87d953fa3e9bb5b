/*
 * Declares the callback that RequestRegistry uses to send off each request.
 */
package com.zalneno.tools.requestreply;

public interface RequestHandler {
	public void performRequest(Request request);
}
