/*
 * Stateless helpers for string arrays, persistence-mode names and the directory of a file path.
 */
package com.zalneno.util;

import javax.jms.DeliveryMode;
import java.io.File;
import java.util.StringTokenizer;

public class SwiftUtilities {
	// queue persistence modes; as_message keeps the message's own delivery mode
	public static final String PERSISTENCE_AS_MESSAGE = "as_message";
	public static final String PERSISTENCE_PERSISTENT = "persistent";
	public static final String PERSISTENCE_NON_PERSISTENT = "non_persistent";
	public static final int MODE_AS_MESSAGE = 0;

	// joins the elements with delim; null gives ""
	public static String concat(String[] a, String delim) {
		StringBuffer b = new StringBuffer();
		// A null or empty array gives ""; {"a", "b"} with "," gives "a,b".
		for (int i = 0; a != null && i < a.length; i++) {
			if (i > 0)
				b.append(delim);
			b.append(a[i]);
		}
		return b.toString();
	}

	public static String[] cutFirst(String[] a) {
		// Needs at least one element: an empty array gives length -1 and
		// NegativeArraySizeException; {"a","b","c"} gives {"b","c"}, and cutLast gives {"a","b"}.
		String[] r = new String[a.length - 1];
		System.arraycopy(a, 1, r, 0, r.length);
		return r;
	}

	public static String[] cutLast(String[] a) {
		String[] r = new String[a.length - 1];
		System.arraycopy(a, 0, r, 0, r.length);
		return r;
	}

	public static String[] tokenize(String s, String delims) {
		// Each character of delims separates tokens and empty tokens are dropped:
		// tokenize("a,,b;c", ",;") gives {"a","b","c"}.
		StringTokenizer t = new StringTokenizer(s, delims);
		String[] r = new String[t.countTokens()];
		for (int i = 0; i < r.length; i++)
			r[i] = t.nextToken();
		return r;
	}

	// MODE_AS_MESSAGE, DeliveryMode.PERSISTENT or DeliveryMode.NON_PERSISTENT
	public static int persistenceModeToInt(String mode) {
		if (PERSISTENCE_PERSISTENT.equals(mode))
			return DeliveryMode.PERSISTENT;
		if (PERSISTENCE_NON_PERSISTENT.equals(mode))
			return DeliveryMode.NON_PERSISTENT;
		// Null, unknown or differently cased names give 0, which differs from the JMS values 1 and
		// 2.
		return MODE_AS_MESSAGE;
	}

	// creates the missing parent directories of the path
	public static void createDirectoryOfFile(String path) throws Exception {
		// getAbsoluteFile gives even a bare name such as x.log the working directory as parent;
		// only a root path has none.
		File parent = new File(path).getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs())
			throw new Exception("Unable to create directory " + parent);
	}
}
