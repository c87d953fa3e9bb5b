/*
 * Swiftlet contract for logging at three levels; each call names its source, such as
 * "SwiftletManager".
 */
package com.zalneno.swiftlet.log;

import com.zalneno.swiftlet.Swiftlet;

public abstract class LogSwiftlet extends Swiftlet {
	public abstract void logInformation(String source, String message);

	public abstract void logWarning(String source, String message);

	public abstract void logError(String source, String message);
}
