/*
 * Builds the management template for the topic manager service: metadata naming the service and
 * its implementing class, six top-level properties, a "topics" list, and a "usage" entity holding
 * two dynamic lists of read-only subscriber records. Steps run in order on one local
 * Configuration, so a failure part-way leaves it holding only what was added before the failing
 * step. Any exception is printed and swallowed rather than passed to the caller.
 */
package com.zalneno.router.swiftlets.topic;

import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityList;
import com.zalneno.mgmt.MetaData;
import com.zalneno.mgmt.Property;

public class ConfigFactory
{
	/**
	 * Returns null only if an exception is thrown before the Configuration is created; after that
	 * it returns the object as filled up to the failing step.
	 */
	public static Configuration createTemplate()
	{
		Configuration config = null;
		
		try
		{
			MetaData meta = new MetaData("消息主题管理子服务", "示例企业", "2.0.0", "管理消息主题");
			meta.setName("sys$topicmanager");
			meta.setClassName("com.zalneno.router.swiftlets.topic.TopicManagerImpl");
			// The Configuration is created from the metadata first, since every later property and
			// entity is added to it.
			config = new Configuration(meta);
			Property prop = null;
			
			prop = new Property("durablestore.file"); 
			prop.setType(String.class); 
			prop.setDisplayName("[Deprecated] 持久订阅者保存文件"); 
			prop.setDescription("[Deprecated] 用于保存持久订阅者信息的文件");
			prop.setDefaultValue("./durables.store");
			prop.setRebootRequired(true);
			// Each property is stored under prop.getName(), which is the name given to its
			// constructor, such as "durablestore.file".
			config.addProperty(prop.getName(), prop);
			
			prop = new Property("durablestore.directory"); 
			prop.setType(String.class); 
			prop.setDisplayName("持久订阅者保存目录"); 
			prop.setDescription("用于保存持久订阅者信息的目录");
			prop.setDefaultValue("./");
			// Only the two durablestore properties are marked as needing a restart; the
			// flow-control and multicast settings are not.
			prop.setRebootRequired(true);
			config.addProperty(prop.getName(), prop);
			
			prop = new Property("flowcontrol.enabled"); 
			prop.setType(Boolean.class); 
			prop.setDisplayName("发布/订阅流控制"); 
			prop.setDescription("设置发布/订阅流控制");
			prop.setDefaultValue(new Boolean(true));
			config.addProperty(prop.getName(), prop);
			
			// No default value is set for the address or, below, the interface.
			prop = new Property("multicast.address"); 
			prop.setType(String.class); 
			prop.setDisplayName("多路广播地址"); 
			prop.setDescription("多路广播地址");
			config.addProperty(prop.getName(), prop);
			
			prop = new Property("multicast.port"); 
			prop.setType(Integer.class); 
			prop.setDisplayName("多路广播端口"); 
			prop.setDescription("多路广播端口");
			// The port has a minimum of 1 and a default of 5302 but no maximum, so any value of 1
			// or more passes the range set here.
			prop.setMinValue(new Integer(1)); 
            prop.setDefaultValue(new Integer(5302)); 
			config.addProperty(prop.getName(), prop);
			
			prop = new Property("multicast.interface"); 
			prop.setType(String.class); 
			prop.setDisplayName("多路广播接口"); 
			prop.setDescription("多路广播接口");
			config.addProperty(prop.getName(), prop);
			
			Entity entity = null;
			EntityList entityList = null;
			
			// Each entry in the "topics" list follows this template entity, which is given no
			// properties here.
			entity = new Entity("topics", "主题属性", "每个主题的属性", null);	
			entityList = new EntityList("topics", "主题", "主题定义", null, entity);
			config.addEntity(entityList);
			
			// The usage entity is built first but added to the config only at the end, after both
			// of its lists are attached.
			Entity usageEntity = new Entity("usage", "活动资源", "活动资源", null);
			
			// Every field of a durable subscriber is read-only, so these records can be displayed
			// but not edited.
			entity = new Entity("durables", "活动的持久主题订阅者", "活动的持久主题订阅者", null);
			prop = new Property("clientid"); 
			prop.setType(String.class); 
			prop.setDisplayName("客户Id"); 
			prop.setDescription("客户Id");
			prop.setReadOnly(true);
			entity.addProperty(prop.getName(), prop);
			
			prop = new Property("durablename"); 
			prop.setType(String.class); 
			prop.setDisplayName("持久名称"); 
			prop.setDescription("当前持久主题订阅者的名称");
			prop.setReadOnly(true);
			entity.addProperty(prop.getName(), prop);
			
			prop = new Property("topic"); 
			prop.setType(String.class); 
			prop.setDisplayName("主题名称"); 
			prop.setDescription("主题名称");
			prop.setReadOnly(true);
			entity.addProperty(prop.getName(), prop);
			
			prop = new Property("selector"); 
			prop.setType(String.class); 
			prop.setDisplayName("消息选择器"); 
			prop.setDescription("消息Selector");
			prop.setReadOnly(true);
			entity.addProperty(prop.getName(), prop);
			
			prop = new Property("nolocal"); 
			prop.setType(Boolean.class); 
			prop.setDisplayName("非本地"); 
			prop.setDescription("接收非本地的消息");
			prop.setDefaultValue(new Boolean(false));
			prop.setReadOnly(true);
			entity.addProperty(prop.getName(), prop);
			
			prop = new Property("boundto"); 
			prop.setType(String.class); 
			prop.setDisplayName("绑定到"); 
			prop.setDescription("是否绑定到消息队列");
			prop.setReadOnly(true);
			entity.addProperty(prop.getName(), prop);
			
			entityList = new EntityList("durables", "活动主题持久订阅者", "显示所有活动主题持久定阅者", null, entity);
			// Marked dynamic, as its entries come from active durable subscribers rather than from
			// configuration.
			entityList.setDynamic(true);
			usageEntity.addEntity(entityList);	
			
		    // Same fields as a durable subscriber except durablename; the boundto description
		    // names a temporary queue here.
		    entity = new Entity("subscriber", "活动主题订阅者", "一个活动的主题订阅者", null);
		    prop = new Property("clientid"); 
			prop.setType(String.class); 
			prop.setDisplayName("客户Id"); 
			prop.setDescription("客户Id");
			prop.setReadOnly(true);
			entity.addProperty(prop.getName(), prop);
			
			prop = new Property("topic"); 
			prop.setType(String.class); 
			prop.setDisplayName("主题名称"); 
			prop.setDescription("主题名称");
			prop.setReadOnly(true);
			entity.addProperty(prop.getName(), prop);
			
			prop = new Property("selector"); 
			prop.setType(String.class); 
			prop.setDisplayName("消息选择器"); 
			prop.setDescription("消息Selector");
			prop.setReadOnly(true);
			entity.addProperty(prop.getName(), prop);
			
			prop = new Property("nolocal"); 
			prop.setType(Boolean.class); 
			prop.setDisplayName("非本地"); 
			prop.setDescription("接收非本地消息");
			prop.setDefaultValue(new Boolean(false));
			prop.setReadOnly(true);
			entity.addProperty(prop.getName(), prop);
			
			prop = new Property("boundto"); 
			prop.setType(String.class); 
			prop.setDisplayName("绑定到"); 
			prop.setDescription("是否绑定到临时队列");
			prop.setReadOnly(true);
			entity.addProperty(prop.getName(), prop);

			entityList = new EntityList("subscriber", "活动主题订阅者", "显示所有活动的消息主题订阅者", null, entity);
			entityList.setDynamic(true);
			usageEntity.addEntity(entityList);
			
			// The container is made dynamic as well as its two lists.
			usageEntity.setDynamic(true);
			config.addEntity(usageEntity);
		}
		catch (Exception e)
		{
			// The stack trace is printed and not rethrown, so callers must cope with a partly
			// built or null result.
			e.printStackTrace();
		}

		return config;
	}

}
