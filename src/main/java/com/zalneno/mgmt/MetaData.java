/*
 * Holds a swiftlet's descriptive data, which Configuration turns into read-only properties. The
 * constructor fills display name, vendor, version and description. Name and class name stay null
 * until their setters run, and Configuration uses the name as its entity name.
 */
package com.zalneno.mgmt;

import java.io.Serializable;

public class MetaData implements Serializable {
	String name = null;
	String displayName = null;
	String vendor = null;
	String version = null;
	String description = null;
	String className = null;

	public MetaData(String displayName, String vendor, String version, String description) {
		this.displayName = displayName;
		this.vendor = vendor;
		this.version = version;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getVendor() {
		return vendor;
	}

	public String getVersion() {
		return version;
	}

	public String getDescription() {
		return description;
	}
}
