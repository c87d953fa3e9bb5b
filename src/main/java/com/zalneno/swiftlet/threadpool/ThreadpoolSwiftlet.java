/*
 * Routes each task to a named pool. dispatchTask asks the subclass's getPool for the pool named by
 * the task's token and hands the task over.
 */
package com.zalneno.swiftlet.threadpool;

import com.zalneno.swiftlet.Swiftlet;

public abstract class ThreadpoolSwiftlet extends Swiftlet {
	// the pool of that name, made when first asked for
	public abstract ThreadPool getPool(String name);

	// runs the task in the pool named by its dispatch token
	public void dispatchTask(AsyncTask task) {
		// The token is used as the pool name exactly as the task returns it.
		getPool(task.getDispatchToken()).dispatchTask(task);
	}
}
