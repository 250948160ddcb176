// Stand-in for the host's Entry: named attributes with ordered values, and properties.
package com.ibm.di.entry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Entry {

	private final Map<String, List<Object>> mAttributes = new LinkedHashMap<String, List<Object>>();

	private final Map<String, Object> mProperties = new LinkedHashMap<String, Object>();

	public void setAttribute(String name, Object value) {
		newAttribute(name);
		addAttributeValue(name, value);
	}

	public void addAttributeValue(String name, Object value) {
		mAttributes.computeIfAbsent(name, k -> new ArrayList<Object>()).add(value);
	}

	public void newAttribute(String name) {
		mAttributes.put(name, new ArrayList<Object>());
	}

	/**
	 * Returns the plain list of values, or null when absent; the real Entry returns an Attribute
	 * object instead.
	 */
	public List<Object> getAttribute(String name) {
		return mAttributes.get(name);
	}

	public void setProperty(String name, Object value) {
		mProperties.put(name, value);
	}

	public Object getProperty(String name) {
		return mProperties.get(name);
	}

	public String toString() {
		return "Entry attributes=" + mAttributes + " properties=" + mProperties;
	}
}
