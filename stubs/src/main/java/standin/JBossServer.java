/*
 * Stand-in for the JBoss AS 5 server with JBoss Messaging, a host program these machines lack and
 * no registry serves. It offers what the project reads of such a server, on localhost: a real JNP
 * naming server on port 1099, a real embedded ActiveMQ broker behind the JMS connection factories
 * and queues bound in it, and the JDK's JMX connector server on the platform MBean server, reached
 * through the MBeanServerConnection bound at jmx/invoker/RMIAdaptor, with the server, server peer
 * and queue MBeans the project uses. Start: java -cp "target/classes:target/lib/*"
 * standin.JBossServer [queue ...]
 */
package standin;

import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.jms.JMSException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.jboss.jms.server.messagecounter.MessageStatistics;
import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;

/**
 * Stand-in JBoss server with JBoss Messaging.
 */
public class JBossServer {

	/** Port of the JNP naming server */
	public static final int namingPort = 1099;

	/** Where the embedded broker listens */
	public static final String brokerURL = "tcp://localhost:61616";

	/** Milliseconds between two samples of the message counters */
	public static final long samplePeriod = 2000;

	/** Packages of the classes an object message may carry */
	private static final List<String> trustedPackages = Arrays.asList(
			"nl.meltavex.mario.tools", "java.lang", "java.util");

	/** The MBean jboss.system:type=Server */
	public interface ServerView {
		boolean isStarted();
	}

	/** The MBean jboss.messaging:service=ServerPeer */
	public interface ServerPeerView {
		long getMessageCounterSamplePeriod();

		List<MessageStatistics> getMessageStatistics();

		void enableMessageCounters();

		void disableMessageCounters();

		void resetAllMessageCounters() throws Exception;

		void deployQueue(String name, String jndiName) throws Exception;

		void destroyQueue(String jndiName) throws Exception;
	}

	/** The MBean jboss.messaging.destination:service=Queue,name=&lt;name&gt; */
	public interface QueueView {
		String getName();

		String getJNDIName();

		String getDLQ();

		String getExpiryQueue();

		long getRedeliveryDelay();

		int getMaxDeliveryAttempts();

		int getFullSize();

		int getPageSize();

		boolean isCreatedProgrammatically();

		int getMessageCount() throws Exception;

		int getScheduledMessageCount();

		int getMaxSize();

		boolean isClustered();

		MessageStatistics getMessageStatistics();

		int getMessageCounterHistoryDayLimit();

		int getConsumerCount() throws Exception;

		void removeAllMessages() throws Exception;

		void resetMessageCounter() throws Exception;
	}

	private final BrokerService broker = new BrokerService();
	private final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
	private final Map<String, Queue> queues = new LinkedHashMap<String, Queue>();
	private Context naming;
	/** Held here, so that its exported RMI objects stay reachable */
	private JMXConnectorServer connectorServer;
	private Timer sampler = null;

	public static void main(String[] args) throws Exception {
		new JBossServer().start(args);
		System.out.println("JBoss stand-in ready on jnp://localhost:" + namingPort);
	}

	/**
	 * Starts the broker, the naming server and the JMX connector server, and deploys the queues DLQ,
	 * ExpiryQueue and the ones named.
	 */
	public void start(String... queueNames) throws Exception {
		System.setProperty("java.rmi.server.hostname", "localhost");
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
		System.setProperty(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");

		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(brokerURL);
		broker.start();
		broker.waitUntilStarted();

		NamingBeanImpl namingBean = new NamingBeanImpl();
		namingBean.start();
		Main namingServer = new Main();
		namingServer.setNamingInfo(namingBean);
		namingServer.setPort(namingPort);
		namingServer.setBindAddress("localhost");
		namingServer.setRmiBindAddress("localhost");
		namingServer.start();
		naming = new InitialContext();

		Map<String, Object> env = new HashMap<String, Object>();
		env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, new LocalSocketFactory());
		connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi://localhost"), env, mBeanServer);
		connectorServer.start();

		ActiveMQConnectionFactory factory = new JBossConnectionFactory();
		naming.bind("ConnectionFactory", factory);
		naming.bind("QueueConnectionFactory", factory);
		naming.createSubcontext("queue");
		naming.createSubcontext("jmx").createSubcontext("invoker");
		naming.bind("jmx/invoker/RMIAdaptor", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { MBeanServerConnection.class },
				new Forwarder(connectorServer.getAddress())));

		register("jboss.system:type=Server", (ServerView) () -> true, ServerView.class);
		register("jboss.messaging:service=ServerPeer", new ServerPeer(), ServerPeerView.class);
		List<String> names = new ArrayList<String>(Arrays.asList("DLQ", "ExpiryQueue"));
		names.addAll(Arrays.asList(queueNames));
		for (String name : names)
			deploy(name, "queue/" + name, false);
	}

	private <T> void register(String name, T mBean, Class<T> view) throws Exception {
		mBeanServer.registerMBean(new StandardMBean(mBean, view), new ObjectName(name));
	}

	private void deploy(String name, String jndiName, boolean createdProgrammatically)
			throws Exception {
		synchronized (queues) {
			if (queues.containsKey(name))
				throw new IllegalArgumentException("Queue " + name + " exists already");
			Queue queue = new Queue(name, jndiName, createdProgrammatically);
			broker.getDestination(queue.destination);
			naming.bind(jndiName, queue.destination);
			register(queue.objectName(), queue, QueueView.class);
			queues.put(name, queue);
		}
	}

	/**
	 * The server peer: message counters and queue deployment.
	 */
	private class ServerPeer implements ServerPeerView {

		public long getMessageCounterSamplePeriod() {
			return samplePeriod;
		}

		public List<MessageStatistics> getMessageStatistics() {
			synchronized (queues) {
				List<MessageStatistics> statistics = new ArrayList<MessageStatistics>();
				for (Queue queue : queues.values())
					statistics.add(queue.statistics);
				return statistics;
			}
		}

		public void enableMessageCounters() {
			synchronized (queues) {
				if (sampler != null)
					return;
				sampler = new Timer("Message counter sampler", true);
				sampler.scheduleAtFixedRate(new TimerTask() {
					public void run() {
						synchronized (queues) {
							for (Queue queue : queues.values())
								queue.sample(scheduledExecutionTime());
						}
					}
				}, samplePeriod, samplePeriod);
			}
		}

		public void disableMessageCounters() {
			synchronized (queues) {
				if (sampler != null)
					sampler.cancel();
				sampler = null;
			}
		}

		public void resetAllMessageCounters() throws Exception {
			synchronized (queues) {
				for (Queue queue : queues.values())
					queue.resetMessageCounter();
			}
		}

		public void deployQueue(String name, String jndiName) throws Exception {
			deploy(name, jndiName, true);
		}

		public void destroyQueue(String jndiName) throws Exception {
			synchronized (queues) {
				for (Queue queue : queues.values()) {
					if (queue.jndiName.equals(jndiName)) {
						naming.unbind(jndiName);
						mBeanServer.unregisterMBean(new ObjectName(queue.objectName()));
						broker.removeDestination(queue.destination);
						queues.remove(queue.name);
						return;
					}
				}
			}
			throw new IllegalArgumentException("No queue bound at " + jndiName);
		}
	}

	/**
	 * A queue of the broker, with its settings and message counter.
	 */
	private class Queue implements QueueView {
		private final String name;
		private final String jndiName;
		private final boolean createdProgrammatically;
		private final ActiveMQQueue destination;
		private long enqueuesAtReset = 0;
		private MessageStatistics statistics;

		Queue(String name, String jndiName, boolean createdProgrammatically) {
			this.name = name;
			this.jndiName = jndiName;
			this.createdProgrammatically = createdProgrammatically;
			destination = new ActiveMQQueue(name);
			statistics = new MessageStatistics("Queue." + name, 0, 0, 0);
		}

		String objectName() {
			return "jboss.messaging.destination:service=Queue,name=" + name;
		}

		org.apache.activemq.broker.region.Destination region() throws Exception {
			return broker.getDestination(destination);
		}

		/** Takes a sample of the message counter */
		void sample(long time) {
			try {
				long enqueues = region().getDestinationStatistics().getEnqueues().getCount();
				statistics = new MessageStatistics("Queue." + name,
						(int) (enqueues - enqueuesAtReset), getMessageCount(), time);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public String getName() {
			return name;
		}

		public String getJNDIName() {
			return jndiName;
		}

		public String getDLQ() {
			return "jboss.messaging.destination:service=Queue,name=DLQ";
		}

		public String getExpiryQueue() {
			return "jboss.messaging.destination:service=Queue,name=ExpiryQueue";
		}

		public long getRedeliveryDelay() {
			return 0;
		}

		public int getMaxDeliveryAttempts() {
			return 10;
		}

		public int getFullSize() {
			return 200000;
		}

		public int getPageSize() {
			return 2000;
		}

		public boolean isCreatedProgrammatically() {
			return createdProgrammatically;
		}

		public int getMessageCount() throws Exception {
			return (int) region().getDestinationStatistics().getMessages().getCount();
		}

		public int getScheduledMessageCount() {
			return 0;
		}

		public int getMaxSize() {
			return -1;
		}

		public boolean isClustered() {
			return false;
		}

		public MessageStatistics getMessageStatistics() {
			return statistics;
		}

		public int getMessageCounterHistoryDayLimit() {
			return -1;
		}

		public int getConsumerCount() throws Exception {
			return (int) region().getDestinationStatistics().getConsumers().getCount();
		}

		public void removeAllMessages() throws Exception {
			((org.apache.activemq.broker.region.Queue) region()).purge();
		}

		public void resetMessageCounter() throws Exception {
			enqueuesAtReset = region().getDestinationStatistics().getEnqueues().getCount();
			sample(System.currentTimeMillis());
		}
	}

	/**
	 * Connection factory of the broker that acts as JBoss Messaging's: its connections start at once,
	 * since JBoss lets a queue browser read on a connection that was never started and ActiveMQ only
	 * on a started one, and it trusts the classes of the object messages. Both are set in the
	 * constructor, as JNDI hands the factory on as a reference that holds only the broker's address.
	 */
	public static class JBossConnectionFactory extends ActiveMQConnectionFactory {

		public JBossConnectionFactory() {
			super(JBossServer.brokerURL);
			setTrustedPackages(trustedPackages);
		}

		@Override
		protected ActiveMQConnection createActiveMQConnection(String userName, String password)
				throws JMSException {
			ActiveMQConnection connection = super.createActiveMQConnection(userName, password);
			connection.start();
			return connection;
		}
	}

	/**
	 * Binds the server sockets of the JMX connector to the loopback address.
	 */
	private static class LocalSocketFactory implements RMIServerSocketFactory {
		public ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		}
	}

	/**
	 * Handler of the MBeanServerConnection bound in JNDI: forwards each call to the JMX connector
	 * server, through one connection per address in the calling program.
	 */
	private static class Forwarder implements InvocationHandler, Serializable {

		private static final long serialVersionUID = 1L;

		private static final Map<JMXServiceURL, JMXConnector> connectors = new HashMap<JMXServiceURL, JMXConnector>();

		private final JMXServiceURL address;

		Forwarder(JMXServiceURL address) {
			this.address = address;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getDeclaringClass() == Object.class)
				return method.invoke(this, args);
			try {
				return method.invoke(connection(), args);
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof IOException) {
					synchronized (connectors) {
						connectors.remove(address);
					}
				}
				throw e.getCause();
			}
		}

		private MBeanServerConnection connection() throws IOException {
			synchronized (connectors) {
				JMXConnector connector = connectors.get(address);
				if (connector == null) {
					connector = JMXConnectorFactory.connect(address);
					connectors.put(address, connector);
				}
				return connector.getMBeanServerConnection();
			}
		}
	}
}
