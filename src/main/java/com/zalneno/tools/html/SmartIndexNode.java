/*
 * Pairs an index key with the url of its page; sorting nodes orders them by key ignoring case,
 * e.g. "apple" before "Banana", and toString shows the key.
 */
package com.zalneno.tools.html;

/**
 * One entry of the SmartIndex: the key shown in the list and the url of its page. Entries sort
 * by key, ignoring case.
 */
public class SmartIndexNode implements Comparable
{
	String key = null;
	String value = null;

	public SmartIndexNode(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

	public String getKey()
	{
		return key;
	}

	// the url of the page
	public String getValue()
	{
		return value;
	}

	public int compareTo(Object o)
	{
		return key.compareToIgnoreCase(((SmartIndexNode)o).key);
	}

	public String toString()
	{
		return key;
	}
}
