/*
 * Pairs blocking requests with replies that arrive later on other threads. request() parks each
 * request in requestList, whose slot index becomes its request number, passes it to the handler
 * and waits on the request's monitor. setReply, cancelRequest, cancelAllRequests and the timeout
 * thread each fill in the reply, free the slot and notify the waiter, taking the requestList lock
 * before the request lock. setRequestHandler must be called before request().
 */
package com.zalneno.tools.requestreply;

import com.zalneno.tools.collection.ArrayListTool;

import java.util.ArrayList;

public class RequestRegistry implements Runnable {
	public final static int MODE_CHECKTIMEOUT = 0; // request time out will be checked
	public final static int MODE_NONE = 1; // no checking
	
	/**
	 * Milliseconds between scans, so an expired request can wait up to a minute longer before it
	 * is failed.
	 */
	final static int TIMEOUT_CHECKINTERVAL = 60000; // time interval to check timeout

	/**
	 * Freed slots are set to null rather than removed, except the last, so live requests keep
	 * their index as their request number.
	 */
	ArrayList requestList = new ArrayList(); // list containing all pending requests
	RequestHandler requestHandler = null; // request handler to perform request
	int mode = MODE_CHECKTIMEOUT;
	Thread timeoutChecker = null; // thread to check timeout

	public RequestRegistry() {
		setMode(MODE_CHECKTIMEOUT);
	}
	
	public RequestRegistry(int mode) {
		setMode(mode);
	}

	/**
	 * Interrupts any running checker, which makes its loop return, then starts a new daemon
	 * checker only in MODE_CHECKTIMEOUT.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		if (timeoutChecker != null)
			timeoutChecker.interrupt();
		if (mode == MODE_CHECKTIMEOUT) {
			timeoutChecker = new Thread(this);
			timeoutChecker.setDaemon(true);
			timeoutChecker.start();
		}
	}
	
	public int getMode() {
		return mode;
	}

	// set request handler
	public void setRequestHandler(RequestHandler requestHandler) {
		this.requestHandler = requestHandler;
	}

	// pass request to reply node and wait until a reply, timeout or cancel arrives
	public Reply request(Request request) throws TimeoutException {
		// see if request should be replied
		if (!request.isReplyRequired()) {
			// A request that needs no reply is handed over without being registered, so it uses no
			// number and null is returned.
			requestHandler.performRequest(request);
			return null;
		}

		// set up for reply
		// allocate request number
		synchronized (requestList) {
			// The returned index becomes the request number that setReply later uses to find this
			// request.
			request.setRequestNumber(ArrayListTool.setFirstFreeOrExpand(requestList, request));
		}
		// now wait for reply
		synchronized (request) {
			// Handing the request off while holding its monitor means a reply from another thread
			// blocks until wait releases the monitor, so the notify cannot come before the wait.
			requestHandler.performRequest(request);

			try {
				request.wait();
			} catch (Exception exception) {
			}
		}

		// request processed, check exception
		Reply reply = request.getReply();
		// Only timed-out replies are thrown; a cancelled request yields null and a transport
		// failure yields a reply with ok false.
		if (reply != null && reply.isTimeout()) {
			throw (TimeoutException) reply.getException();
		}
		return reply;
	}

	public void setReply(Reply reply) {
		// synchronize on list
		synchronized (requestList) {
			// now find corresponding request
			int requestNumber = reply.getRequestNumber();
			// An out-of-range number or an empty slot means the request already ended, so the
			// reply is dropped.
			if (requestNumber < requestList.size()) {
				Request request = (Request) requestList.get(requestNumber);
				// check state of request
				if (request != null) {
					// request found
					// pass reply to request
					request.setReply(reply);
					// delete request from list
					if (requestNumber == requestList.size() - 1)
						requestList.remove(requestNumber);
					else
						requestList.set(requestNumber, null);
					// signal arrival of reply to request
					synchronized (request) {
						request.notify();
					}
				}
			}
		}
	}

	public void cancelAllRequests(TransportException transportException) {
		// synchronized on request list
		synchronized (requestList) {
			for (int i = 0; i < requestList.size(); i++) {
				Request request = (Request) requestList.get(i);
				if (request != null)
					synchronized (request) {
						Reply reply = request.createReply();
						reply.setOk(false);
						reply.setException(transportException);
						request.setReply(reply);
						// signal arrival of reply to request
						request.notify();
					}
			}
			requestList.clear();
		}
	}

	public void cancelRequest(Request request) {
		// synchronized on request list
		synchronized (requestList) {
			// check if request still in queue
			int index = requestList.indexOf(request);
			if (index != -1) {
				// cancel request
				synchronized (request) {
					// A null reply makes request() return null to the waiting caller.
					request.setReply(null);
					request.notify();
				}
				// remove from list, keeping the positions of the other requests
				if (index == requestList.size() - 1)
					requestList.remove(index);
				else
					requestList.set(index, null);
			}
		}
	}

	public void run() {
		while (true) {
			// synchronize on request list
			synchronized (requestList) {
				// check for timeout
				long timeoutLimit = System.currentTimeMillis();
				for (int i = 0; i < requestList.size(); i++) {
					Request request = (Request) requestList.get(i);
					// Timeouts are absolute times compared with the current clock; -1 means the
					// request never expires.
					if (request != null)
						if (request.getTimeout() != -1L && request.getTimeout() < timeoutLimit) {
							// remove request from list
							if (i == requestList.size() - 1)
								requestList.remove(i);
							else
								requestList.set(i, null);

							// timeout signal reply with timeout exception for request
							synchronized (request) {
								Reply reply = request.createReply();
								reply.setOk(false);
								reply.setException(new TimeoutException("Request time out"));
								reply.setTimeout(true);
								request.setReply(reply);
								// signal arrival of reply to request
								request.notify();
							}
						}
				}
			}

			// wait until next check; setMode interrupts the checker to end it
			try {
				Thread.sleep(TIMEOUT_CHECKINTERVAL);
			} catch (InterruptedException exception) {
				return;
			}
		}
	}
}
