// Stand-in for the host's message resources: name.properties from the classpath, formatted with MessageFormat.
package com.ibm.di.server;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ResourceHash {

	private final ResourceBundle mBundle;

	public ResourceHash(String name) {
		mBundle = ResourceBundle.getBundle(name);
	}

	public String getString(String key, Object... args) {
		return MessageFormat.format(mBundle.getString(key), args);
	}
}
