// Stand-in for the host's connector base class: params, name, modes and the log.
package com.ibm.di.connector;

import java.util.HashMap;
import java.util.Map;

public class Connector {

	private final Map<String, String> mParams = new HashMap<String, String>();

	/**
	 * Ignores the name and modes; the host's base class keeps them.
	 */
	public void setName(String name) {
	}

	public void setModes(String[] modes) {
	}

	public String getParam(String name) {
		return mParams.get(name);
	}

	public void setParam(String name, String value) {
		mParams.put(name, value);
	}

	public void logmsg(String message) {
		System.out.println(message);
	}

	public boolean debugMode() {
		return "true".equals(getParam("debug"));
	}

	public void debug(String message) {
		if (debugMode())
			logmsg(message);
	}
}
