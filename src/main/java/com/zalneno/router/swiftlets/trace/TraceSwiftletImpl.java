/*
 * Builds trace spaces from the "spaces" configuration at startup: each space gets one destination
 * per predicate entry, which pairs the predicate's value with a writer for its file. Writers are
 * kept by file name, so predicates that name the same file share one PrintWriter. The "enabled"
 * property of each space is watched, so changing it turns the space on or off while the router
 * runs. shutdown closes the spaces before it closes the writers they use.
 */
package com.zalneno.router.swiftlets.trace;

import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.Property;
import com.zalneno.mgmt.PropertyChangeAdapter;
import com.zalneno.swiftlet.SwiftletException;
import com.zalneno.swiftlet.trace.TraceSpace;
import com.zalneno.swiftlet.trace.TraceSwiftlet;
import com.zalneno.util.SwiftUtilities;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * 跟踪服务：每个配置的区块按谓词的顺序写到各自的文件，同一个文件只有一个输出
 */
public class TraceSwiftletImpl extends TraceSwiftlet {
	HashMap spaces = new HashMap(); // name -> TraceSpaceImpl
	HashMap writers = new HashMap(); // file name -> PrintWriter

	public Configuration getConfigurationTemplate() {
		return ConfigFactory.createTemplate();
	}

	public synchronized TraceSpace getTraceSpace(String name) {
		TraceSpace space = (TraceSpace) spaces.get(name);
		// An unknown name gets a new disabled space with no destinations, and that space is not
		// stored, so each such call makes another one.
		if (space == null)
			space = new TraceSpaceImpl(name, false, null);
		return space;
	}

	// one writer per file, appending
	PrintWriter getWriter(String fileName) throws SwiftletException {
		// Within this class only startup calls this, and startup holds the swiftlet's lock, which
		// guards writers.
		PrintWriter writer = (PrintWriter) writers.get(fileName);
		if (writer == null) {
			try {
				// The file's directory is made first; appending keeps earlier traces, and any
				// failure becomes a SwiftletException that names the file.
				SwiftUtilities.createDirectoryOfFile(fileName);
				writer = new PrintWriter(new FileWriter(fileName, true));
			} catch (Exception e) {
				throw new SwiftletException("Unable to open trace file " + fileName + ": " + e);
			}
			writers.put(fileName, writer);
		}
		return writer;
	}

	protected synchronized void startup(Configuration config) throws SwiftletException {
		for (Iterator iter = config.getEntity("spaces").getEntities().values().iterator(); iter.hasNext(); ) {
			Entity spaceEntity = (Entity) iter.next();
			Vector destinations = new Vector();
			for (Iterator p = spaceEntity.getEntity("predicates").getEntities().values().iterator(); p.hasNext(); ) {
				Entity predicate = (Entity) p.next();
				destinations.addElement(new TraceDestination((String) predicate.getProperty("value").getValue(),
					getWriter((String) predicate.getProperty("filename").getValue())));
			}
			Property prop = spaceEntity.getProperty("enabled");
			TraceSpaceImpl space = new TraceSpaceImpl(spaceEntity.getName(), ((Boolean) prop.getValue()).booleanValue(), destinations);
			prop.setPropertyChangeListener(new PropertyChangeAdapter(space) {
				// Only Boolean.TRUE enables the space; null or any other value disables it.
				public void propertyChanged(Property property, Object oldValue, Object newValue) {
					((TraceSpaceImpl) configObject).setEnabled(Boolean.TRUE.equals(newValue));
				}
			});
			spaces.put(space.getSpaceName(), space);
		}
	}

	protected synchronized void shutdown() throws SwiftletException {
		for (Iterator iter = spaces.values().iterator(); iter.hasNext(); )
			((TraceSpaceImpl) iter.next()).closeSpaceResources();
		for (Iterator iter = writers.values().iterator(); iter.hasNext(); )
			((PrintWriter) iter.next()).close();
		spaces.clear();
		writers.clear();
	}
}
