/*
 * Builds the router from a properties file: startRouter loads the file, and for each listed name
 * startSwiftlet creates the class, fills its configuration template with fill and calls startup. A
 * swiftlet is registered under its metadata name before startup and joins startOrder only after
 * startup returns, so shutdown stops exactly the swiftlets that started, newest first. The
 * manager's lock guards the maps and startOrder, and it is never held while a swiftlet's startup
 * or shutdown runs. log writes to the sys$log swiftlet once it is registered and to the console
 * before that.
 */
package com.zalneno.swiftlet;

import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityList;
import com.zalneno.mgmt.Property;
import com.zalneno.mgmt.PropertyChangeException;
import com.zalneno.swiftlet.log.LogSwiftlet;
import com.zalneno.tools.prop.StructuredProperties;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * Starts the router's swiftlets from the configuration file, in the listed order, and stops them
 * in reverse order.
 */
public class SwiftletManager {
	/**
	 * The single manager, created on the first getInstance call.
	 */
	static SwiftletManager instance = null;

	String routerName = null;
	ArrayList startOrder = new ArrayList(); // names of the started swiftlets
	HashMap swiftlets = new HashMap(); // name -> Swiftlet
	HashMap configurations = new HashMap(); // name -> Configuration

	private SwiftletManager() {}

	public static synchronized SwiftletManager getInstance() {
		if (instance == null)
			instance = new SwiftletManager();
		return instance;
	}

	public String getRouterName() {
		return routerName;
	}

	public synchronized Swiftlet getSwiftlet(String name) {
		return (Swiftlet) swiftlets.get(name);
	}

	// the configurations of the started swiftlets, in start order
	public synchronized Configuration[] getConfigurations() {
		// Only started swiftlets count: one still inside startup already has a configuration but
		// is not yet in startOrder.
		Configuration[] c = new Configuration[startOrder.size()];
		for (int i = 0; i < c.length; i++)
			c[i] = (Configuration) configurations.get(startOrder.get(i));
		return c;
	}

	/**
	 * Reads the file and starts each swiftlet of "swiftlets.names". A failure stops what was
	 * started and throws a SwiftletException that says why.
	 */
	public void startRouter(String fileName) throws SwiftletException {
		Properties props = new Properties();
		try {
			InputStream in = new FileInputStream(fileName);
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new SwiftletException("Unable to read the configuration file " + fileName + ": " + e);
		}
		StructuredProperties sp = new StructuredProperties(props);
		routerName = props.getProperty("router.name", "router");
		String[] names = sp.getSectionElements("swiftlets");
		if (names == null)
			throw new SwiftletException("No swiftlets listed in " + fileName + " (key swiftlets.names)");
		for (int i = 0; i < names.length; i++) {
			try {
				startSwiftlet(names[i], sp);
			} catch (Exception e) {
				// Falls back to the exception's toString when it has no message, so the text never
				// reads "null".
				String msg = new StringBuffer("Unable to start swiftlet '").append(names[i]).append("': ").append(e.getMessage() != null ? e.getMessage() : e.toString()).toString();
				log(msg, true);
				// Stops the swiftlets started so far, newest first, before the failure is
				// reported.
				shutdown();
				throw new SwiftletException(msg);
			}
		}
		log("Router '" + routerName + "' started", false);
	}

	void startSwiftlet(String name, StructuredProperties sp) throws Exception {
		// The listed name is only a key prefix: it finds the class here and the configuration keys
		// in fill, while the swiftlet is registered under its metadata name. For example, listed
		// "threadpool" with class ThreadpoolSwiftletImpl reads keys under "threadpool." but
		// registers as "sys$threadpool".
		String className = sp.getValue("swiftlets", name, "class");
		if (className == null)
			throw new SwiftletException("no class given (key swiftlets." + name + ".class)");
		Swiftlet swiftlet;
		try {
			// Needs an accessible no-argument constructor; other reflection failures pass through
			// unchanged and startRouter reports them.
			swiftlet = (Swiftlet) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			throw new SwiftletException("class " + className + " not found");
		}
		Configuration config = swiftlet.getConfigurationTemplate();
		fill(config, name, sp);
		String regName = config.getMetaData().getName();
		synchronized (this) {
			// Registered before startup, so getSwiftlet finds the swiftlet during its own startup;
			// a failing startup removes it again.
			swiftlets.put(regName, swiftlet);
			configurations.put(regName, config);
		}
		log("Starting swiftlet " + regName, false);
		try {
			swiftlet.startup(config);
		} catch (Exception e) {
			synchronized (this) {
				swiftlets.remove(regName);
				configurations.remove(regName);
			}
			// Precise rethrow: the original exception reaches startRouter unchanged.
			throw e;
		}
		synchronized (this) {
			startOrder.add(regName);
		}
		log("Swiftlet " + regName + " started", false);
	}

	// fills the entity's properties and lists from the keys under prefix
	void fill(Entity entity, String prefix, StructuredProperties sp) throws SwiftletException {
		// Property keys are read from the raw properties as the prefix, a ".", then the property
		// name.
		Properties base = sp.getBaseProperties();
		for (Iterator iter = entity.getProperties().values().iterator(); iter.hasNext(); ) {
			Property prop = (Property) iter.next();
			String key = prefix + "." + prop.getName();
			String value = base.getProperty(key);
			try {
				if (value != null)
					prop.setValue(prop.convert(value));
			} catch (PropertyChangeException e) {
				throw new SwiftletException("key " + key + ": " + e.getMessage());
			}
			// Checked after the file value is applied, so a mandatory property also passes when
			// the template already holds a value.
			if (prop.isMandatory() && prop.getValue() == null)
				throw new SwiftletException("mandatory value missing: key " + key);
		}
		Object[] subs = entity.getEntities().values().toArray();
		for (int i = 0; i < subs.length; i++) {
			Entity sub = (Entity) subs[i];
			if (sub.isDynamic())
				continue;
			String subPrefix = prefix + "." + sub.getName();
			if (sub instanceof EntityList) {
				EntityList list = (EntityList) sub;
				// Each named entry becomes a new list element filled under its own prefix; for
				// example prefix "trace", list "spaces" and entry "q" read
				// "trace.spaces.q.enabled".
				String[] entries = sp.getSectionElements(subPrefix);
				for (int j = 0; entries != null && j < entries.length; j++) {
					Entity entry = list.createEntity();
					entry.setName(entries[j]);
					fill(entry, subPrefix + "." + entries[j], sp);
					list.addEntity(entry);
				}
			} else
				fill(sub, subPrefix, sp);
		}
	}

	void log(String msg, boolean error) {
		LogSwiftlet logSwiftlet = (LogSwiftlet) getSwiftlet("sys$log");
		if (logSwiftlet == null)
			(error ? System.err : System.out).println(msg);
		else if (error)
			logSwiftlet.logError("SwiftletManager", msg);
		else
			logSwiftlet.logInformation("SwiftletManager", msg);
	}

	// stops the started swiftlets in reverse order
	public void shutdown() {
		// Takes the newest swiftlet under the lock and calls its shutdown outside the lock; the
		// entry is removed even when shutdown throws, so the loop always advances.
		while (true) {
			String name;
			Swiftlet swiftlet;
			synchronized (this) {
				if (startOrder.size() == 0)
					break;
				name = (String) startOrder.get(startOrder.size() - 1);
				swiftlet = (Swiftlet) swiftlets.get(name);
			}
			log("Stopping swiftlet " + name, false);
			try {
				swiftlet.shutdown();
			} catch (Exception e) {
				log("Swiftlet " + name + " failed to stop: " + e, true);
			}
			synchronized (this) {
				startOrder.remove(startOrder.size() - 1);
				swiftlets.remove(name);
				configurations.remove(name);
			}
			log("Swiftlet " + name + " stopped", false);
		}
	}
}
