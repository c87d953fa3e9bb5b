/*
 * Lets management clients read and change the router configuration. startup installs commands and
 * watch listeners on every swiftlet configuration, defines the management queue and registers a
 * RequestProcessor on it. Each request is committed off the queue, handled in the thread pool, and
 * then the processor registers again on a new transaction. Replies and change updates all go
 * through send into the pending list, which a single Sender task drains in order. The lock on this
 * instance guards explorers, pending, sending and closed, and is shared by push, send, the
 * route-info registration, shutdown and Sender.
 */
package com.zalneno.router.swiftlets.mgmt;

import com.zalneno.admin.protocol.AdminProtocol;
import com.zalneno.admin.protocol.MgmtUpdate;
import com.zalneno.jms.ObjectMessageImpl;
import com.zalneno.mgmt.Command;
import com.zalneno.mgmt.CommandExecutor;
import com.zalneno.mgmt.CommandRegistry;
import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityList;
import com.zalneno.mgmt.EntityWatchListener;
import com.zalneno.mgmt.MetaData;
import com.zalneno.mgmt.Property;
import com.zalneno.mgmt.PropertyChangeException;
import com.zalneno.mgmt.PropertyWatchListener;
import com.zalneno.swiftlet.Swiftlet;
import com.zalneno.swiftlet.SwiftletException;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.log.LogSwiftlet;
import com.zalneno.swiftlet.queue.MessageProcessor;
import com.zalneno.swiftlet.queue.QueueException;
import com.zalneno.swiftlet.queue.QueueManager;
import com.zalneno.swiftlet.queue.QueuePullTransaction;
import com.zalneno.swiftlet.queue.QueuePushTransaction;
import com.zalneno.swiftlet.queue.QueueReceiver;
import com.zalneno.swiftlet.queue.QueueSender;
import com.zalneno.swiftlet.queue.UnknownQueueException;
import com.zalneno.swiftlet.threadpool.AsyncTask;
import com.zalneno.swiftlet.threadpool.ThreadpoolSwiftlet;
import com.zalneno.util.SwiftUtilities;

import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * 管理子服务: gives every swiftlet configuration the commands add, delete and set, and serves the
 * management queue with ObjectMessages typed by AdminProtocol.MSG_TYPE. ROUTEINFO_REQUEST is
 * answered with the router name and a List of the configurations of all swiftlets, and
 * registers its JMSReplyTo; COMMAND_REQUEST (command line String[], context in
 * MGMT_TREEPATH_PROP) is answered with the result String[], MSG_TYPE COMMAND_REQUEST. Replies
 * carry the request's JMSCorrelationID. Each entity added or removed and each property changed
 * goes to every registered reply queue as MGMT_UPDATE with a MgmtUpdate.
 */
public class MgmtSwiftlet extends Swiftlet implements EntityWatchListener, PropertyWatchListener {
	/**
	 * The request processor and the sender are both dispatched under this token.
	 */
	static final String TP_MGMT = "sys$mgmt/request";

	LogSwiftlet logSwiftlet = null;
	ThreadpoolSwiftlet threadpoolSwiftlet = null;
	QueueManager queueManager = null;
	QueueReceiver receiver = null;
	QueuePullTransaction transaction = null;
	ArrayList explorers = new ArrayList(); // reply queue names of the registered explorers
	ArrayList pending = new ArrayList(); // {queue name, message} to send, in order
	/**
	 * True while a Sender is dispatched or running; send starts one only when this is false, and
	 * Sender clears it under the same lock once pending is empty, so at most one Sender runs and
	 * no message is left behind.
	 */
	boolean sending = false;
	/**
	 * Set by shutdown; it makes the request processor invalid and silences its exception log.
	 */
	boolean closed = false;

	public Configuration getConfigurationTemplate() {
		MetaData meta = new MetaData("管理子服务", "示例企业", "2.0.0", "路由器的管理");
		meta.setName("sys$mgmt");
		meta.setClassName("com.zalneno.router.swiftlets.mgmt.MgmtSwiftlet");
		return new Configuration(meta);
	}

	static String[] error(String message) {
		// A command result is null on success, or this pair of AdminProtocol.ERROR and a message.
		return new String[]{AdminProtocol.ERROR, message};
	}

	// converts the text by the property's type and sets it; no text sets null
	static String[] setValue(Entity entity, String name, String text) {
		// Returns null on success; a PropertyChangeException from converting or setting becomes
		// the error message.
		Property prop = entity.getProperty(name);
		if (prop == null)
			return error(new StringBuffer("Unknown property '").append(name).append("' in ").append(SwiftUtilities.concat(entity.getContext(), "/")).toString());
		if (prop.isReadOnly())
			return error(new StringBuffer("Property '").append(name).append("' is read-only").toString());
		try {
			prop.setValue(prop.convert(text));
		} catch (PropertyChangeException e) {
			return error(e.getMessage());
		}
		return null;
	}

	// set <property> [<value>]
	CommandExecutor setExecutor = new CommandExecutor() {
		public String[] execute(String[] context, Entity entity, String[] cmdline) {
			if (cmdline.length < 2)
				return error("Usage: set <property> [<value>]");
			// Example: set port 4001 converts and sets 4001, while set port with no value sets it
			// to null.
			return setValue(entity, cmdline[1], cmdline.length > 2 ? cmdline[2] : null);
		}
	};

	// add <name> [<property> <value>]...: a new entry from the list's template
	CommandExecutor addExecutor = new CommandExecutor() {
		public String[] execute(String[] context, Entity entity, String[] cmdline) {
			if (cmdline.length < 2)
				return error("Usage: add <name> [<property> <value>]...");
			EntityList list = (EntityList) entity;
			if (list.getEntity(cmdline[1]) != null)
				return error(new StringBuffer("Entity '").append(cmdline[1]).append("' already exists").toString());
			// The new entity is filled and checked before addEntity, so a failed add leaves the
			// list unchanged.
			Entity newEntity = list.createEntity();
			newEntity.setName(cmdline[1]);
			// Arguments are taken as name-value pairs from index 2: add x port 10 host sets port
			// to 10 and host to null.
			for (int i = 2; i < cmdline.length; i += 2) {
				String[] result = setValue(newEntity, cmdline[i], i + 1 < cmdline.length ? cmdline[i + 1] : null);
				if (result != null)
					return result;
			}
			// Checked only after all values are set, so a mandatory property may appear anywhere
			// on the line.
			for (Iterator iter = newEntity.getProperties().values().iterator(); iter.hasNext(); ) {
				Property prop = (Property) iter.next();
				if (prop.isMandatory() && prop.getValue() == null)
					return error(new StringBuffer("Mandatory property '").append(prop.getName()).append("' has no value").toString());
			}
			list.addEntity(newEntity);
			return null;
		}
	};

	// delete <name>: removes the entry
	CommandExecutor deleteExecutor = new CommandExecutor() {
		public String[] execute(String[] context, Entity entity, String[] cmdline) {
			if (cmdline.length < 2)
				return error("Usage: delete <name>");
			Entity child = entity.getEntity(cmdline[1]);
			if (child == null)
				return error(new StringBuffer("Unknown entity '").append(cmdline[1]).append("' in ").append(SwiftUtilities.concat(entity.getContext(), "/")).toString());
			entity.removeEntity(child);
			return null;
		}
	};

	/**
	 * Gives the entity and everything below it the commands and watches them: add on a list that
	 * is not dynamic, delete on a list whose entries may go (a dynamic list only when its swiftlet
	 * watches it, as the topic manager watches usage/durables), set on every entity.
	 */
	void install(Entity entity) {
		CommandRegistry registry = entity.getCommandRegistry();
		// An existing registry is reused, so commands already registered on the entity stay.
		if (registry == null) {
			registry = new CommandRegistry();
			entity.setCommandRegistry(registry);
		}
		if (entity instanceof EntityList) {
			if (!entity.isDynamic())
				registry.addCommand(new Command("add", "添加", true, false, addExecutor));
			if (!entity.isDynamic() || entity.getWatchListeners().length > 0)
				registry.addCommand(new Command("delete", "删除", true, true, deleteExecutor));
		}
		registry.addCommand(new Command("set", "设置属性值", false, false, setExecutor));
		for (Iterator iter = entity.getProperties().values().iterator(); iter.hasNext(); )
			((Property) iter.next()).addPropertyWatchListener(this);
		Object[] subs = entity.getEntities().values().toArray();
		// The recursion covers the whole subtree, so an entity added later together with children
		// gets them all installed.
		for (int i = 0; i < subs.length; i++)
			install((Entity) subs[i]);
		// The entity watch listener is registered after the children are installed.
		entity.addEntityWatchListener(this);
	}

	static Entity getConfiguration(String name) {
		Configuration[] configs = SwiftletManager.getInstance().getConfigurations();
		for (int i = 0; i < configs.length; i++)
			if (configs[i].getName().equals(name))
				return configs[i];
		return null;
	}

	// runs the command line on the entity that the context names, from the swiftlet's name down
	String[] execute(String[] context, String[] cmdline) {
		// Example: the context {A, B} resolves the configuration named A, then its child B; an
		// empty context or an unknown name gives the Unknown context error.
		Entity entity = context.length > 0 ? getConfiguration(context[0]) : null;
		for (int i = 1; entity != null && i < context.length; i++)
			entity = entity.getEntity(context[i]);
		if (entity == null || entity.getCommandRegistry() == null)
			return error("Unknown context: " + SwiftUtilities.concat(context, "/"));
		return entity.getCommandRegistry().executeCommand(context, cmdline);
	}

	public void entityAdded(Entity parent, Entity child) {
		// The new child gets its commands and watchers before it is announced, so later changes to
		// it are pushed as well.
		install(child);
		push(AdminProtocol.MGMT_OPERATION_ENTITY_ADD, new MgmtUpdate(MgmtUpdate.ENTITY_ADD, parent.getContext(), child.getName(), child));
	}

	public void entityRemoved(Entity parent, Entity child) {
		// A removal update carries only the parent context and the child's name, no entity.
		push(AdminProtocol.MGMT_OPERATION_ENTITY_REMOVE, new MgmtUpdate(MgmtUpdate.ENTITY_REMOVE, parent.getContext(), child.getName(), null));
	}

	public void propertyValueChanged(Property property) {
		push(AdminProtocol.MGMT_OPERATION_PROP_CHANGE, new MgmtUpdate(MgmtUpdate.PROPERTY_CHANGE, property.getParent().getContext(), property.getName(), property.getValue()));
	}

	// every registered explorer gets the update, in the order of the changes
	synchronized void push(String operation, MgmtUpdate update) {
		for (int i = 0; i < explorers.size(); i++) {
			try {
				// Each explorer gets its own message object.
				ObjectMessageImpl msg = new ObjectMessageImpl();
				msg.setStringProperty(AdminProtocol.MSG_TYPE, AdminProtocol.MGMT_UPDATE);
				msg.setStringProperty(AdminProtocol.MGMT_OPERATION_PROP, operation);
				msg.setObject(update);
				send((String) explorers.get(i), msg);
			} catch (Exception e) {
				// A failure for one explorer is only logged, so the others still get the update.
				logSwiftlet.logError("sys$mgmt", "Unable to send " + update + ": " + e);
			}
		}
	}

	// one task at a time sends the messages, in the order given
	synchronized void send(String queueName, Message message) {
		// Messages wait in call order; Sender takes them from the front, so each queue receives
		// them in the order they were sent.
		pending.add(new Object[]{queueName, message});
		if (!sending) {
			sending = true;
			threadpoolSwiftlet.dispatchTask(new Sender());
		}
	}

	void processRequest(Message request) throws Exception {
		String type = request.getStringProperty(AdminProtocol.MSG_TYPE);
		// The reply goes to the request's JMSReplyTo, which must be a Queue.
		String replyTo = ((Queue) request.getJMSReplyTo()).getQueueName();
		ObjectMessageImpl reply = new ObjectMessageImpl();
		reply.setJMSCorrelationID(request.getJMSCorrelationID());
		if (AdminProtocol.ROUTEINFO_REQUEST.equals(type)) {
			reply.setStringProperty(AdminProtocol.MSG_TYPE, AdminProtocol.ROUTEINFO_REPLY);
			reply.setStringProperty(AdminProtocol.MGMT_ROUTERNAME_PROP, SwiftletManager.getInstance().getRouterName());
			// the copy of the tree and the registration at once: no update is lost in between
			synchronized (this) {
				reply.setObject(new ArrayList(Arrays.asList(SwiftletManager.getInstance().getConfigurations())));
				send(replyTo, reply);
				// A repeated route-info request from the same queue is not registered twice, so
				// that queue gets each update once.
				if (!explorers.contains(replyTo))
					explorers.add(replyTo);
			}
		} else if (AdminProtocol.COMMAND_REQUEST.equals(type)) {
			String[] result = null;
			try {
				// The tree path split at slashes is the context, and the message body is the
				// command line; any exception, such as a wrong body type, becomes an error reply,
				// so the client always gets an answer.
				result = execute(SwiftUtilities.tokenize(request.getStringProperty(AdminProtocol.MGMT_TREEPATH_PROP), "/"), (String[]) ((ObjectMessage) request).getObject());
			} catch (Exception e) {
				result = error(e.toString());
			}
			reply.setStringProperty(AdminProtocol.MSG_TYPE, AdminProtocol.COMMAND_REQUEST);
			// A null result from a successful command is sent as the reply object as it is.
			reply.setObject(result);
			send(replyTo, reply);
		}
	}

	protected void startup(Configuration config) throws SwiftletException {
		SwiftletManager sm = SwiftletManager.getInstance();
		logSwiftlet = (LogSwiftlet) sm.getSwiftlet("sys$log");
		threadpoolSwiftlet = (ThreadpoolSwiftlet) sm.getSwiftlet("sys$threadpool");
		queueManager = (QueueManager) sm.getSwiftlet("sys$queuemanager");
		Configuration[] configs = sm.getConfigurations();
		for (int i = 0; i < configs.length; i++)
			install(configs[i]);
		// The swiftlet's own configuration is installed as well.
		install(config);
		try {
			// The queue is defined before a receiver is created on it.
			queueManager.defineQueue(AdminProtocol.MGMT_QUEUE);
			receiver = queueManager.createQueueReceiver(AdminProtocol.MGMT_QUEUE, null, null);
			transaction = receiver.createTransaction(false);
			transaction.registerMessageProcessor(new RequestProcessor());
		} catch (QueueException e) {
			throw new SwiftletException("Unable to serve the management queue: " + e.getMessage());
		}
	}

	protected void shutdown() throws SwiftletException {
		synchronized (this) {
			// Under the lock, no push or send can add to the cleared lists meanwhile; a Sender
			// already running finds pending empty and stops.
			closed = true;
			explorers.clear();
			pending.clear();
		}
		receiver.close();
	}

	/**
	 * Takes one request at a time off the management queue and handles it in the pool.
	 */
	class RequestProcessor extends MessageProcessor {
		/**
		 * Holds the request between processMessage and run; there is only one at a time, because
		 * the processor registers again only at the end of run.
		 */
		Message message = null;

		RequestProcessor() {
			super(null);
		}

		public boolean isValid() {
			return !closed;
		}

		public void processMessage(String index, Message message) {
			this.message = message;
			// The processor itself is the pool task that handles the request.
			threadpoolSwiftlet.dispatchTask(this);
		}

		public void processException(Exception e) {
			if (!closed)
				logSwiftlet.logError("sys$mgmt", "Management queue: " + e);
		}

		public boolean isLongRunner() {
			return false;
		}

		public String getDispatchToken() {
			return TP_MGMT;
		}

		public String getDescription() {
			return "sys$mgmt/request";
		}

		public void stop() {
		}

		public void run() {
			try {
				// The commit comes first and takes the request off the queue, so a request that
				// fails while being processed is logged and not delivered again.
				transaction.commit();
				processRequest(message);
			} catch (Exception e) {
				logSwiftlet.logError("sys$mgmt", "Unable to process a request: " + e);
			}
			try {
				// Each request gets a fresh transaction, and registering on it fetches the next
				// request.
				transaction = receiver.createTransaction(false);
				transaction.registerMessageProcessor(this);
			} catch (QueueException e) {
				// If registering again fails, requests stop being taken, and the failure is logged
				// unless the swiftlet is closed.
				processException(e);
			}
		}
	}

	/**
	 * Sends the pending messages; an explorer whose reply queue is gone is dropped.
	 */
	class Sender implements AsyncTask {
		public boolean isValid() {
			return true;
		}

		public boolean isLongRunner() {
			return false;
		}

		public String getDispatchToken() {
			return TP_MGMT;
		}

		public String getDescription() {
			return "sys$mgmt/sender";
		}

		public void stop() {
		}

		public void run() {
			while (true) {
				Object[] item;
				synchronized (MgmtSwiftlet.this) {
					if (pending.isEmpty()) {
						sending = false;
						return;
					}
					item = (Object[]) pending.remove(0);
				}
				String queueName = (String) item[0];
				try {
					// Each message gets its own sender and push transaction, committed alone and
					// closed afterwards.
					QueueSender sender = queueManager.createQueueSender(queueName, null);
					QueuePushTransaction pushTransaction = sender.createTransaction();
					pushTransaction.putMessage((Message) item[1]);
					pushTransaction.commit();
					sender.close();
				} catch (UnknownQueueException e) {
					synchronized (MgmtSwiftlet.this) {
						// A reply queue that no longer exists drops its explorer, and the message
						// for it is discarded.
						explorers.remove(queueName);
					}
				} catch (Exception e) {
					logSwiftlet.logError("sys$mgmt", "Unable to send to " + queueName + ": " + e);
				}
			}
		}
	}
}
