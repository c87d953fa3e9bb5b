/*
 * Routes each request to the service stored at its dispatch id, with one lock on the list shared
 * by registering, removing and dispatching.
 */
package com.zalneno.tools.requestreply;

import com.zalneno.tools.collection.ArrayListTool;

import java.util.ArrayList;

// request services by dispatch id; the index a service gets is its dispatch id
public class RequestServiceRegistry {
	ArrayList services = new ArrayList();

	public RequestServiceRegistry() {}

	public int addRequestService(RequestService service) {
		synchronized (services) {
			return ArrayListTool.setFirstFreeOrExpand(services, service);
		}
	}

	public void removeRequestService(int dispatchId) {
		synchronized (services) {
			// Nulls the slot rather than removing it, so later services keep their indices and
			// thus their dispatch ids; out-of-range ids are ignored.
			if (dispatchId >= 0 && dispatchId < services.size())
				services.set(dispatchId, null);
		}
	}

	public void dispatch(Request request) {
		RequestService service = null;
		synchronized (services) {
			int id = request.getDispatchId();
			if (id >= 0 && id < services.size())
				service = (RequestService) services.get(id);
		}
		// Called outside the lock, so a slow service blocks no other dispatch; a request without a
		// service is dropped silently.
		if (service != null)
			service.serviceRequest(request);
	}
}
