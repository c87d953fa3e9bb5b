/*
 * Identifies one stored message by a string that joins queue name, priority, time, extension,
 * expiration and persistence flag with underscores. Every setter except setLocked rebuilds that
 * string, so toString and compareTo always reflect the current fields, and ids order by plain
 * string comparison. The parsing constructor reads the fields back from the right, which lets the
 * queue name itself contain underscores.
 */
package com.zalneno.router.swiftlets.queue;

import java.text.DecimalFormat;

public class StoreId
	implements Comparable
{
	public static final String EXT_PERSISTENT = "P";
	public static final String EXT_NONPERSISTENT = "NP";
	
	String storeName = null;
	int priority = 0;
	long time = 0L;
	boolean persistent = false;
	/**
	 * Locked is kept out of the id string, so it affects neither ordering nor parsing.
	 */
	boolean locked = false;
	long expiration = 0L;
	long extension = 0L;
	
	public StoreId(String storeId)
	{
		StringBuffer sb = new StringBuffer();
		int part = 0;
		boolean stop = false;
		// Fields are collected in reverse order and each one is reversed back. For
		// "a_b_5_1000_000000000007_000000000000_P", part 0 "P" sets persistent, part 1 gives
		// expiration 0, part 2 gives extension 7, part 3 gives time 1000, and part 4 gives
		// priority 5 and storeName "a_b", after which the loop stops.
		for (int i=storeId.length()-1; i>=0 && !stop; i--)
		{
			char c = storeId.charAt(i);
			if (c != '_')
				sb.append(c);
			else
			{
				String value = sb.reverse().toString();
				sb = new StringBuffer();
				switch (part) 
				{
				case 0:persistent = value.equals(EXT_PERSISTENT);
					break;
				case 1:expiration = Long.parseLong(value);
					break;
				case 2:extension = Long.parseLong(value);
					break;
				case 3:time = Long.parseLong(value);
					break;
				case 4:priority = Integer.parseInt(value);
					storeName = storeId.substring(0,i);
					stop = true;
					break;		
				}
				part ++;
			}
		}
		createStoreIdString();
	}
	
	public StoreId(String storeName, boolean persistent, int priority, long time)
	{
		this(storeName,persistent,priority,time,0,0);
	}
	
	public StoreId(String storeName, 
				   boolean persistent, 
				   int priority, 
				   long time, 
				   long expiration,
				   long extension)
	{
		this.storeName = storeName;
		this.persistent = persistent;
		this.priority = priority;
		this.time = time;
		this.expiration = expiration;
		this.extension = extension;
		createStoreIdString();
	}
	
	public void setStoreName(String storeName)
	{
		this.storeName = storeName;
		createStoreIdString();
	}
	
	public String getStoreName() { return storeName; }
	
	public void setPriority(int priority) 
	{ 
		this.priority = priority;
		createStoreIdString();
	}
	
	public int getPriority() { return priority; }
	
	public void setTime(long time)
	{
		this.time = time;
		createStoreIdString();
	}
	
	public long getTime() { return time; }
	
	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
		createStoreIdString();
	}
	
	public boolean isPersistent() { return persistent; }
	
	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}
	
	public boolean isLocked() { return locked; }

	public void setExpiration(long expiration)
	{
		this.expiration = expiration;
		createStoreIdString();
	}
	
	public long getExpiration() { return expiration; }
	
	/**
	 * The string is rebuilt only when the value actually changes.
	 */
	public void setExtension(long extension)
	{
		if (this.extension != extension)
		{
			this.extension = extension;
			createStoreIdString();
		}
	}
	
	public long getExtension() { return extension; }
	
	private void createStoreIdString()
	{
		StringBuffer storeId = new StringBuffer(40);
		storeId.append(storeName);
		storeId.append('_');
		storeId.append(priority);
		storeId.append('_');
		storeId.append(time);
		storeId.append('_');
		// Extension and expiration are padded to twelve digits, so 7 becomes 000000000007, while
		// priority and time are written unpadded.
		synchronized (format) // one format for all threads: DecimalFormat is not thread-safe
		{
			storeId.append(format.format(extension));
			storeId.append('_');
			storeId.append(format.format(expiration));
		}
		storeId.append('_');
		storeId.append(persistent? EXT_PERSISTENT : EXT_NONPERSISTENT);
		storeIdString = storeId.toString();
	}
	
	public String toString() { return storeIdString; }
	
	/**
	 * The comparison runs over the whole id string, so ids sort first by queue name, then by the
	 * text of the later fields; an argument that is not a StoreId throws ClassCastException.
	 */
	public int compareTo(Object other)
	{
		String storeId = ((StoreId) other).toString();
		return toString().compareTo(storeId);
	}
	
	/**
	 * A single static format is shared by every instance, which is why its use is synchronized.
	 */
	static DecimalFormat format = new DecimalFormat("000000000000");
	String storeIdString = null;
}
