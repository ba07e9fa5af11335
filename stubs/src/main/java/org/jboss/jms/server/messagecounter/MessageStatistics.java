/*
 * Stand-in for JBoss Messaging's MessageStatistics, which no registry serves: one queue's message
 * counter sample as the server peer hands it out over JMX. Only the members the project calls.
 */
package org.jboss.jms.server.messagecounter;

import java.io.Serializable;

/**
 * Message counter sample of one queue.
 */
public class MessageStatistics implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final int count;
	private final int depth;
	private final long timeLastUpdate;

	/**
	 * @param name				counter name, ending in "." followed by the queue name
	 * @param count				messages added since the last reset
	 * @param depth				messages on the queue at the sample
	 * @param timeLastUpdate	time of the sample in milliseconds
	 */
	public MessageStatistics(String name, int count, int depth, long timeLastUpdate) {
		this.name = name;
		this.count = count;
		this.depth = depth;
		this.timeLastUpdate = timeLastUpdate;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public int getDepth() {
		return depth;
	}

	public long getTimeLastUpdate() {
		return timeLastUpdate;
	}
}
