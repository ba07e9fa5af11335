/*
 * Exercises JmsUtil against the JBoss server process that StandInServer starts once for the class,
 * with one naming context and MBean server connection shared by all tests. Each test uses a queue
 * name of its own so messages never cross tests, and drains what it leaves behind. The tests cover
 * the queue life cycle, sending, browsing, receiving and draining, the results for an unknown
 * queue or an unreachable server, counter sampling, object bodies shown as XML, bean name listing
 * and main's output.
 */
package nl.meltavex.mario.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.jboss.jms.server.messagecounter.MessageStatistics;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JmsUtilTest {

	private static InitialContext ic;
	private static MBeanServerConnection mbs;

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
		ic = JmsUtil.getContext();
		mbs = JmsUtil.getMBeanServer(ic);
	}

	@AfterClass
	public static void close() {
		JmsUtil.closeContext(ic);
	}

	@Test
	public void queueLifeCycleAndMessages() throws Exception {
		assertTrue(JmsUtil.JBossRunning(mbs));
		assertTrue(JmsUtil.deployQueue(ic, "Life"));
		// Deploying a queue that already exists still reports success.
		assertTrue(JmsUtil.deployQueue(ic, "Life"));
		assertTrue(JmsUtil.queueExists(ic, "Life"));
		assertTrue(JmsUtil.getQueueNames(ic).contains("Life"));
		assertEquals(Boolean.TRUE, JmsUtil.getQueueAttValues(mbs, "Life").get("CreatedProgrammatically"));

		assertTrue(JmsUtil.sendMessage(ic, "Life", "first"));
		assertTrue(JmsUtil.sendMessage(ic, "Life", "second"));
		assertEquals(2, JmsUtil.getQueueSize(mbs, "Life"));
		// Browsing leaves the messages on the queue, which the unchanged size of 2 confirms, both
		// without credentials and with guest credentials.
		List<Message> browsed = JmsUtil.getMessages(ic, "Life", null, null);
		assertEquals(2, browsed.size());
		assertEquals("first", JmsUtil.getMessageContentsAsString(browsed.get(0)));
		assertEquals(2, JmsUtil.getMessages(ic, "Life", "guest", "guest").size());
		assertEquals(2, JmsUtil.getQueueSize(mbs, "Life"));

		// receiveMessage takes the oldest message, "first"; emptyQueue then removes the remaining
		// one through the MBean server.
		assertEquals("first", ((TextMessage) JmsUtil.receiveMessage(ic, "Life")).getText());
		assertTrue(JmsUtil.emptyQueue(mbs, "Life"));
		assertEquals(0, JmsUtil.getQueueSize(mbs, "Life"));

		assertTrue(JmsUtil.destroyQueue(ic, "Life"));
		assertFalse(JmsUtil.queueExists(ic, "Life"));
		assertFalse(JmsUtil.getQueueNames(ic).contains("Life"));
		assertNull(JmsUtil.getQueueAttValues(mbs, "Life"));
	}

	@Test
	public void drainStopsAtTheLimit() {
		JmsUtil.deployQueue(ic, "Drain");
		for (int i = 0; i < 5; i++)
			JmsUtil.sendMessage(ic, "Drain", "m" + i);
		// A limit of 2 on 5 messages takes two and reports false because messages remain, leaving
		// 3. A limit of 10 takes the rest and reports true, and draining an empty queue also
		// reports true.
		assertFalse(JmsUtil.drainQueue(ic, "Drain", 2));
		assertEquals(3, JmsUtil.getQueueSize(mbs, "Drain"));
		assertTrue(JmsUtil.drainQueue(ic, "Drain", 10));
		assertEquals(0, JmsUtil.getQueueSize(mbs, "Drain"));
		assertTrue("an empty queue is drained", JmsUtil.drainQueue(ic, "Drain", 10));
		assertNull(JmsUtil.receiveMessage(ic, "Drain"));
		assertTrue(JmsUtil.getMessages(ic, "Drain", null, null).isEmpty());
	}

	@Test
	public void drainCountsOnlyTheMessagesItReceived() throws Exception {
		JmsUtil.deployQueue(ic, "Held");
		JmsUtil.sendMessage(ic, "Held", "held");
		JmsUtil.sendMessage(ic, "Held", "free");
		ActiveMQConnectionFactory factory = (ActiveMQConnectionFactory) JmsUtil.getConnectionFactory(ic);
		// A prefetch of 0 makes the other consumer take only the one message it receives, rather
		// than buffering both.
		factory.getPrefetchPolicy().setAll(0);
		Connection other = factory.createConnection();
		try {
			other.start();
			// With CLIENT_ACKNOWLEDGE and no acknowledge, the received message stays held by this
			// consumer, so drainQueue cannot take it and reports false.
			Session s = other.createSession(false, Session.CLIENT_ACKNOWLEDGE);
			assertNotNull(s.createConsumer((Queue) ic.lookup("queue/Held")).receive(2000));
			assertFalse("another consumer holds one of the two", JmsUtil.drainQueue(ic, "Held", 10));
		} finally {
			// Closing releases the held message back to the queue, so the next drain empties it
			// and reports true.
			JmsUtil.closeConnection(other);
		}
		assertTrue(JmsUtil.drainQueue(ic, "Held", 10));
	}

	@Test
	public void aQueueThatDoesNotExist() {
		// For an unknown queue the size is -1, lookups and receives give null and changes report
		// false, yet destroyQueue reports true.
		assertFalse(JmsUtil.queueExists(ic, "Missing"));
		assertEquals(-1, JmsUtil.getQueueSize(mbs, "Missing"));
		assertNull(JmsUtil.getQueueAttValues(mbs, "Missing"));
		assertFalse(JmsUtil.sendMessage(ic, "Missing", "lost"));
		assertNull(JmsUtil.receiveMessage(ic, "Missing"));
		assertNull(JmsUtil.getMessages(ic, "Missing", null, null));
		assertFalse(JmsUtil.drainQueue(ic, "Missing", 10));
		assertFalse(JmsUtil.emptyQueue(mbs, "Missing"));
		assertFalse(JmsUtil.resetQueueStats(mbs, "Missing"));
		assertTrue(JmsUtil.destroyQueue(ic, "Missing"));
	}

	@Test
	public void noServerListening() throws Exception {
		// deadContext points at port 1 with discovery off, so every lookup fails. The helpers are
		// expected to return null, false or the default delay of 10000 ms rather than throw, and
		// to do the same for null arguments.
		InitialContext dead = StandInServer.deadContext();
		assertNull(JmsUtil.getMBeanServer(dead));
		assertNull(JmsUtil.getConnectionFactory(dead));
		assertNull(JmsUtil.getQueueConnectionFactory(dead));
		assertNull(JmsUtil.getQueueNames(dead));
		assertNull(JmsUtil.getQueueNames(null));
		assertFalse(JmsUtil.JBossRunning(null));
		assertFalse(JmsUtil.deployQueue(dead, "A"));
		assertEquals(10000l, JmsUtil.getQueueStatsUpdateDelay(null));
		assertFalse(JmsUtil.enableQueueStats(null, true));
		assertFalse(JmsUtil.hasQueueStats(null));
		assertNull(JmsUtil.getQueueCounterStats(null));
		JmsUtil.closeContext(dead);
	}

	@Test
	public void statisticsOnSampleAndReset() throws Exception {
		JmsUtil.deployQueue(ic, "Counted");
		// Draining and resetting first makes the counts below start from zero, even after an
		// earlier run.
		JmsUtil.drainQueue(ic, "Counted", 100);
		assertTrue(JmsUtil.resetQueueStats(mbs));
		assertTrue(JmsUtil.enableQueueStats(mbs, true));
		JmsUtil.sendMessage(ic, "Counted", "one");
		JmsUtil.sendMessage(ic, "Counted", "two");
		long period = JmsUtil.getQueueStatsUpdateDelay(mbs);
		assertTrue(period >= 1000);
		// The counters are sampled once per update delay, so waiting one period plus half a second
		// yields a sample that counts both sends: count 2 and depth 2.
		Thread.sleep(period + 500);
		assertTrue(JmsUtil.hasQueueStats(mbs));
		MessageStatistics stat = find(JmsUtil.getQueueCounterStats(mbs), "Counted");
		assertEquals(2, stat.getCount());
		assertEquals(2, stat.getDepth());
		assertTrue(stat.getTimeLastUpdate() > System.currentTimeMillis() - period - 1000);
		assertEquals(2, ((MessageStatistics) JmsUtil.getQueueAttValues(mbs, "Counted")
				.get("MessageStatistics")).getCount());

		assertTrue(JmsUtil.resetQueueStats(mbs, "Counted"));
		assertTrue(JmsUtil.enableQueueStats(mbs, false));
		// With the counters off, two readings taken a period apart must carry the same update
		// time.
		Thread.sleep(period + 500);
		MessageStatistics stopped = find(JmsUtil.getQueueCounterStats(mbs), "Counted");
		Thread.sleep(period + 500);
		assertEquals("no samples while off", stopped.getTimeLastUpdate(),
				find(JmsUtil.getQueueCounterStats(mbs), "Counted").getTimeLastUpdate());
		JmsUtil.drainQueue(ic, "Counted", 100);
	}

	/**
	 * Matches on the name ending in "." plus the queue, so "Counted" matches a name ending in
	 * ".Counted"; null when there is none.
	 */
	private static MessageStatistics find(List<MessageStatistics> statistics, String queue) {
		for (MessageStatistics stat : statistics)
			if (stat.getName().endsWith("." + queue))
				return stat;
		return null;
	}

	@Test
	public void objectMessageBodyAsXml() throws Exception {
		JmsUtil.deployQueue(ic, "Objects");
		ExampleMsgObject sent = new ExampleMsgObject();
		sent.generateValues();
		// The connection is closed in finally, even if the send throws.
		Connection connection = JmsUtil.getQueueConnectionFactory(ic).createConnection();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer((Queue) ic.lookup("queue/Objects"));
			producer.send(session.createObjectMessage(sent));
		} finally {
			JmsUtil.closeConnection(connection);
		}
		// The object body is expected as XML naming the class and holding the sent uuid; a null
		// message gives an empty string.
		String xml = JmsUtil.getMessageContentsAsString(JmsUtil.getMessages(ic, "Objects", null, null).get(0));
		assertTrue(xml, xml.contains("<object class=\"nl.meltavex.mario.tools.ExampleMsgObject\""));
		assertTrue(xml, xml.contains(sent.getUuid()));
		assertEquals("", JmsUtil.getMessageContentsAsString(null));
		JmsUtil.drainQueue(ic, "Objects", 10);
	}

	@Test
	public void beanNamesAreSortedByDomainAndName() throws Exception {
		ArrayList<ObjectName> beans = JmsUtil.getBeanNames(mbs, "jboss.messaging.destination:*");
		// Names must come in strictly ascending order of their string form.
		assertTrue(beans.size() >= 2);
		for (int i = 1; i < beans.size(); i++)
			assertTrue(beans.get(i - 1).toString().compareTo(beans.get(i).toString()) < 0);
		String[] domains = JmsUtil.getDomainNames(mbs);
		assertTrue(java.util.Arrays.asList(domains).contains("jboss.messaging"));

		// System.out is swapped for a buffer to capture the printed lines, and restored in finally
		// so a failure cannot leave output captured.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			JmsUtil.printBeanNames(mbs, "jboss.messaging.destination:*");
			JmsUtil.printMessageList(JmsUtil.getMessages(ic, "DLQ", null, null));
			JmsUtil.printMessageList(null);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("jboss.messaging.destination:service=Queue,name=DLQ"));
	}

	@Test
	public void mainPrintsTheAttributesOfTheDLQ() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			JmsUtil.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// main prints the DLQ's attributes, each name from queueAtts followed by " (".
		for (String att : JmsUtil.queueAtts)
			assertTrue(att, printed.toString().contains(att + " ("));
	}
}
