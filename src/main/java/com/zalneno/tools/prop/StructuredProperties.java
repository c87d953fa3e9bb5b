/*
 * Reads sections from one Properties object: with "queues.names=a, b",
 * getSectionElements("queues") gives {"a", "b"} and getValue("queues", "a", "size") reads the key
 * "queues.a.size".
 */
package com.zalneno.tools.prop;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Sections over flat properties: a section s lists its elements, comma separated, in the key
 * "s.names"; getValue(s, e, k) reads the key "s.e.k".
 */
public class StructuredProperties {
	Properties props = null;

	public StructuredProperties(Properties props) {
		this.props = props;
	}

	// the live base properties; writes through it are seen by later reads
	public Properties getBaseProperties() {
		return props;
	}

	// a new array on each call, null if the section does not exist
	public String[] getSectionElements(String section) {
		String names = props.getProperty(section + ".names");
		if (names == null)
			return null;
		// Spaces around the commas are trimmed away, and StringTokenizer drops empty entries, so
		// "a,,b" gives two elements.
		StringTokenizer t = new StringTokenizer(names, ",");
		String[] elements = new String[t.countTokens()];
		for (int i = 0; i < elements.length; i++)
			elements[i] = t.nextToken().trim();
		return elements;
	}

	public String getValue(String section, String element, String key) {
		return props.getProperty(section + "." + element + "." + key);
	}

	public boolean hasSection(String section) {
		// Tests only the names key, so a section whose list is empty still exists.
		return props.getProperty(section + ".names") != null;
	}
}
