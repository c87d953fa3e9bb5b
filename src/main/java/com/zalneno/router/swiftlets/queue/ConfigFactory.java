/*
 * Describes the configuration of the queue manager swiftlet. It holds a store directory, three
 * queue defaults at the root, and a list of queues. Each queue entry repeats those three without
 * defaults and adds its own limit and persistence mode.
 */
package com.zalneno.router.swiftlets.queue;

import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityList;
import com.zalneno.mgmt.MetaData;
import com.zalneno.mgmt.Property;
import com.zalneno.util.SwiftUtilities;

import java.util.ArrayList;

public class ConfigFactory
{
	/**
	 * Builds the template of sys$queuemanager: the root values are the defaults of every queue
	 * (QueueManagerImpl.startup links the "queues" template to them).
	 */
	public static Configuration createTemplate()
	{
		MetaData meta = new MetaData("消息队列管理子服务", "示例企业", "2.0.0", "管理消息队列");
		meta.setName("sys$queuemanager");
		meta.setClassName("com.zalneno.router.swiftlets.queue.QueueManagerImpl");
		Configuration config = new Configuration(meta);
		
		// Changing the store directory takes effect only after a restart.
		Property prop = createProperty(QueueManagerImpl.PROP_BACKSTORE_DIR, String.class, "存储目录", "保存消息的目录", "./store");
		prop.setRebootRequired(true);
		config.addProperty(prop.getName(), prop);
		// Root defaults: a cache of 500 messages, cleanup every 60000 ms (one minute), and a flow
		// control start of -1.
		addQueueProperties(config, Integer.valueOf(500), Long.valueOf(60000), Integer.valueOf(-1));
		
		// Each queue has the same three properties with no default of their own, so they take the
		// root's values, and two of its own.
		Entity queueTemplate = new Entity("queues", "队列属性", "每个队列的属性", null);
		addQueueProperties(queueTemplate, null, null, null);
		// MessageQueue treats any maximum of 0 or less as no limit.
		prop = createProperty("messages.maximum", Integer.class, "最大消息数", "队列中消息的最大数目, -1 为不限", Integer.valueOf(-1));
		queueTemplate.addProperty(prop.getName(), prop);
		prop = createProperty("persistence", String.class, "持久方式", "as_message 保留消息的发送方式, 否则覆盖它", SwiftUtilities.PERSISTENCE_AS_MESSAGE);
		ArrayList values = new ArrayList();
		values.add(SwiftUtilities.PERSISTENCE_AS_MESSAGE);
		values.add(SwiftUtilities.PERSISTENCE_PERSISTENT);
		values.add(SwiftUtilities.PERSISTENCE_NON_PERSISTENT);
		// Restricts the mode to these three values, with as_message as the default.
		prop.setPossibleValues(values);
		queueTemplate.addProperty(prop.getName(), prop);
		// The list uses the queue entity as the template for every queue added under it.
		config.addEntity(new EntityList("queues", "队列", "队列定义", null, queueTemplate));
		return config;
	}
	
	/**
	 * Shared by the root and the queue template so both carry the same names and types; only the
	 * defaults passed in differ.
	 */
	static void addQueueProperties(Entity entity, Object cacheSize, Object cleanupInterval, Object flowControlStart)
	{
		Property prop = createProperty(QueueManagerImpl.PROP_CACHE_SIZE, Integer.class, "缓存大小", "内存中保留的最大消息数", cacheSize);
		entity.addProperty(prop.getName(), prop);
		prop = createProperty("cleanup.interval", Long.class, "清理间隔", "删除过期消息的间隔 (毫秒), 0 为不清理", cleanupInterval);
		entity.addProperty(prop.getName(), prop);
		prop = createProperty("flowcontrol.start.queuesize", Integer.class, "流控制起始队列长度", "队列达到此长度时开始流控制, 负数为不控制", flowControlStart);
		entity.addProperty(prop.getName(), prop);
	}
	
	static Property createProperty(String name, Class type, String displayName, String description, Object defaultValue)
	{
		Property prop = new Property(name);
		prop.setType(type);
		prop.setDisplayName(displayName);
		prop.setDescription(description);
		prop.setDefaultValue(defaultValue);
		return prop;
	}
}
