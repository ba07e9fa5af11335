/*
 * Runs MessageTest.main twice and reads its log through an added appender. Each run must report
 * messages 1 and 2 received, so each line appears twice, and queue A must end empty.
 */
package nl.meltavex.mario.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class MessageTestTest {

	@Test
	public void roundTripReceivesTheFirstTwoMessagesAndDrainsTheRest() throws Exception {
		StandInServer.start();
		StringWriter logged = new StringWriter();
		Logger.getLogger(MessageTest.class).addAppender(new WriterAppender(new SimpleLayout(), logged));
		MessageTest.main(new String[0]);
		MessageTest.main(new String[0]);
		String log = logged.toString();
		// Splitting on a phrase gives one more piece than there are matches, hence the minus one.
		assertEquals(log, 2, log.split("Message 1 received OK").length - 1);
		assertEquals(log, 2, log.split("Message 2 received OK").length - 1);
		assertTrue(log, log.contains("Done."));
		InitialContext ic = JmsUtil.getContext();
		assertEquals(0, JmsUtil.getQueueSize(JmsUtil.getMBeanServer(ic), "A"));
		JmsUtil.closeContext(ic);
	}
}
