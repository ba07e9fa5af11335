package nl.meltavex.mario.tools;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.jboss.jms.server.messagecounter.MessageStatistics;
import org.jboss.security.client.SecurityClient;
import org.jboss.security.client.SecurityClientFactory;

/**
 * Collection of frequently used methods used to communicate with the
 * MBean Server.
 */
public final class JmsUtil {

	/** Log4j logger */
	private static Logger log = Logger.getLogger(JmsUtil.class.getName());
	
	/** used to create {@link ObjectNameSortable} instances */
	private static final JmsUtil thisInstance = new JmsUtil();

	/** Attributes known to exist for message queues */
	public static final String[] queueAtts = new String[] {
		"Name",
		"JNDIName",
		"DLQ",
		"ExpiryQueue",
		"RedeliveryDelay",
		"MaxDeliveryAttempts",
		"FullSize",
		"PageSize",
		"CreatedProgrammatically",
		"MessageCount",
		"ScheduledMessageCount",
		"MaxSize",
		"Clustered",
		"MessageStatistics",
		"MessageCounterHistoryDayLimit",
		"ConsumerCount"
	};


	/**
	 * Creates the JNDI naming context from the configured JNDI properties.
	 * 
	 * @return		null or JNDI naming context
	 */
	public static InitialContext getContext() {
		// A naming failure is only logged and yields null, so every caller of this method must
		// expect a null context.
		InitialContext ic = null;
		try {
			ic = new InitialContext(ConfUtil.loadJNDI());
		} catch (NamingException nx) {
			log.error("Could not retrieve ConnectionFactory: ", nx);
		}
		return ic;
	}
	
	/**
	 * Closes the given {@link InitialContext}, if any.
	 * 
	 * @param ic	{@link InitialContext} to be closed
	 */
	public static void closeContext(InitialContext ic) {
		// Accepts null, so it can sit in a finally block or follow a failed getContext.
		try {
			if (ic != null)
				ic.close();
		} catch (NamingException nx) {
			log.error("Could not close connection " + ic + ": ", nx);
		}
	}
	
	/**
	 * Retrieve a javax.jms.ConnectionFactory from JNDI
	 * 
	 * @param ic	naming context to lookup the object
	 * @return ConnectionFactory of the JBoss domain
	 */
	public static ConnectionFactory getConnectionFactory(InitialContext ic) {
		ConnectionFactory cf = null;
		try {
			// The absolute name "/ConnectionFactory" is used here. On failure the result is null,
			// and the send, receive and browse helpers then fail inside their own try blocks when
			// they call createConnection on it.
			cf = (ConnectionFactory) ic.lookup("/ConnectionFactory");
		} catch (NamingException nx) {
			log.error("Could not retrieve ConnectionFactory: ", nx);
		}
		return cf;
	}
	
	/**
	 * Cleanly tries to close open connection to JMS server.
	 * 
	 * @param connection	to be closed
	 */
	public static void closeConnection(Connection connection) {
		try {
			if (connection != null)
				connection.close();
		} catch (JMSException jx) {
			log.error("Could not close connection " + connection + ": ", jx);
		}
	}

	/**
	 * Retrieves the MBean Server 
	 * @param ic	naming context to lookup the object
	 * @return		MBean server connection, or <code>null</code> if the lookup fails
	 */
	public static MBeanServerConnection getMBeanServer(InitialContext ic) {
		MBeanServerConnection mBeanServer = null;
		try {
			// The same JNDI name is used directly in deployQueue and destroyQueue; keep them in
			// step.
			mBeanServer = (MBeanServerConnection) ic.lookup("jmx/invoker/RMIAdaptor");
		} catch (NamingException nx) {
			log.error("Could not retrieve MBeanServer: ", nx);
		}
		return mBeanServer;
	}
	
	/**
	 * Uses {@link MBeanServerConnection} to check if the JBoss server is
	 * properly started and running.
	 *  
	 * @param mBeanServer to check the server attribute
	 * @return <code>true</code> if server is currently running
	 */
	public static boolean JBossRunning(MBeanServerConnection mBeanServer) {
		// Starts as FALSE, so any failure, including a non-Boolean attribute, reads as "not
		// running".
		Boolean started = Boolean.FALSE;
		try {
			started = (Boolean) mBeanServer.getAttribute(
					new ObjectName("jboss.system:type=Server"), "Started");
		} catch (Exception e) {
			log.error("Failed to get JBoss server status:", e);
		}
		return started;
	}
	
	/**
	 * Retrieve a JMS Queue Connection Factory from JNDI
	 * 
	 * @param ic	naming context to lookup the object
	 * @return	QueueConnectionFactory object
	 */
	public static QueueConnectionFactory getQueueConnectionFactory(InitialContext ic) {
		QueueConnectionFactory qcf = null;
		try {
			qcf = (QueueConnectionFactory) ic.lookup("QueueConnectionFactory");
		} catch (NamingException nx) {
			log.error("Could not retrieve queue connection factory: ", nx);
		}
		return qcf;
	}

	/**
	 * Retrieve the domain names registered on the MBean server.
	 * 
	 * @param connection	MBean server to get the domains from
	 * @return <code>String</code> array of domain names
	 */
	public static String[] getDomainNames(MBeanServerConnection connection) {
		// Null on an IO failure, not an empty array.
		String[] domains = null;
		try {
			domains = connection.getDomains();
		} catch (IOException ioe) {
			log.error("Could not retrieve domains: ", ioe);
		}
		return domains;
	}
	
	/**
	 * Gets a list of queue names bound in the JNDI "queue" context.
	 * 
	 * @return	List of currently known queue names
	 */
	@SuppressWarnings("unchecked")
	public static List<String> getQueueNames(InitialContext ic) {
		// Null means no context or a naming failure. An empty list means nothing is bound under
		// "queue". Names come back relative to "queue", without the "queue/" prefix.
		if (ic == null)
			return null;
		LinkedList<String> qNames = new LinkedList<String>();
		Enumeration<NameClassPair> contexts;
		try {
			contexts = ic.list("queue");
			while (contexts.hasMoreElements()) {
				qNames.add(contexts.nextElement().getName());
			}
		} catch (NamingException nx) {
			log.error("Could not retrieve queue names: ", nx);
			// Partial results are discarded so that a failure is not mistaken for a shorter list.
			qNames = null;
		}
		return qNames;
	}
	
	/**
	 * Check is the named queue exists on the server
	 * 
	 * @param queueName	to be checked on server
	 * @return <code>true</code> if the queue can be retrieved
	 */
	public static boolean queueExists(InitialContext ic, String queueName) {
		boolean exists = false;
		try {
			// The queue is resolved as "queue/" + name, as in the send and receive methods. Any
			// NamingException counts as "does not exist".
			Queue queue = (Queue) ic.lookup("queue/" + queueName);
			exists = true;
		} catch (NamingException nx) {
		}
		return exists;
	}

	/**
	 * Get a select list of attribute values for a give queue name.
	 * 
	 * @param connection	MBean Server to retrieve attributes from
	 * @param queueName		Name of the queue 
	 * @param atts			Name of attributes to retrieve as list of Strings
	 * @return 	attributes matched with their values
	 */
	public static HashMap<String, Object> getQueueAttValues(MBeanServerConnection connection, String queueName, String[] atts) {
		// All or nothing: one unreadable attribute makes the whole result null rather than a
		// partial map. The queue name goes into the ObjectName unescaped, so a name containing ','
		// or '=' also ends in null.
		HashMap<String, Object> newRow = new HashMap<String, Object>();
		try {
			ObjectName queueObjectName = new ObjectName( "jboss.messaging.destination:service=Queue"
					+ ",name=" + queueName);
			for (int i = 0; i < atts.length; i++)
				newRow.put(atts[i], connection.getAttribute(queueObjectName, atts[i]));
		} catch (Exception e) {
			log.error("Could not retrieve queue attributes for queue " + queueName + ": ", e);
			newRow = null;
		}
		return newRow;
	}
	
	/**
	 * Get the attribute values listed in {@link #queueAtts} for a give queue name.
	 * 
	 * @param connection	MBean Server to retrieve attributes from
	 * @param queueName		Name of the queue 
	 * @return 	attributes matched with their values
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> getQueueAttValues(MBeanServerConnection connection, String queueName) {
		// Every name in queueAtts must exist on the queue MBean, or the whole result is null.
		return getQueueAttValues(connection, queueName, queueAtts);
	}
		
	/**
	 * Check if the contents of the MessageStatistics has received recent update
	 * or not.
	 * 
	 * @param connection	with JBoss server implementation
	 * @return				<code>true</code> if updated within the last 30 seconds
	 */
	@SuppressWarnings("unchecked")
	public static boolean hasQueueStats(MBeanServerConnection connection) {
		List ms;
		boolean recent = false;
		try {
			ms = (List) connection.getAttribute(
					new ObjectName("jboss.messaging:service=ServerPeer"),
					"MessageStatistics");
			// Only the first entry's timestamp is checked. Example: at time 1,000,000 ms, any
			// update after 970,000 ms counts as recent.
			recent = ms != null && ms.size() > 0
					&& ((MessageStatistics) ms.get(0)).getTimeLastUpdate() > (System
							.currentTimeMillis() - 30000l);
			ms.clear();
		} catch (Exception e) {
			log.error("Could not determine if message queue statistics are on.", e);
		}
		return recent;
	}
	
	/**
	 * Enable or disable the queue stats on the JBoss side.
	 * 
	 * @param connection	MBean Server
	 * @param enable		<code>true</code> to turn on queue stats
	 * @return	<code>true</code> if no error in turning on/off stats
	 */
	public static boolean enableQueueStats(MBeanServerConnection connection, boolean enable) {
		boolean ok = false;
		try {
			ObjectName sp = new ObjectName("jboss.messaging:service=ServerPeer");
			if (enable) {
				// Null params and signature invoke the no-argument operation. ok is set only after
				// invoke returns, so an exception leaves it false.
				connection.invoke(sp, "enableMessageCounters", null, null);
				ok = true;
			} else {
				connection.invoke(sp, "disableMessageCounters", null, null);
				ok = true;
			}
		} catch (Exception e) {
			log.error("Could not put queue stats gathering to " + enable + ".", e);
			e.printStackTrace();
			ok = false;
		} 
		return ok;
	}
	
	/**
	 * Get the instantiated value of the time span between JBoss MessageStatistics update cycles.
	 * 
	 * @param connection	for JBoss invocations
	 * @return				milliseconds between MessageStatistics update cycles
	 */
	public static long getQueueStatsUpdateDelay(MBeanServerConnection connection) {
		// 10000 ms is the fallback when the attribute cannot be read; callers cannot tell it from
		// a real value.
		long delay = 10000l;
		try {
			delay = (Long) connection.getAttribute(
					new ObjectName("jboss.messaging:service=ServerPeer"),
					"MessageCounterSamplePeriod");
		} catch (Exception e) {
			log.error("Could not get queue stats update delay.", e);
		}
		return delay;
	}
	
	/**
	 * Retrieves current queue message counter statistics from server.
	 * 
	 * @param connection	To get the values from
	 * 
	 * @return	All current values of all counters for all queues
	 */
	@SuppressWarnings("unchecked")
	public static List<MessageStatistics> getQueueCounterStats(MBeanServerConnection connection) {
		// Null on failure. The list is cast without checking its element type.
		List ms = null;
		try {
			ms = (List) connection.getAttribute(
					new ObjectName("jboss.messaging:service=ServerPeer"),
					"MessageStatistics");
		} catch (Exception e) {
			log.error("Could not get message counter statistics.", e);
		}
		return ms;
	}
	
	/**
	 * Retrieve the current size of the message queue
	 * 
	 * @param connection	MBean server to get the queue size from
	 * @param queueName		Name of queue to get the size for
	 * @return				current queue message count, or -1 if unknown
	 */
	public static int getQueueSize(MBeanServerConnection connection, String queueName) {
		Integer qs = null;
		try {
			qs = (Integer) connection.getAttribute(
					new ObjectName("jboss.messaging.destination:service=Queue,"
							+ "name=" + queueName), "MessageCount");
		} catch (Exception e) {
			log.error("Could not retrieve queue size for queue " + queueName + ": ", e);
		}
		// -1 means unknown, as distinct from 0 for an empty queue. drainQueue relies on this
		// difference.
		if (qs == null)
			return -1;
		return qs.intValue();
	}
	
	/**
	 * Reset queue counters for all queues
	 * 
	 * @param connection	MBean Server to reset the counters for
	 * @return 			<code>True</code> if no errors occurred
	 */
	public static boolean resetQueueStats(MBeanServerConnection connection) {
		// Stays true unless invoke throws.
		boolean ok = true;
		try {
			connection.invoke(
					new ObjectName("jboss.messaging:service=ServerPeer"),
					"resetAllMessageCounters", null, null);
		} catch (Exception e) {
			ok = false;
			log.error("Could not reset message counters.", e);
		}
		return ok;
	}

	/**
	 * Reset queue counters for one queue
	 * 
	 * @param connection	MBean Server to reset the counters for
	 * @param queueName		Name of queue to reset message counter of
	 * @return 			<code>True</code> if no errors occurred
	 */
	public static boolean resetQueueStats(MBeanServerConnection connection, String queueName) {
		boolean ok = true;
		try {
			connection.invoke(
					new ObjectName("jboss.messaging.destination:service=Queue,"
							+ "name=" + queueName), "resetMessageCounter", null, null);
		} catch (Exception e) {
			ok = false;
			log.error("Could not reset message counters.", e);
		}
		return ok;
	}
	
	/**
	 * Retrieve a list of all messages currently in given queue.
	 * 
	 * @param ic	secure naming context
	 * @param queue	for which to get all messages
	 * @param user	user name for the connection, or empty for the default connection
	 * @param pwd	password for the connection
	 * @return		messages in the queue, or <code>null</code> on error
	 */
	@SuppressWarnings("unchecked")
	public static List<Message> getMessages(InitialContext ic, String queue, String user, String pwd) {
		Connection connection = null;
		// Empty when the queue holds no messages; replaced by null on any error.
		List<Message> list = new LinkedList<Message>();
		try {
			Queue destination = (Queue) ic.lookup("queue/" + queue);
			ConnectionFactory cf = getConnectionFactory(ic);

			// A null or empty user selects the default connection, and pwd is then ignored.
			if (user != null && user.length() != 0)
				connection = cf.createConnection(user, pwd);
			else
				connection = cf.createConnection();
	
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// A browser reads messages without removing them from the queue.
			QueueBrowser qb = session.createBrowser(destination);
	
			Enumeration<Message> en = qb.getEnumeration();
			while (en.hasMoreElements()) {
				list.add(en.nextElement());
			}
			qb.close();
		} catch (Exception e) {
			log.error("Could not get messages from queue " + queue + ": ", e);
			list = null;
		} finally {
			// Closing the connection also closes its session and browser.
			JmsUtil.closeConnection(connection);
		}
		return list;
	}
	
	/**
	 * Print messages in a list to stdout
	 * 
	 * @param list	messages to be printed
	 */
	public static void printMessageList(List<Message> list) {
		// A null list is an error and returns. An empty list is only warned about, and the loop
		// then prints nothing.
		if (list == null) {
			log.error("Message list does not exist.");
			return;
		}
		if (list.size() == 0) {
			log.warn("Message list is empty.");
		}
		try {
			Iterator<Message> itr = list.iterator();
			// The first JMSException stops the printing of the remaining messages.
			while (itr.hasNext()) {
				Message m = itr.next();
				System.out.println(m.getJMSMessageID() + ": " + m.getJMSType() + " - " + m.getJMSTimestamp());
			}
		} catch (JMSException jx) {
			log.error("Something went wrong printing messages info.", jx);
		}
	}
	
	/**
	 * Remove all messages from a queue.
	 * 
	 * @param connection Java MBean connection
	 * @param queue		to be cleared of its messages
	 * @return	<code>true</code> if queue is empty at the end of execution
	 */
	public static boolean emptyQueue(MBeanServerConnection connection, String queue) {
		// Success needs both that removeAllMessages returns and that a follow-up size is exactly
		// 0. A size of -1 (unreadable) counts as failure. Invoke exceptions are not logged.
		boolean cleared = true;
		try {
			connection.invoke(
					new ObjectName("jboss.messaging.destination:service=Queue,"
							+ "name=" + queue), "removeAllMessages", null, null);
		} catch (Exception e) {
			cleared = false;
		}
		if (cleared) {
			cleared = JmsUtil.getQueueSize(connection, queue) == 0;
		}
		return cleared;
	}

	/**
	 * Removes messages from the named queue, waiting max. 1500 ms. for each message to arrive.
	 * 
	 * @param ic	naming context
	 * @param queue	name to be cleared
	 * @param msgLimit	maximum number of messages to remove
	 * @return	<code>true</code> if the number of removals equals the initial queue size
	 */
	public static boolean drainQueue(InitialContext ic, String queue, int msgLimit) {
		MBeanServerConnection connection = getMBeanServer(ic);
		// The size read here is the target that the result is compared with.
		int messages = getQueueSize(connection, queue);
		int cleared = 0;
		// Covers both an empty queue (0) and an unknown size (-1). With -1 the result is 0 == -1,
		// so false; with 0 it is true.
		if (messages <= 0) {
			log.info("Queue " + queue + " is already empty");
		} else {
			Connection connection2jms = null;
			try {
				Queue destination = (Queue) ic.lookup("queue/" + queue);
				connection2jms = getConnectionFactory(ic).createConnection();
		
				Session session = connection2jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
				MessageConsumer mc = session.createConsumer(destination);
				// A consumer on a connection that is not started receives nothing, so start must
				// come before receive.
				connection2jms.start();
		
				Message m = null;
				boolean going = true;
				// Stops at the first of three limits: msgLimit, the initial size, or a receive
				// that times out. Example: with size 50 and limit 20, at most 20 are taken and the
				// method returns false.
				while (cleared < msgLimit && cleared < messages && going) {
					m = mc.receive(1500);		// 3/2 seconds
					going = m != null;
					if (going) {
						cleared++;
						if (cleared % 10 == 0) {
							System.out.println("Drained " + cleared + " messages.");
						}
					}
				}
				log.info("Removed " + cleared + " messages from queue " + queue
						+ ",\ncurrent number of messages on queue: "
						+ getQueueSize(getMBeanServer(ic), queue));
			} catch (Exception e) {
				log.error("Clearing queue failed.", e);
			} finally {
				JmsUtil.closeConnection(connection2jms);
			}
		}
		return cleared == messages;
	}
	
	/**
	 * Sends a text message to named queue.
	 * 
	 * @param ic		InitialContext holding the JMS server
	 * @param queue		to send the message to
	 * @param content	plain text message to be send
	 * @return			<code>true</code> if the send was successful
	 */
	public static boolean sendMessage(InitialContext ic, String queue, String content) {
		Connection connection = null;
		boolean success = true;
		try {
			Queue destination = (Queue) ic.lookup("queue/" + queue);

			// Sending does not need a started connection. The send completes before finally closes
			// the connection.
			connection = getConnectionFactory(ic).createConnection();
	
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	
			MessageProducer mp = session.createProducer(destination);

			TextMessage tm = session.createTextMessage(content);
			mp.send(tm);
			log.debug("Message send to queue " + queue + ": " + content);
		} catch (Exception e) {
			log.error("Could not send message on " + queue + ": ", e);
			success = false;
		} finally {
			JmsUtil.closeConnection(connection);
		}
		return success;
	}

	/**
	 * Retrieves single message from a queue.
	 * 
	 * @param ic	InitialContext holding the JMS server
	 * @param queue	to retrieve the message from
	 * @return		<code>Message</code> or <code>null</code>, if no message received
	 */
	public static Message receiveMessage(InitialContext ic, String queue) {
		Connection connection = null;
		Message m = null;
		try {
			Queue destination = (Queue) ic.lookup("queue/" + queue);

			connection = getConnectionFactory(ic).createConnection();
	
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	
			MessageConsumer mc = session.createConsumer(destination);
			// Required before receive can deliver anything.
			connection.start();

			// Waits up to 2000 ms. Null means a timeout as well as an error. Under
			// AUTO_ACKNOWLEDGE, a returned message is already consumed from the queue.
			m = mc.receive(2000);
			log.debug("Message received from queue " + queue + ".");
		} catch (Exception e) {
			log.error("Could not receive message on " + queue + ": ", e);
			m = null;
		} finally {
			JmsUtil.closeConnection(connection);
		}
		return m;
	}
	
	/**
	 * Returns message body as String.
	 * 
	 * @param m message from JMS server
	 * @return String of message body
	 */
	public static String getMessageContentsAsString(Message m) {
		// Types other than text and object, and a null message, give an empty string. A
		// JMSException puts its message text in place of the body.
		String report = "";
		if (m instanceof TextMessage) {
			try {
				report = ((TextMessage)m).getText();
			} catch (JMSException jx) {
				report = jx.getMessage();
			}
		} else if (m instanceof ObjectMessage) {
			Serializable so = null;
			try {
				so = ((ObjectMessage)m).getObject();
			} catch (ClassCastException cx) {
				if (so == null)
					report = "Object message contains no object.";
				else
					report = "Object Message does not contain a known object.\n"  
							+ "Object name : " + so.getClass().getName() + "\n"
							+ "Object description: " + so.toString();
			} catch (JMSException jx) {
				report = jx.getMessage(); 
			}
			if (so != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// XMLEncoder writes its output only when closed, so close must come before reading
				// baos.
				XMLEncoder xmle = new XMLEncoder(baos);
				xmle.writeObject(so);
				xmle.close();
				try {
					// Decoded as UTF-8 to match XMLEncoder's default output encoding.
					report = baos.toString("UTF-8");
				} catch (UnsupportedEncodingException ux) {
					report = "Could not use UTF-8 encoding for use with XML.\n"  
							+ ux.getMessage();
				}
				try {
					baos.close();
				} catch (Exception e) { }
			}
		}

		return report;
	}

	/**
	 * Creates a message queue in JBoss if it does not exist yet.
	 * 
	 * @param ic			<code>InitialContext</code>
	 * @param queueName		name of queue to be created
	 * @return				<code>true</code> if queue exists or is created without errors
	 */
	public static boolean deployQueue(InitialContext ic, String queueName) {
		// The existence check first makes repeated calls return true without redeploying.
		if (queueExists(ic, queueName)) {
			return true;
		}
		boolean ok = false;
		try {
			MBeanServerConnection mBeanServer = (MBeanServerConnection) ic
					.lookup("jmx/invoker/RMIAdaptor");
				// Arguments are the queue name and its JNDI name "queue/" + name, the form the
				// lookups in this class use. Exceptions give false without logging.
				mBeanServer.invoke(new ObjectName(
						"jboss.messaging:service=ServerPeer"), "deployQueue",
						new Object[] { queueName, "queue/" + queueName },
						new String[] { "java.lang.String", "java.lang.String" });
				ok = true;
		} catch (Exception e) { }
		return ok;
	}

	/**
	 * Destroys a message queue in JBoss
	 * 
	 * @param ic			<code>InitialContext</code>
	 * @param queueName		name of queue to be destroyed
	 * @return				<code>true</code> if queue does not exist or is destroyed without errors
	 */
	public static boolean destroyQueue(InitialContext ic, String queueName) {
		// A queue that cannot be looked up counts as already destroyed.
		if (!queueExists(ic, queueName)) {
			return true;
		}
		boolean ok = false;
		try {
			MBeanServerConnection mBeanServer = (MBeanServerConnection) ic
					.lookup("jmx/invoker/RMIAdaptor");
			// This operation takes only the JNDI name, not the bare queue name.
			mBeanServer.invoke(new ObjectName(
					"jboss.messaging:service=ServerPeer"), "destroyQueue",
					new Object[] { "queue/" + queueName },
					new String[] { "java.lang.String" });
			ok = true;
			if (log != null)
				log.info("Destroyed queue " + queueName);
 		} catch (Exception e) {
 			if (log != null)
 				log.error("Failed to destroy queue " + queueName, e);
 		}
		return ok;
	}
	
	/**
	 * List all the beans known to the application server
	 * 
	 * @param connection	MBean Server to fetch the information from
	 * @param beanPattern	String that will become ObjectName
	 * @return				ordered beans matching pattern
	 * @throws IOException	if the MBean server cannot be queried
	 * @throws MalformedObjectNameException	if the pattern is not a valid ObjectName
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<ObjectName> getBeanNames(MBeanServerConnection connection, String beanPattern)
			throws MalformedObjectNameException, IOException {
		// The returned set has no defined order, so it is sorted to give stable output.
		Set<ObjectName> s = connection.queryNames(
				new ObjectName(beanPattern), null);
		ArrayList<ObjectNameSortable> beans 
				= new ArrayList<ObjectNameSortable>();
		Iterator<ObjectName> it = s.iterator();
		while (it.hasNext())
			beans.add(thisInstance.new ObjectNameSortable(it.next()));
		// The key is the domain followed by the full name. Example: domain "a" with name "a:x=1"
		// sorts as "aa:x=1".
		Collections.sort(beans);
		ArrayList<ObjectName> beanList = new ArrayList<ObjectName>();
		Iterator<ObjectNameSortable> itn = beans.iterator();
		while (itn.hasNext())
			beanList.add(itn.next().getObjectName());
		beans.clear();
		return beanList;
	}
	
    /**
	 * <code>Comparable</code> wrapper around an ObjectName, sorting by
	 * domain followed by the full name.
	 */
	class ObjectNameSortable implements Comparable<ObjectNameSortable> {
		private final ObjectName on;
		public ObjectNameSortable(ObjectName on) {
			this.on = on;
		}
		/**
		 * @return the on
		 */
		public ObjectName getObjectName() {
			return on;
		}
		/**
		 * Compares the object names by domain followed by the full name.
		 */
		public int compareTo(ObjectNameSortable o) {
			
			return toString().compareTo(o.toString());
		}
		public String toString() {
			return on.getDomain() + on.toString();
		}
	}

	/**
	 * Print the name of all beans known to the application server
	 * 
	 * @param connection	MBean Server to fetch the information from
	 * @throws MalformedObjectNameException 
	 */
	public static void printBeanNames(MBeanServerConnection connection) 
			throws MalformedObjectNameException, NullPointerException {
		// "*:*" matches every MBean.
		printBeanNames(connection, "*:*");
	}

	/**
	 * Print the name of all beans known to the application server
	 * 
	 * @param connection	MBean Server to fetch the information from
	 * @param beanPattern	String pattern of bean names to print
	 * @throws MalformedObjectNameException 
	 */
	public static void printBeanNames(MBeanServerConnection connection, String beanPattern)
			throws MalformedObjectNameException {
		try {
			ArrayList<ObjectName> beanList = JmsUtil.getBeanNames(connection, beanPattern);
			Iterator<ObjectName> it = beanList.iterator();
			while (it.hasNext()) {
				System.out.println(it.next().toString());
			}
			beanList.clear();
		} catch (IOException ioe) {
			// The IOException itself is not logged.
			log.error("Error printing list of beans.");
		}
	}


	public static void main(String[] args) {
		try {
			SecurityClient lc = SecurityClientFactory.getSecurityClient();
			// The login identity is associated JVM-wide rather than with the current thread only.
			lc.setVmwideAssociation(true);
			lc.setSimple("admin", "<password>");
			lc.login();
			Properties props = new Properties();
			props.put(Context.INITIAL_CONTEXT_FACTORY,
					"org.jnp.interfaces.NamingContextFactory");
			props.put(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
			props.put(Context.PROVIDER_URL, "jnp://localhost:1099");

			
			InitialContext ic = new InitialContext(props);
			MBeanServerConnection mBeanServer = getMBeanServer(ic);
			ObjectName objectName = new ObjectName("jboss.messaging.destination:service=Queue,name=DLQ");
			// Lists the attributes the queue MBean exposes. Every name in queueAtts must be among
			// them, or getQueueAttValues returns null.
			MBeanAttributeInfo[] atts = mBeanServer.getMBeanInfo(objectName).getAttributes();
			for (int i = 0; i < atts.length; i++) {
				System.out.println(atts[i].getName() + " (" + atts[i].getType() + "): " + atts[i].getDescription());
			}
			lc.logout();
		} catch (Exception e) {
			e.printStackTrace();
			
		}
	}

	private static void connectXML() {
		String urlXml = "service:jmx:rmi:///jndi/rmi://" 
				+ "localhost:9900" + "/jmxrmi";
		
		JMXServiceURL url = null;
		JMXConnector jmxc = null;
		try {
			System.out.println("Connecting to: "
					+ InetAddress.getLocalHost().getHostName());

			url = new JMXServiceURL(urlXml);
			System.out.println("Fetching JMXConnector");
			jmxc = JMXConnectorFactory.connect(url, null);
			
			System.out.println("Fetching bean server connection");
			jmxc.getMBeanServerConnection();
			System.out.println("Connected to: " + url.getURLPath());
			
		} catch (Exception e) {
			log.error("Cannot open connection: ", e);
		} finally {
			if (jmxc != null) {
				try {
					jmxc.close();
				} catch (IOException ioe) {
				}
			}
		}
	}
	

}
