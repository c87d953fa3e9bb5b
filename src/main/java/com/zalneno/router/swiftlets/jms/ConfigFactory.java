/*
 * Builds and returns the management configuration template for the JMS swiftlet: metadata, three
 * top-level properties, a "listeners" entity list with a nested "hostaccesslist", and a "usage"
 * tree that nests sessions under connections and receivers, senders, browsers, publishers,
 * subscribers and durables under sessions. Each section follows the same steps: create Property
 * objects, add them to an Entity template, wrap the template in an EntityList, then attach that
 * list to its parent entity or to the Configuration. Any exception is printed, not rethrown, so
 * callers get null if construction failed before the Configuration existed, or a partly filled
 * template if it failed later.
 */
package com.zalneno.router.swiftlets.jms;

import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityList;
import com.zalneno.mgmt.MetaData;
import com.zalneno.mgmt.Property;

import java.util.ArrayList;

/**
 * 创建 JMS Swiftlet 的配置模板
 *
 */
public class ConfigFactory {
    /**
     * 创建 Swiftlet 的配置模板
     *
     * @return Swiftlet 配置的模板
     */
    public static Configuration createTemplate() {
        // Starts as null so the method can still return after the catch block when the MetaData or
        // Configuration constructor throws.
        Configuration config = null;
        try {
            MetaData meta = new MetaData("JMS子服务", "示例厂商", "2.0.0", "Java消息服务器子服务");
            meta.setName("sys$jms");
            meta.setClassName("com.zalneno.router.swiftlets.jms.JMSSwiftlet");
            config = new Configuration(meta);

            // One variable is reused for almost every property, so each Property must be added to
            // its owner before the next "new Property" overwrites the reference.
            Property prop;


            prop = new Property("maxconnections");
            prop.setType(Integer.class);
            prop.setDisplayName("最大连接数");
            prop.setDescription("最大的连接数");
            // The default is boxed as Integer to match the Integer type declared on the line
            // above.
            prop.setDefaultValue(new Integer(-1));
            config.addProperty(prop.getName(), prop);

            //缺省的 socket factory
            Property defaultSocketFactory = new Property("socketfactory.class");
            defaultSocketFactory.setType(String.class);
            defaultSocketFactory.setDisplayName("缺省Socketfactory类");
            defaultSocketFactory.setDescription("缺省Socketfactory类");
            defaultSocketFactory.setDefaultValue("com.zalneno.net.PlainSocketFactory");
            config.addProperty(defaultSocketFactory.getName(), defaultSocketFactory);

            prop = new Property("crfactory.class");
            prop.setType(String.class);
            prop.setDisplayName("C/R Factory 类");
            prop.setDescription("入侵/回应 Factory 类");
            prop.setDefaultValue("com.zalneno.auth.ChallengeResponseFactoryImpl");
            // This is the only property in the template marked as requiring a reboot.
            prop.setRebootRequired(true);
            config.addProperty(prop.getName(), prop);


            Entity listenerEntity = new Entity("listeners", "侦听器", "侦听器属性", null);

            prop = new Property("bindaddress");
            prop.setType(String.class);
            prop.setDisplayName("绑定的IP地址");
            prop.setDescription("绑定的IP地址");
            // The bind address is optional and has no default, while the port below is mandatory
            // and also has no default.
            prop.setMandatory(false);
            prop.setReadOnly(true);
            listenerEntity.addProperty(prop.getName(), prop);


            prop = new Property("port");
            prop.setType(Integer.class);
            prop.setDisplayName("端口号");
            prop.setDescription("端口号");
            prop.setMandatory(true);
            prop.setReadOnly(true);
            listenerEntity.addProperty(prop.getName(), prop);


            // Uses the same key as the top-level property. Instead of a literal default, it takes
            // its default from the top-level property through setDefaultProp.
            prop = new Property("socketfactory.class");
            prop.setType(String.class);
            prop.setDisplayName("Socketfactory 类");
            prop.setDescription("Socketfactory 类");
            prop.setDefaultProp(defaultSocketFactory);
            prop.setReadOnly(true);
            listenerEntity.addProperty(prop.getName(), prop);

            prop = new Property("keepalive.interval");
            prop.setType(Long.class);
            prop.setDisplayName("保持活动间隔");
            prop.setDescription("发送Keep Alive 消息间隔");
            // The default is boxed as Long to match the Long type declared for this property.
            prop.setDefaultValue(new Long(60000));
            prop.setReadOnly(true);
            listenerEntity.addProperty(prop.getName(), prop);

            // The list is created after all four listener properties exist and is the first entity
            // list added to the configuration.
            EntityList listeners = new EntityList("listeners", "侦听器", "侦听器定义", null, listenerEntity);
            config.addEntity(listeners);


            Entity hostentity = new Entity("hostaccesslist", "服务器访问控制列表", "每个侦听器的服务器访问控制列表", null);
            // This is the only EntityList built with the six-argument constructor (extra argument
            // true). Its entity template gets no properties of its own.
            EntityList hostlist = new EntityList("hostaccesslist", "服务器访问控制列表", "服务器访问控制列表定义", null, hostentity, true);
            // The host access list is attached to the listener template, not to the configuration,
            // so it nests under each listener entry.
            listenerEntity.addEntity(hostlist);

            /**-------------------------------------JMS usage-----------------------------------------------**/
            Entity usageEntity = new Entity("usage", "JMS 连接", "活动 JMS 连接", null);

            prop = new Property("clientid");
            prop.setType(String.class);
            prop.setDisplayName("客户 Id");
            prop.setDescription("当前连接的JMS 客户 Id ");
            prop.setReadOnly(true);
            usageEntity.addProperty(prop.getName(), prop);


            prop = new Property("username");
            prop.setType(String.class);
            prop.setDisplayName("用户名");
            prop.setDescription("当前连接的用户名");
            prop.setReadOnly(true);
            usageEntity.addProperty(prop.getName(), prop);


            // Login time is typed as String, not as a numeric or date type.
            prop = new Property("logintime");
            prop.setType(String.class);
            prop.setDisplayName("登录时间");
            prop.setDescription("当前连接的登录时间");
            prop.setReadOnly(true);
            usageEntity.addProperty(prop.getName(), prop);


            prop = new Property("started");
            prop.setType(Boolean.class);
            prop.setDisplayName("连接已经启动");
            prop.setDescription("连接已经启动");
            prop.setDefaultValue(new Boolean(false));
            prop.setReadOnly(true);
            usageEntity.addProperty(prop.getName(), prop);


            // The list registers under the key "tempqueues".
            Entity tempQueueEntity = new Entity("tempqueues", "临时队列", "当前连接创建的临时队列", null);
            EntityList tempQueueList = new EntityList("tempqueues", "临时队列", "活动的临时队列", null, tempQueueEntity);
            // Marked dynamic like every list in the usage tree, unlike the "listeners" and
            // "hostaccesslist" lists.
            tempQueueList.setDynamic(true);
            usageEntity.addEntity(tempQueueList);


            Entity sessionsEntity = new Entity("sessions", "JMS 会话", "活动的 JMS 会话", null);

            prop = new Property("transacted");
            prop.setType(Boolean.class);
            prop.setDisplayName("处理中");
            prop.setDescription("处理中 JMS 会话");
            prop.setDefaultValue(new Boolean(false));
            prop.setReadOnly(true);
            sessionsEntity.addProperty(prop.getName(), prop);


            prop = new Property("acknowledgemode");
            prop.setType(String.class);
            prop.setDisplayName("Acknowledge 方式");
            prop.setDescription("消息 Acknowledge 方式");
            // A raw ArrayList holding the three standard JMS acknowledge mode names, passed as the
            // property's possible values.
            ArrayList ackvals = new ArrayList();
            ackvals.add("AUTO_ACKNOWLEDGE");
            ackvals.add("CLIENT_ACKNOWLEDGE");
            ackvals.add("DUPS_OK_ACKNOWLEDGE");
            prop.setPossibleValues(ackvals);
            prop.setReadOnly(true);
            sessionsEntity.addProperty(prop.getName(), prop);

            // Sessions nest under each connection entry: this list is added to the usage template,
            // and the client lists below are added to the session template.
            EntityList sessionsList = new EntityList("sessions", "JMS 会话列表", "显示所有JMS会话", null, sessionsEntity);
            sessionsList.setDynamic(true);
            usageEntity.addEntity(sessionsList);


            Entity receiverEntity = new Entity("receiver", "队列接收者", "活动的队列接收者", null);
            // Each entity gets its own "queue", "topic" and "selector" Property instances, because
            // property names only have to be unique within one entity.
            prop = new Property("queue");
            prop.setType(String.class);
            prop.setDisplayName("队列名称");
            prop.setDescription("队列名称");
            prop.setReadOnly(true);
            receiverEntity.addProperty(prop.getName(), prop);

            prop = new Property("selector");
            prop.setType(String.class);
            prop.setDisplayName("消息选择器");
            prop.setDescription("消息 Selector");
            prop.setReadOnly(true);
            receiverEntity.addProperty(prop.getName(), prop);

            EntityList receiverList = new EntityList("receiver", "队列接收者", "显示所有队列接收者", null, receiverEntity);
            receiverList.setDynamic(true);
            sessionsEntity.addEntity(receiverList);


            // A sender has only a queue name, with no selector.
            Entity senderEntity = new Entity("sender", "队列发送者", "活动的队列发送者", null);
            prop = new Property("queue");
            prop.setType(String.class);
            prop.setDisplayName("队列名称");
            prop.setDescription("队列名称");
            prop.setReadOnly(true);
            senderEntity.addProperty(prop.getName(), prop);
            EntityList senderList = new EntityList("sender", "队列发送者", "显示所有队列发送者", null, senderEntity);
            senderList.setDynamic(true);
            sessionsEntity.addEntity(senderList);

            // A browser carries the same two properties as a receiver.
            Entity browserEntity = new Entity("browser", "队列浏览者", "队列浏览者", null);
            prop = new Property("queue");
            prop.setType(String.class);
            prop.setDisplayName("队列名称");
            prop.setDescription("队列名称");
            prop.setReadOnly(true);
            browserEntity.addProperty(prop.getName(), prop);

            prop = new Property("selector");
            prop.setType(String.class);
            prop.setDisplayName("消息选择器");
            prop.setDescription("消息 Selector");
            prop.setReadOnly(true);
            browserEntity.addProperty(prop.getName(), prop);

            EntityList browserList = new EntityList("browser", "队列浏览者", "显示所有队列浏览者", null, browserEntity);
            browserList.setDynamic(true);
            sessionsEntity.addEntity(browserList);


            // A publisher has only a topic name, with no selector.
            Entity publisherEntity = new Entity("publisher", "主题发布者", "活动的主题发布者", null);
            prop = new Property("topic");
            prop.setType(String.class);
            prop.setDisplayName("主题名称");
            prop.setDescription("主题名称");
            prop.setReadOnly(true);
            publisherEntity.addProperty(prop.getName(), prop);
            EntityList publisherList = new EntityList("publisher", "主题发布者", "显示所有主题发布者", null, publisherEntity);
            publisherList.setDynamic(true);
            sessionsEntity.addEntity(publisherList);


            Entity subscriberEntity = new Entity("subscriber", "主题订阅者", "活动的主题订阅者", null);
            prop = new Property("topic");
            prop.setType(String.class);
            prop.setDisplayName("主题名称");
            prop.setDescription("主题名称");
            prop.setReadOnly(true);
            subscriberEntity.addProperty(prop.getName(), prop);

            prop = new Property("selector");
            prop.setType(String.class);
            prop.setDisplayName("消息选择器");
            prop.setDescription("消息Selector");
            prop.setReadOnly(true);
            subscriberEntity.addProperty(prop.getName(), prop);


            prop = new Property("nolocal");
            prop.setType(Boolean.class);
            prop.setDisplayName("非本地");
            prop.setDescription("接收非本地的消息");
            prop.setDefaultValue(new Boolean(false));
            prop.setReadOnly(true);
            subscriberEntity.addProperty(prop.getName(), prop);

            prop = new Property("temptopic");
           prop.setType(Boolean.class);
            prop.setDisplayName("临时主题");
            prop.setDescription("是否临时主题");
            prop.setDefaultValue(new Boolean(false));
            prop.setReadOnly(true);
            subscriberEntity.addProperty(prop.getName(), prop);

            prop = new Property("boundto");
            prop.setType(String.class);
            prop.setDisplayName("绑定");
            prop.setReadOnly(true);
            prop.setDescription("Is bound to temp. Queue");
            subscriberEntity.addProperty(prop.getName(), prop);

            EntityList subscriberList = new EntityList("subscriber", "主题订阅者", "显示所有主题订阅者", null, subscriberEntity);
            subscriberList.setDynamic(true);
            sessionsEntity.addEntity(subscriberList);

            // The durable template has the subscriber's topic, selector, nolocal and boundto
            // properties, plus the owning client id and the durable name.
            Entity durableEntity = new Entity("durable", "持久主题订阅者", "活动的持久主题订阅者", null);
            prop = new Property("clientid");
            prop.setType(String.class);
            prop.setDisplayName("客户 Id");
            prop.setDescription("当前持久主题的持有者");
            prop.setReadOnly(true);
            durableEntity.addProperty(prop.getName(), prop);

            prop = new Property("durablename");
            prop.setType(String.class);
            prop.setDisplayName("持久名称");
            prop.setDescription("当前持久主体的订阅者");
            prop.setReadOnly(true);
            durableEntity.addProperty(prop.getName(), prop);

            prop = new Property("topic");
            prop.setType(String.class);
            prop.setDisplayName("主题名称");
            prop.setDescription("主题名称");
            prop.setReadOnly(true);
            durableEntity.addProperty(prop.getName(), prop);

            prop = new Property("selector");
            prop.setType(String.class);
            prop.setDisplayName("消息选择器");
            prop.setDescription("消息 Selector");
            prop.setReadOnly(true);
            durableEntity.addProperty(prop.getName(), prop);


            prop = new Property("nolocal");
            prop.setType(Boolean.class);
            prop.setDisplayName("非本地");
            prop.setDescription("接收非本地消息");
            prop.setDefaultValue(new Boolean(false));
            prop.setReadOnly(true);
            durableEntity.addProperty(prop.getName(), prop);


            prop = new Property("boundto");
            prop.setType(String.class);
            prop.setDisplayName("绑定");
            prop.setDescription("Is bound to Queue");
            prop.setReadOnly(true);
            durableEntity.addProperty(prop.getName(), prop);

            EntityList durableList = new EntityList("durable", "持久主题订阅者", "显示所有持久主题订阅者", null, durableEntity);
            durableList.setDynamic(true);
            sessionsEntity.addEntity(durableList);


            // Built last, after every nested list has been attached to the usage and session
            // templates, and added as the configuration's second entity list.
            EntityList usageList = new EntityList("usage", "活动连接", "显示所有活动JMS连接", null, usageEntity);
            usageList.setDynamic(true);
            config.addEntity(usageList);


        } catch (Exception e) {
            // The exception is only printed, so the caller cannot tell a complete template from a
            // partial one.
            e.printStackTrace();
        }

        return config;
    }
}
