/*
 * Models one configuration setting with a type, optional limits and listeners. Values resolve
 * through a chain: own value, then the default property's effective value, then the fixed default.
 * Copies made by createCopy therefore follow their template until they are given a value of their
 * own. convert turns admin text into the typed object that setValue then validates and stores.
 */
package com.zalneno.mgmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A typed configuration value. getValue() is the own value if set, else the default property's
 * value, else the default value.
 */
public class Property implements Serializable {
	String name = null;
	String displayName = null;
	String description = null;
	Class type = String.class;
	Object value = null;
	Object defaultValue = null;
	/**
	 * createCopy sets this to the source property, and getValue consults it recursively.
	 */
	Property defaultProp = null;
	Comparable minValue = null;
	List possibleValues = null;
	boolean readOnly = false;
	boolean mandatory = false;
	boolean rebootRequired = false;
	transient Entity parent = null; // set again by the entity on reading
	transient PropertyChangeListener changeListener = null;
	transient ArrayList watchListeners = null;

	public Property(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Class getType() {
		return type;
	}

	public void setType(Class type) {
		this.type = type;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setDefaultProp(Property defaultProp) {
		this.defaultProp = defaultProp;
	}

	public void setMinValue(Comparable minValue) {
		this.minValue = minValue;
	}

	public void setPossibleValues(List possibleValues) {
		this.possibleValues = possibleValues;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public void setRebootRequired(boolean rebootRequired) {
		this.rebootRequired = rebootRequired;
	}

	public Entity getParent() {
		return parent;
	}

	public void setParent(Entity parent) {
		this.parent = parent;
	}

	public Object getValue() {
		if (value != null)
			return value;
		if (defaultProp != null) {
			// Recurses through the chain, so a copy of a copy with no own values ends at the first
			// property in the chain that has one.
			Object v = defaultProp.getValue();
			if (v != null)
				return v;
		}
		// Example: template t holds value 5 and copy p holds none, so p.getValue() returns 5. If t
		// has no value either, t's defaultValue comes back through the chain.
		return defaultValue;
	}

	/**
	 * Checks type, minimum and possible values, lets the change listener veto, stores the value
	 * and tells the watch listeners. Read-only is the management's concern: the swiftlets update
	 * their read-only usage values through here.
	 */
	public void setValue(Object newValue) throws PropertyChangeException {
		// A null value skips all three checks, so it clears the own value and getValue falls back
		// to the defaults.
		if (newValue != null && type != null && !type.isInstance(newValue))
			throw new PropertyChangeException(new StringBuffer("Property '").append(name).append("': value '").append(newValue).append("' is not of type ").append(type.getName()).toString());
		// A value equal to the minimum passes: with a minimum of 1, the value 1 is kept and 0 is
		// refused.
		if (newValue != null && minValue != null && minValue.compareTo(newValue) > 0)
			throw new PropertyChangeException(new StringBuffer("Property '").append(name).append("': value ").append(newValue).append(" is less than the minimum ").append(minValue).toString());
		if (newValue != null && possibleValues != null && !possibleValues.contains(newValue))
			throw new PropertyChangeException(new StringBuffer("Property '").append(name).append("': value '").append(newValue).append("' is not one of ").append(possibleValues).toString());
		PropertyChangeListener l = changeListener;
		// The listener sees the current effective value, which may come from the defaults, and the
		// new one. If it throws, the value stays unchanged and no watch listener is told.
		if (l != null)
			l.propertyChanged(this, getValue(), newValue);
		value = newValue;
		Object[] w;
		synchronized (this) {
			// The list is copied under the lock and the listeners are called outside it, so they
			// may add or remove watchers while being notified.
			w = watchListeners == null ? new Object[0] : watchListeners.toArray();
		}
		for (int i = 0; i < w.length; i++)
			((PropertyWatchListener) w[i]).propertyValueChanged(this);
	}

	// converts a text to this property's type (String, Integer, Long, Boolean)
	public Object convert(String text) throws PropertyChangeException {
		// Null text and String properties pass through unchanged, without trimming.
		if (text == null || type == String.class)
			return text;
		try {
			if (type == Integer.class)
				return Integer.valueOf(text.trim());
			if (type == Long.class)
				return Long.valueOf(text.trim());
		} catch (NumberFormatException e) {
			throw new PropertyChangeException(new StringBuffer("Property '").append(name).append("': '").append(text).append("' is not of type ").append(type.getName()).toString());
		}
		// Only true or false are accepted, ignoring case and surrounding spaces: " TRUE " gives
		// Boolean.TRUE and "yes" is refused.
		if (type == Boolean.class) {
			if (!text.trim().equalsIgnoreCase("true") && !text.trim().equalsIgnoreCase("false"))
				throw new PropertyChangeException(new StringBuffer("Property '").append(name).append("': '").append(text).append("' is not true or false").toString());
			return Boolean.valueOf(text.trim());
		}
		// Other types get the raw text back, which setValue then refuses at its type check.
		return text;
	}

	// a single listener slot
	public void setPropertyChangeListener(PropertyChangeListener changeListener) {
		// Setting another listener replaces the previous one, and null removes it.
		this.changeListener = changeListener;
	}

	public synchronized void addPropertyWatchListener(PropertyWatchListener l) {
		if (watchListeners == null)
			watchListeners = new ArrayList();
		watchListeners.add(l);
	}

	public synchronized void removePropertyWatchListener(PropertyWatchListener l) {
		if (watchListeners != null)
			watchListeners.remove(l);
	}

	// a copy with no value of its own whose default property is this one
	Property createCopy() {
		// value, parent and all listeners are left unset; minValue and possibleValues are shared
		// with this property, not duplicated.
		Property p = new Property(name);
		p.displayName = displayName;
		p.description = description;
		p.type = type;
		p.defaultValue = defaultValue;
		p.defaultProp = this;
		p.minValue = minValue;
		p.possibleValues = possibleValues;
		p.readOnly = readOnly;
		p.mandatory = mandatory;
		p.rebootRequired = rebootRequired;
		return p;
	}

	public String toString() {
		StringBuffer b = new StringBuffer("[Property name=");
		b.append(name);
		b.append(" value=");
		// Shows the effective value, including one inherited through the chain.
		b.append(getValue());
		b.append("]");
		return b.toString();
	}
}
