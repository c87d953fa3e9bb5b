/*
 * Writes log lines to standard output: the three public methods differ only in the level word they
 * pass to log. log builds a millisecond timestamp, the level and the source in brackets ahead of
 * the message. Startup and shutdown do nothing, and the swiftlet keeps no state.
 */
package com.zalneno.router.swiftlets.log;

import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.MetaData;
import com.zalneno.swiftlet.SwiftletException;
import com.zalneno.swiftlet.log.LogSwiftlet;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志服务，每条日志一行（时间、级别、来源）写到标准输出
 */
public class LogSwiftletImpl extends LogSwiftlet {
	public Configuration getConfigurationTemplate() {
		MetaData meta = new MetaData("日志子服务", "示例企业", "2.0.0", "记录信息、警告和错误");
		meta.setName("sys$log");
		meta.setClassName("com.zalneno.router.swiftlets.log.LogSwiftletImpl");
		return new Configuration(meta);
	}

	void log(String level, String source, String message) {
		// A new formatter on every call means no SimpleDateFormat instance is shared between
		// threads.
		StringBuffer b = new StringBuffer(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
		b.append(' ');
		b.append(level);
		b.append(" [");
		b.append(source);
		b.append("] ");
		b.append(message);
		// Example: a warning from source sys$mgmt prints the timestamp, then WARNING [sys$mgmt],
		// then the message.
		System.out.println(b.toString());
	}

	public void logInformation(String source, String message) {
		log("INFORMATION", source, message);
	}

	public void logWarning(String source, String message) {
		log("WARNING", source, message);
	}

	public void logError(String source, String message) {
		log("ERROR", source, message);
	}

	protected void startup(Configuration config) throws SwiftletException {
	}

	protected void shutdown() throws SwiftletException {
	}
}
