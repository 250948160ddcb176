// Stand-in for the host's system queue: an ActiveMQ connection factory, by default to a broker embedded in this process.
package com.ibm.di.systemqueue;

import org.apache.activemq.ActiveMQConnectionFactory;

public class SystemQueueEngine {

	public static ActiveMQConnectionFactory getMQeQueueConnectionFactory() {
		return new ActiveMQConnectionFactory(System.getProperty("systemqueue.url",
				"vm:(broker:(tcp://localhost:61616)?persistent=false&useJmx=false)"));
	}
}
