/*
 * Unit tests for QueueProps. It is fed MessageStatistics samples one at a time through addStats
 * and keeps a message total, per-second averages and peaks. addStats returns null for an accepted
 * sample and a message text otherwise. Rates count processed messages, so any growth of the queue
 * depth is subtracted from the added count. A value of -1 means the value is not known yet.
 */
package nl.meltavex.mario.tools.jbossmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.jboss.jms.server.messagecounter.MessageStatistics;
import org.junit.Test;

public class QueuePropsTest {

	/**
	 * Builds a sample for queue "Queue.Q" from a message count, a queue depth and an update time
	 * in milliseconds.
	 */
	private static MessageStatistics sample(int count, int depth, long time) {
		return new MessageStatistics("Queue.Q", count, depth, time);
	}

	@Test
	public void averagesNeedTwoSamplesAndSubtractQueueGrowth() {
		QueueProps props = new QueueProps();
		assertNull(props.addStats(sample(0, 0, 10000)));
		assertEquals(0, props.msgTotal);
		assertEquals(-1, props.avgPerSecLast);
		assertEquals(-1, props.avgPerSecPeriod);

		// 10 messages in 12000 - 10000 = 2000 ms with the depth unchanged gives 5 a second, for
		// both the last interval and the period.
		assertNull(props.addStats(sample(10, 0, 12000)));
		assertEquals(10, props.msgTotal);
		assertEquals(5, props.avgPerSecLast);
		assertEquals(5, props.avgPerSecPeriod);

		// 20 more added, 10 of them stayed on the queue: 10 processed in 2 seconds
		assertNull(props.addStats(sample(30, 10, 14000)));
		assertEquals(5, props.avgPerSecLast);
		assertEquals(5, props.avgPerSecPeriod);
		assertEquals("no peak before a whole period", -1, props.avgPerSecPeak);

		// half a second later, 10 processed: 20 a second
		assertNull(props.addStats(sample(40, 10, 14500)));
		assertEquals(20, props.avgPerSecLast);
	}

	@Test
	public void growthBeforeTheOldestSampleIsNotSubtracted() {
		QueueProps props = new QueueProps();
		props.addStats(sample(0, 0, 10000));
		// The first step adds 30 messages and grows the depth from 0 to 10. Each later step adds
		// 20 messages in 2 seconds at a steady depth of 10.
		for (int i = 1; i <= QueueProps.avgPeriod; i++)
			props.addStats(sample(10 + i * 20, 10, 10000 + i * 2000));
		// the first sample, before the queue grew by 10, has left the period: 180 in 18 seconds
		assertEquals(10, props.avgPerSecPeriod);
	}

	@Test
	public void peakAfterAWholePeriodAndAveragesOverTheLastTenSamples() {
		QueueProps props = new QueueProps();
		// 20 messages every 2 seconds is 10 a second, and after a whole period of samples the peak
		// takes that rate.
		for (int i = 0; i < QueueProps.avgPeriod; i++)
			props.addStats(sample(i * 20, 0, 10000 + i * 2000));
		assertEquals(10, props.avgPerSecPeriod);
		assertEquals(10, props.avgPerSecPeak);
		// slower from now on; the average covers the last ten samples only
		int count = 180;
		// Each sample adds 4 messages in 2 seconds, which is 2 a second. After nine samples the
		// last ten run from count 180 at 28000 ms to count 216 at 46000 ms, which is 36 in 18
		// seconds. The peak keeps 10.
		for (int i = 0; i < QueueProps.avgPeriod - 1; i++)
			props.addStats(sample(count += 4, 0, 30000 + i * 2000));
		assertEquals(2, props.avgPerSecLast);
		assertEquals(2, props.avgPerSecPeriod);
		assertEquals(10, props.avgPerSecPeak);
	}

	@Test
	public void unchangedOrMissingSamplesAreReportedAndClearKeepsTheTotals() {
		QueueProps props = new QueueProps();
		props.addStats(sample(4, 2, 10000));
		props.addStats(sample(8, 2, 12000));
		assertEquals("Queue stats have not been updated by server (Queue.Q).",
				props.addStats(sample(99, 2, 12000)));
		assertEquals(8, props.msgTotal);
		assertEquals("Got no stats to process.", props.addStats(null));

		props.clearStats();
		assertEquals(-1, props.avgPerSecLast);
		assertEquals(-1, props.avgPerSecPeriod);
		assertEquals(-1, props.queueDepthPeak);
		assertEquals(8, props.msgTotal);
		// After clearStats the previous update time is still known, so a sample with the same time
		// is still reported as not updated.
		assertEquals("Queue stats have not been updated by server (Queue.Q).",
				props.addStats(sample(8, 2, 12000)));
	}
}
