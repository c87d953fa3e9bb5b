/*
 * The entry point takes exactly one argument, the configuration file path, and exits with status 1
 * on wrong usage or when startRouter throws a SwiftletException. The shutdown hook is registered
 * before startup, so a stop that comes during startup still reaches SwiftletManager.shutdown.
 */
package com.zalneno.router;

import com.zalneno.swiftlet.SwiftletException;
import com.zalneno.swiftlet.SwiftletManager;

/**
 * 路由器的启动程序：从配置文件启动所有 swiftlet，Ctrl-C 时按相反顺序停止
 */
public class Router {
	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("usage: java com.zalneno.router.Router <configuration file>");
			System.exit(1);
		}
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				SwiftletManager.getInstance().shutdown();
			}
		});
		try {
			SwiftletManager.getInstance().startRouter(args[0]);
		} catch (SwiftletException e) {
			System.err.println("Router not started: " + e.getMessage());
			System.exit(1);
		}
		// the swiftlets' threads may all be daemons: the router runs until it is stopped
		try {
			// A thread joining itself waits forever, so only an interrupt ends main.
			Thread.currentThread().join();
		} catch (InterruptedException e) {
		}
	}
}
