package com.zalneno.tools.requestreply;

/**
 * Visitor interface with a single callback that takes a GenericRequest.
 */
public interface RequestVisitor {
	public void visitGenericRequest(GenericRequest request);
}
