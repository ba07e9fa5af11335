/*
 * Runs a manual smoke test against a JMS server and reports to the log. It loads logging, opens a
 * naming context and an MBean connection, and lists domains and queues. It then deploys queue "A",
 * drains it, sends ten text messages and checks that the first two received are "Hello 0" and
 * "Hello 1". Any exception is logged, and the context is closed in finally either way.
 */
package nl.meltavex.mario.tools;

import javax.jms.TextMessage;
import javax.management.MBeanServerConnection;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;

public class MessageTest {

	/**
	 * Set in main before doTest runs, since doTest logs through it.
	 */
	private static Logger log = null;

	public static void main(String[] args) {
		ConfUtil.loadLog4j();
		log = Logger.getLogger(MessageTest.class);

		doTest();
	}

	private static void doTest() {
		InitialContext ic = JmsUtil.getContext();
		MBeanServerConnection mbs = JmsUtil.getMBeanServer(ic);

		try {

			JmsUtil.enableQueueStats(mbs, true);

			log.info("Listing domains:");
			String[] domains = JmsUtil.getDomainNames(mbs);
			// Joins the names with commas; for example {"a", "b", "c"} becomes "a, b, c".
			String domainList = domains[0];
			for (int i = 1; i < domains.length; i++) {
				domainList += ", " + domains[i];
			}
			log.info(domainList);

			log.info("Listing queue names:");
			log.info(JmsUtil.getQueueNames(ic));

			JmsUtil.deployQueue(ic, "A");
			JmsUtil.drainQueue(ic, "A", 1000);

			for (int i = 0; i < 10; i++)
				JmsUtil.sendMessage(ic, "A", "Hello " + i);

			log.info("Listing attributes of queue A:");
			log.info(JmsUtil.getQueueAttValues(mbs, "A"));

			log.info("Expecting 10 messages on queue A:");
			JmsUtil.printMessageList(JmsUtil.getMessages(ic, "A", null, null));

			// Receives the messages one at a time, so the checks below also test that they arrive
			// in the order they were sent.
			TextMessage msg1 = (TextMessage) JmsUtil.receiveMessage(ic, "A");

			// The null check keeps a missing message in the error branch instead of throwing on
			// getText.
			if (msg1 != null && msg1.getText().equals("Hello 0")) {
				log.info("Message 1 received OK");
			} else {
				log.error("Did not receive the expected message \"Hello 0\": "
						+ (msg1 == null ? null : msg1.getText()));
			}

			TextMessage msg2 = (TextMessage) JmsUtil.receiveMessage(ic, "A");

			if (msg2 != null && msg2.getText().equals("Hello 1")) {
				log.info("Message 2 received OK");
			} else {
				log.error("Did not receive the expected message \"Hello 1\": "
						+ (msg2 == null ? null : msg2.getText()));
			}

			// The count 8 matches what should remain after two of the ten messages were received.
			JmsUtil.drainQueue(ic, "A", 8);

		} catch (Exception e) {
			log.info("Error during test:", e);
		} finally {
			JmsUtil.closeContext(ic);
		}
		log.info("Done.");
	}
}
