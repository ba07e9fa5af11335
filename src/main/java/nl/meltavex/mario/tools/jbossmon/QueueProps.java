package nl.meltavex.mario.tools.jbossmon;

import java.util.ArrayList;

import org.jboss.jms.server.messagecounter.MessageStatistics;

/**
 * Contains inital props for a queue and adds new values
 * 
 */
public class QueueProps
{

  /**
   * attribute name for queue number of msgs
   */
  public final static String      NumberOfMsgs         = "MessageCount";
  /**
   * attribute name for queue number of consumers
   */
  public final static String      NumberOfConsumers    = "ConsumerCount";

  /**
   * time window for average measurement\ An average is calculated over the last
   * X stats
   */
  public static final int         avgPeriod            = 10;

  /**
   * JMX attribute names fetched for each queue.
   */
  public static final String[]    queueAtts            = { NumberOfMsgs, NumberOfConsumers };

  /**
   * All counters are -1 until the first statistics arrive.
   */
  public int                      queueDepth;                              // last queue depth
  public int                      queueDepthPeak;                          // peak queue depth
  public int                      msgConsumers;                            // last number of consumers
  public int                      msgTotal;                                // total messages
  public int                      avgPerSecLast;          // average msgs per second; last fetched period
  public int                      avgPerSecPeriod;        // average msgs per second; this period
  public int                      avgPerSecPeak;          // average msgs per second; peak value

  /**
   * last update
   */
  private long                    lastUpdate           = 0;

  /**
   * array with stat props that correspond with the period
   */
  private ArrayList<StatProp>     statProps;

  public QueueProps()
  {
    setInitValues();
  }

  public void setInitValues()
  {
    statProps = new ArrayList<StatProp>();
    queueDepth = -1;
    queueDepthPeak = -1;
    msgConsumers = -1;
    msgTotal = -1;
    avgPerSecPeriod = -1;
    avgPerSecPeak = -1;
    avgPerSecLast = -1;
  }

  /**
   * Returns null on success, otherwise an error text. A sample whose server timestamp equals the
   * last one is not processed and is reported as not updated.
   */
  public String addStats(final MessageStatistics msgStats)
  {
    String err = null;
    if (msgStats != null && msgStats.getTimeLastUpdate() != lastUpdate)
    {
      lastUpdate = msgStats.getTimeLastUpdate();
      msgTotal = msgStats.getCount();
      int queueDelta = 0;
      StatProp curStatProp = new StatProp(lastUpdate, msgStats.getCount(), msgStats.getDepth());
      // A depth delta is computed against the previous sample, so only the first sample keeps delta 0.
      if (statProps.size() > 0)
      {
        queueDelta = curStatProp.queueDepth - statProps.get(statProps.size() - 1).queueDepth;
        curStatProp.queueDelta = queueDelta;
      }
      // add prop to array
      statProps.add(curStatProp);
      // limit array length
      if (statProps.size() > avgPeriod)
        statProps.remove(0);
      // calculate average per sec
      if (statProps.size() > 1)
      {
        // Processed count minus queue growth, per second. Example: count 100 at the oldest sample,
        // 400 now, 30000 ms apart, deltas summing to 60: (400 - 100 - 60) * 1000 / 30000 = 8.
        // Time counts in milliseconds, so 2500 ms counts as 2.5 seconds.
        long delta = curStatProp.timeStamp - statProps.get(0).timeStamp;
        avgPerSecPeriod = (int) ((curStatProp.msgCount - (statProps.get(0).msgCount)
            - getQueueDeltaTotal()) * 1000L / delta);
        delta = statProps.get(statProps.size() - 1).timeStamp
            - statProps.get(statProps.size() - 2).timeStamp;
        // Same formula over only the last two samples, using the newest sample's delta.
        avgPerSecLast = (int) ((statProps.get(statProps.size() - 1).msgCount - (statProps.get(statProps
            .size() - 2).msgCount)
            - queueDelta) * 1000L / delta);
        // set peak
        if (avgPerSecPeriod > avgPerSecPeak && statProps.size() > (avgPeriod - 1))
          avgPerSecPeak = avgPerSecPeriod;
      }
    }
    else
      if (msgStats == null)
        err = "Got no stats to process.";
      else
        err = "Queue stats have not been updated by server (" + msgStats.getName() + ").";
    return err;
  }

  /**
   * sum of the queueDelta's after the oldest sample, whose own delta lies before the period
   */
  private int getQueueDeltaTotal()
  {
    int qDeltaTotal = 0;
    {
      for (int i = 1; i < statProps.size(); i++)
      {
        qDeltaTotal += statProps.get(i).queueDelta;
      }
    }
    return qDeltaTotal;
  }

  /**
   * clear all stats
   */
  public void clearStats()
  {
    // queueDepth, msgConsumers, msgTotal and lastUpdate are kept, so an unchanged server timestamp
    // is still skipped after clearing.
    statProps.clear();
    queueDepthPeak = -1;
    avgPerSecLast = -1;
    avgPerSecPeriod = -1;
    avgPerSecPeak = -1;
  }

  /**
   * row with stat props to use in avgs
   */
  class StatProp
  {
    // time stamp for stats
    public long timeStamp;
    // number or total prcessed msgs
    public int  msgCount;
    // queue depth
    public int  queueDepth;
    // amount of msgs added to queue
    public int  queueDelta;

    public StatProp(long timeStamp, int msgCount, int queueDepth)
    {
      queueDelta = 0;
      this.timeStamp = timeStamp;
      this.msgCount = msgCount;
      this.queueDepth = queueDepth;
    }
  }
}
