/*
 * Treats null entries of an ArrayList as free slots and fills the lowest one before growing the
 * list, so the indexes of other entries never shift.
 */
package com.zalneno.tools.collection;

import java.util.ArrayList;

public class ArrayListTool {
	// put object into the first free (null) slot or append it; returns the index
	public static int setFirstFreeOrExpand(ArrayList list, Object o) {
		// Linear scan. For example, [a, null, b] takes the object at index 1, while [a, b] appends
		// it and returns 2. Storing null leaves the slot free.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == null) {
				list.set(i, o);
				return i;
			}
		}
		list.add(o);
		return list.size() - 1;
	}
}
