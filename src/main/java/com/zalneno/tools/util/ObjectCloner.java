package com.zalneno.tools.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Allows deep copying of any serializable object
 */
public class ObjectCloner {

	// private ctor
	private ObjectCloner() {
		super();
	}

	/**
	 * @param orig the object to copy
	 * @return a deep copy of the object
	 * @throws Exception
	 */
	public static Object deepCopy(Object orig) throws Exception {

		ObjectOutputStream oos = null;
		ObjectInputStream ois = null;
		Object obj = null;

		try {
			// write object
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			// orig and everything it reaches must be Serializable, or this throws
			// NotSerializableException.
			oos.writeObject(orig);
			oos.flush();

			// read new object
			ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
			ois = new ObjectInputStream(bin);
			obj = ois.readObject();
		} finally { // close reader and write
			// Close errors are swallowed, so they never replace the result or an exception from
			// the try.
			try {
				oos.close();
				ois.close();
			} catch (Exception e) {
			}
		}
		return obj;

	}
}
// end of ObjectCloner class
