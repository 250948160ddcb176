// Stand-in for the host's connector interface: the calls the host makes on every connector.
package com.ibm.di.connector;

import com.ibm.di.entry.Entry;

public interface ConnectorInterface {

	void initialize(Object params) throws Exception;

	void selectEntries() throws Exception;

	Entry getNextEntry() throws Exception;

	void terminate();

	String getVersion();
}
