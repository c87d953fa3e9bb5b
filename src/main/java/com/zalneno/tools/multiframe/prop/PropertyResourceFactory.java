/*
 * Turns a resource id into a ResourceProxy by reading resource-level values from a
 * StructuredProperties set. The type value selects either a JFrame subclass wrapped in
 * JFrameResourceProxy, with an optional title and icon, or a CommandExecutor wrapped in
 * CommandResourceProxy. Both classes are created through their no-argument constructors by
 * reflection. Failures are printed to standard error and usually leave the result null.
 */
package com.zalneno.tools.multiframe.prop;

import com.zalneno.tools.multiframe.CommandExecutor;
import com.zalneno.tools.multiframe.CommandResourceProxy;
import com.zalneno.tools.multiframe.JFrameResourceProxy;
import com.zalneno.tools.multiframe.ResourceFactory;
import com.zalneno.tools.multiframe.ResourceProxy;
import com.zalneno.tools.prop.StructuredProperties;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class PropertyResourceFactory extends ResourceFactory {

	static final String PROP_PREFIX = "resource";
	static final String PROP_TYPE 	= "type";
	static final String PROP_CLASS 	= "class";
	static final String PROP_TITLE 	= "title";
	static final String PROP_ICON 	= "icon";

	static final String VAL_TYPE_JFRAME = "jframe";
	static final String VAL_TYPE_COMMAND = "command";

	StructuredProperties prop = null;

	public PropertyResourceFactory( StructuredProperties prop ) {
		this.prop = prop;
	}

	/**
	 * Returns null when the type value is missing or not recognised, or when the class cannot be
	 * loaded. Type matching ignores case, so JFrame and JFRAME both choose the frame branch.
	 */
	protected ResourceProxy createResource(String resId) {
		ResourceProxy resource = null;

		String type = this.prop.getValue(PROP_PREFIX,resId,PROP_TYPE);
		if(type != null) {
			if(type.toLowerCase().equals(VAL_TYPE_JFRAME)) {
				String title = this.prop.getValue(PROP_PREFIX,resId,PROP_TITLE);
				String icon  = this.prop.getValue(PROP_PREFIX,resId,PROP_ICON);
				String className = this.prop.getValue(PROP_PREFIX,resId,PROP_CLASS);
				try {
					// A missing class value makes forName throw, which is caught below like any
					// load or cast failure.
					Class frameClass = Class.forName(className);
					JFrame frame = (JFrame) frameClass.newInstance();
					resource = new JFrameResourceProxy(resId,frame);
					resource.setTitle(title);
					if(icon != null) {
						// If this step throws, the error is printed, but resource was already
						// assigned, so the proxy is still returned with its title set and no icon.
						resource.setIcon(new ImageIcon(getClass().getResource(icon))); 
					}					

				} catch(Exception e) {
					StringBuffer msg = new StringBuffer("PropertyResourceFactory")
				          .append(", error during class load (")
				          .append(PROP_PREFIX).append(".")
				          .append(resId)     .append(".")
				          .append(PROP_CLASS).append("): ")
				          .append(e.getMessage());
				    System.err.println(msg);
				    e.printStackTrace();
				}								
			} else if(type.toLowerCase().equals(VAL_TYPE_COMMAND)) {
				String className = this.prop.getValue(PROP_PREFIX,resId,PROP_CLASS);
				try {
					Class commandClass = Class.forName(className);
					CommandExecutor commandExecutor = (CommandExecutor) commandClass.newInstance();
					resource = new CommandResourceProxy(resId,commandExecutor);
				} catch(Exception e) {
					StringBuffer msg = new StringBuffer("PropertyResourceFactory")
			          .append(", error during class load (")
			          .append(PROP_PREFIX).append(".")
					  .append(resId).append(".")
					  .append(PROP_CLASS).append("): ")
					  .append(e.getMessage());
					System.err.println(msg);
					e.printStackTrace();
			    }								
				
			} else {
				// The message names the key that held the bad value, e.g. resource.main.type.
				System.err.println("PropertyResourceFactory"+", invalid type: "+type+
				                   " in property: "+PROP_PREFIX+"."+
								   resId+"."+PROP_TYPE);
			}
		} 
		
		return resource;
	}

}
