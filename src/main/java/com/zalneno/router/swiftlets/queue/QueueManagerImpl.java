/*
 * Prepares the on-disk backing store for queues at startup and supplies the naming rules for
 * temporary and system queues. startup makes each queue's defaults follow the root properties and
 * checks the backstore directory. It then makes sure the persistent and nonpersistent
 * subdirectories exist, removes leftover files, and builds a FileBackStore seeded with the queue
 * names found among the persistent files. Only after that does it create the QueueFactoryImpl and
 * call super.startup, so getQueueFactory returns null until startup has run.
 */
package com.zalneno.router.swiftlets.queue;

import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityList;
import com.zalneno.mgmt.Property;
import com.zalneno.mgmt.PropertyChangeAdapter;
import com.zalneno.mgmt.PropertyChangeException;
import com.zalneno.swiftlet.SwiftletException;
import com.zalneno.swiftlet.queue.QueueFactory;
import com.zalneno.swiftlet.queue.QueueManager;
import com.zalneno.util.SwiftUtilities;

import java.io.File;
import java.util.HashSet;

public class QueueManagerImpl
	extends QueueManager
{
	static final String PROP_BACKSTORE_DIR = "backstore.directory";
	static final String PROP_CACHE_SIZE = "cache.size";
	static final String PERSISTENTDIR = "persistent";
	static final String NONPERSISTENTDIR = "nonpersistent";
	static final String PREFIX_TEMP_QUEUE = "tmp$";
	static final char SYSTEM_QUEUE_CHAR = '$';
	
	Entity root = null;
	FileBackStore store = null;
	QueueFactory queueFactory = null;
	long tmpCount = 0;

	public Configuration getConfigurationTemplate()
	{
		return ConfigFactory.createTemplate();
	}
	
	protected QueueFactory getQueueFactory()
	{
		return queueFactory;
	}
	
	protected String createTemporaryQueueName()
	{
		// Names run tmp$0, tmp$1 and so on, starting again from 0 in each new instance, which is
		// why startup deletes persistent files whose names begin with tmp$.
		return PREFIX_TEMP_QUEUE + tmpCount++;
	}
	
	public boolean isTemporaryQueue(String queueName)
	{
		return queueName.startsWith(PREFIX_TEMP_QUEUE);
	}
	
	public boolean isSystemQueue(String queueName)
	{
		// Any '$' anywhere in the name counts, so every temporary queue name such as tmp$3 is also
		// a system queue.
		if (queueName.indexOf(SYSTEM_QUEUE_CHAR) != -1)
			return true;
		else
			return false;
	}
	
	/**
	 * Every file in the nonpersistent directory is deleted, but in the persistent directory only
	 * files whose names start with tmp$ are removed, so temporary queues do not survive a restart
	 * while named queues keep their messages.
	 */
	private void cleanBackStore(String persDir, String nonPersDir)
	{
		// clean np dir
		File dir = new File(nonPersDir);	
		if (dir.exists()) 
		{
			String[] files = dir.list();
			for (int i=0; i<files.length; i++)
			{
				String fileName = nonPersDir + File.separatorChar + files[i];
				File file = new File(fileName);
				file.delete(); 
			}
		}
		
		// clean persistent dir
		dir = new File(persDir);
		if (dir.exists()) 
		{
			String[] files = dir.list();
			for (int i=0; i<files.length;i++)
			{
				// remove queues that start with 'tmp$'
				if (files[i].startsWith(PREFIX_TEMP_QUEUE))
				{
					String fileName = persDir + File.separatorChar + files[i];
					File file = new File(fileName);
					file.delete(); 
				}
			}
		}
	}
	
	/**
	 * Each file name is parsed by StoreId, so the many message files of one queue collapse to a
	 * single entry: files for queue "orders" with different times all add "orders".
	 */
	private HashSet collectQueueNames(String persistentDir)
	{
		HashSet queueNameSet = new HashSet();

		File dir = new File(persistentDir);
		String[] files = dir.list();
		for (int i=0; i<files.length;i++)
		{
			queueNameSet.add(new StoreId(files[i]).getStoreName());
		}
		
		return queueNameSet;
	}

	public void startup(Configuration root)
		throws SwiftletException
	{
		this.root = root;

		// Each queue's cleanup.interval, cache.size and flowcontrol.start.queuesize default to the
		// root property of the same name, so a queue without its own value follows the root
		// setting.
		Entity queueTemplate = ((EntityList) this.root.getEntity("queues")).getTemplate();
		Property queueAttribute = queueTemplate.getProperty("cleanup.interval");
		queueAttribute.setDefaultProp(this.root.getProperty("cleanup.interval"));
		queueAttribute = queueTemplate.getProperty(PROP_CACHE_SIZE);
		queueAttribute.setDefaultProp(this.root.getProperty(PROP_CACHE_SIZE));
		queueAttribute = queueTemplate.getProperty("flowcontrol.start.queuesize");
		queueAttribute.setDefaultProp(this.root.getProperty("flowcontrol.start.queuesize"));
		
		Property prop = root.getProperty(PROP_BACKSTORE_DIR);
		// The listener only rejects a new non-null value that is not an existing directory; the
		// store keeps using the directory read below at startup.
		prop.setPropertyChangeListener(
        		new PropertyChangeAdapter(null)
            	{
                	public void propertyChanged(Property prop, Object oldValue, Object newValue)
                    	throws PropertyChangeException
                	{
                		if (newValue == null)
                			return;
                			
                		File dir = new File((String)newValue);
	            	    if (!dir.isDirectory())
        	            	throw new PropertyChangeException("Directory doesn't exists: " + newValue);
                	}
            	});
		
		String backStoreDirName = (String) prop.getValue();
		
		// create directory for persistent messages
		String persistentDir = backStoreDirName + File.separatorChar + PERSISTENTDIR;
		try
		{
			// Any failure here is rethrown as a SwiftletException carrying only the original
			// message.
			SwiftUtilities.createDirectoryOfFile(persistentDir);
		}
		catch (Exception e)
		{
			throw new SwiftletException(e.getMessage());
		}
		// The base directory must already exist as a directory; otherwise startup aborts before
		// any subdirectory is checked.
		File dir = new File(backStoreDirName);
		if (!dir.isDirectory())
			throw new SwiftletException("Property " + PROP_BACKSTORE_DIR + " - directory doesn't exists: " + backStoreDirName);
		
		dir = new File(persistentDir);
		// A plain file with the subdirectory's name aborts startup instead of being replaced.
		if (dir.exists())
		{
			if (!dir.isDirectory())
				throw new SwiftletException(persistentDir + " exists but it's not a directory");
		}
		else
		{
			if (!dir.mkdir())
				throw new SwiftletException("unable to create directory for persistent messages: " + persistentDir);
		}
		
		// create directory for non-persistent messages
		String nonPersistentDir = backStoreDirName + File.separatorChar + NONPERSISTENTDIR;
		try
		{
			SwiftUtilities.createDirectoryOfFile(nonPersistentDir);
		}
		catch (Exception e)
		{
			throw new SwiftletException(e.getMessage());
		}
		dir = new File(nonPersistentDir);
		if (dir.exists())
		{
			if (!dir.isDirectory())
				throw new SwiftletException(nonPersistentDir + " exists but it's not a directory");
		}
		else
		{
			if (!dir.mkdir())
				throw new SwiftletException("unable to create directory for non-persistent messages: " + nonPersistentDir);
		}
		
		// Cleaning must come before collectQueueNames, so deleted temporary queue files are never
		// registered as known queues in the new store.
		cleanBackStore(persistentDir, nonPersistentDir);
		store = new FileBackStore(persistentDir, nonPersistentDir, collectQueueNames(persistentDir));
		
		queueFactory = new QueueFactoryImpl(store);
		
		// Called last, once the store and the factory are both set.
		super.startup(root);
	}
}
