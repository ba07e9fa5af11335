/*
 * Shows message counts and statistics for each queue of one JBoss server, read over JMX through
 * JmsUtil, and recovers from lost connections. getQueueNames publishes the sorted name list after
 * making a QueueProps entry for every name. updateData walks a snapshot of that list, reading
 * depth and consumers on every run and message statistics only when asked, then schedules its own
 * next run. While disconnected, only the per-second chain counts down and calls reConnect, which
 * restarts the statistics chain on success. disConnect either arms the countdown again or, lacking
 * connection parameters, stops monitoring and closes the window.
 */
package nl.meltavex.mario.tools.jbossmon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServerConnection;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import net.java.dev.fwutil.Log;

import nl.meltavex.mario.tools.JmsUtil;
import nl.meltavex.mario.tools.MarioContext;

import org.jboss.jms.server.messagecounter.MessageStatistics;

/**
 * Table model with one row per queue name, sorted by name, and columns read from qInfo. A Timer
 * refreshes the rows through two self-rescheduling chains: queue info every second and statistics
 * every serverStatUpdateDelay milliseconds. The rows change and are announced on the Swing thread,
 * which paints them.
 */
public class ServerQueueMon extends AbstractTableModel {
	
	/**
	 * getQueueNames replaces the whole list on the Swing thread instead of editing it, so a reader
	 * holding the old reference keeps a stable list.
	 */
	public volatile List<String> qNames;
	/**
	 * Entries are made before a name is listed and are not removed when a refresh drops that name.
	 */
	public Map<String,QueueProps> qInfo = new ConcurrentHashMap<String,QueueProps>();
	public static int ReconnectDelaySeconds = 20; // Once a connection error occurs, retry every so many seconds
	/**
	 * Milliseconds between statistics runs; stays 10000 until the server reports its own delay.
	 */
	private long serverStatUpdateDelay = 10000;
	
	private static final long serialVersionUID = 3926822294444254175L;
	/**
	 * A single Timer thread runs both chains, so two runs never overlap.
	 */
	private final Timer secondsTimer;
	private MarioContext mc;
	private MBeanServerConnection mserver;
	/**
	 * While false, the statistics chain stops and the per-second chain counts down to a reconnect.
	 */
	private boolean connectionOK;
	private int reconnectDelay; // count down to actual reconnect
	private final JbServerMon serverWindow;
	/**
	 * Each chain checks this at its next run and then does not reschedule.
	 */
	private boolean stopMonitor;
	private boolean disableMsgStatsOnExit = false;
	
	
	public ServerQueueMon( MarioContext mc, JbServerMon serverWindow ) {
		
		this.mc = mc;
		this.serverWindow = serverWindow;
		stopMonitor = false;
		mserver = JmsUtil.getMBeanServer(mc.ic);
		// A null server connection makes the first per-second run start the reconnect countdown.
		connectionOK = mserver != null;
		reconnectDelay = ReconnectDelaySeconds;
		
		// Fills qNames before anything reads the row count or the list.
		getQueueNames();
		
		// Must exist before updateData, which schedules each chain's next run on it.
		secondsTimer = new Timer();
		updateData(true);
		updateData(false);
	}
	
	@Override
	public int getColumnCount() {
		// Must match the cases in getColumnName, getValueAt and getColumnClass.
		return 8;
	}
	
	@Override
	public int getRowCount() {
		return qNames.size();
	}

	@Override
	public String getColumnName(int col) {
		String s;
		
		switch (col) {
		case 0:
			s = "Queue name";
			break;
		case 1:
			s = "On queue messages";
			break;
		case 2:
			s = "Peak messages on queue";
			break;
		case 3:
			s = "Consumers";
			break;
		case 4:
			s = "Average per second";
			break;
		case 5:
			s = "Total messages";
			break;
		case 6:
			s = "Average per second over 10 periods";
			break;
		case 7:
			s = "Peak average per second";
			break;
		default:
			s = "Unknown";
		}

		return s;
	}
	
	@Override
	public Object getValueAt(int row, int col) {
		Object obj;
		
		if (col == 0) {
			obj = qNames.get(row);
		} else {
			String qName = qNames.get(row);
			// getQueueNames creates this entry before the name appears in qNames.
			QueueProps qProps = qInfo.get(qName);
			
			switch (col) {
			case 1:
				obj = qProps.queueDepth;
				break;
			case 2:
				obj = qProps.queueDepthPeak;
				break;
			case 3:
				obj = qProps.msgConsumers;
				break;
			case 4:
				obj = qProps.avgPerSecLast;
				break;
			case 5:
				obj = qProps.msgTotal;
				break;
			case 6:
				obj = qProps.avgPerSecPeriod;
				break;
			case 7:
				obj = qProps.avgPerSecPeak;
				break;
			default:
				obj = "Unknown";
			}
		}
		return obj;
	}
	
	@Override
	public Class<?> getColumnClass(int col) {
		Class<?> c;

		switch (col) {
		case 0:
			c = String.class;
			break;
		// Integer columns let the row sorter compare values as numbers instead of text.
		case 1:
			c = Integer.class;
			break;
		case 2:
			c = Integer.class;
			break;
		case 3:
			c = Integer.class;
			break;
		case 4:
			c = Integer.class;
			break;
		case 5:
			c = Integer.class;
			break;
		case 6:
			c = Integer.class;
			break;
		case 7:
			c = Integer.class;
			break;
		default:
			c = super.getColumnClass(col);
		}

		return c;
	}
	
	/**
	 * Determine queue names
	 * 
	 */
	public void getQueueNames() {
		// A null result is treated as an empty list, so the list is still sorted and published.
		List<String> names = JmsUtil.getQueueNames(mc.ic);
		
		if (names == null) {
			names = new ArrayList<String>();
			serverWindow.setStatus("Retrieved no queues from server."); 
		}
			
		Collections.sort(names);
		// The delay is only asked for when queues were listed; otherwise the previous value stays.
		if (names.size() > 0) {
			serverStatUpdateDelay = JmsUtil.getQueueStatsUpdateDelay(mserver);
			serverWindow.setStatus( "Retrieved " + names.size() + " queues from server." 
						+ " Update delay set to " + serverStatUpdateDelay + " milliseconds."); 
		}
		// A newly listed name shows its initial values until the next tick fills them in.
		for (String qName : names) {
			qInfo.computeIfAbsent(qName, name -> new QueueProps());
		}
		// Published only after qInfo holds an entry for every name, so no row reads a missing
		// entry.
		final List<String> listed = names;
		onSwingThread(() -> {
			qNames = listed;
			fireTableDataChanged();
		});
		
	}
	
	/**
	 * Runs a change of the rows on the Swing thread and waits for it, so the table never paints
	 * a list that changes under it.
	 * 
	 * @param change	sets the rows and tells the table
	 */
	private void onSwingThread(Runnable change) {
		// invokeAndWait throws when called from the event thread itself, so the change runs
		// directly there.
		if (SwingUtilities.isEventDispatchThread()) {
			change.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(change);
			} catch (Exception ex) {
				Log.logError(ex);
			}
		}
	}
	
	/**
	 * Find the statistics entry whose name ends with "." followed by the queue name.
	 */
	public MessageStatistics getQueueStat(List<MessageStatistics> statistics, String queue) {
		if (statistics == null) {
			return null;
		}

		boolean found = false;
		int ctr = 0;
		int statId = -1;
		
		// Stops at the first match, so the earliest matching entry wins.
		while ((ctr < statistics.size()) && !found) {
			MessageStatistics stat = statistics.get(ctr);
			String statName = stat.getName();
			
			// The dot is required: for queue Orders, queue.Orders matches but queue.MyOrders does
			// not.
			if (statName.endsWith("." + queue)) {
				found = true;
				statId = ctr;
			} else {
				ctr++;
			}
		}

		if (statId == -1) {
			Log.logError("Could not find statistics for queue " + queue);
			return null;
		} else {
			return statistics.get(statId);
		}
	}
	
	public void stopMonitor() {
		// Only a flag; each chain ends when its next run sees it.
		stopMonitor = true;
		serverWindow.setStatus("Monitoring stopped");
	}
	public void startMonitor() {
		stopMonitor = false;
		serverWindow.setStatus("Monitoring started");
		// Starts fresh chains, because chains ended by stopMonitor do not resume by themselves.
		updateData(true);
		updateData(false);
	}
	
	public void refreshQueues() {
		getQueueNames();
	}
	public void clearQueue(String name) {
		if (JmsUtil.emptyQueue(mserver, name)) {
			serverWindow.setStatus("All messages removed from queue " + name);
		} else {
			serverWindow.setStatus("Could not remove messages from queue " + name + " got an error.");
		}
	}
	
	
	public void updateData(boolean statsToo) {
		int ctr;
		
		// Returning without scheduling ends this chain.
		if (stopMonitor) {
			return;
		}
		
		if (!connectionOK) {
			if (!statsToo) {
				// With ReconnectDelaySeconds at 20, ticks show 19 down to 1 and the twentieth tick
				// calls reConnect.
				if (reconnectDelay > 1) {
					reconnectDelay--;
					serverWindow.setStatus("Retrying connection in " + reconnectDelay + " seconds");
				} else {
					reConnect();
					if (connectionOK) {
						// The statistics chain ended while disconnected; this queue info chain goes on below.
						secondsTimer.schedule( new qStatsUpdateTask(), 1000);
					}
				}
			}
		}
		
		// Still down: the statistics chain returns here without rescheduling, while the per-second
		// chain keeps ticking.
		if (!connectionOK) {
			if (!statsToo) {
				secondsTimer.schedule( new qInfoUpdateTask(),1000 );
			}
			return;
		}
		
		String mismatchMsg = null; // statistics data mismatch, postpone warning until all rows are processed
		List<MessageStatistics> allQStats = null; 
		
		if (statsToo) {
			// One fetch covers all queues; when it fails, this run updates depth and consumers
			// only.
			allQStats = JmsUtil.getQueueCounterStats(mserver);
			if (allQStats == null) {
				Log.logError(serverWindow.getServerURL() + " - Unable to retrieve queue statistics.");
			}
		}
		
		HashMap<String,Object> critVal = null;
		ctr = 0;
		// A refresh during the loop replaces qNames but not this reference, so indexes stay valid.
		List<String> names = qNames;
		
		// A failed attribute read ends the loop early; later rows keep their old values.
		while (connectionOK && (ctr < names.size())) {
			String qName = names.get(ctr);
			QueueProps qProps = qInfo.get(qName);
			if (qProps == null) {
				qProps = new QueueProps();
				qInfo.put(qName,qProps);
			}
			critVal = JmsUtil.getQueueAttValues( mserver, qName, QueueProps.queueAtts);
			if (critVal == null) {
				Log.logError("Failed to get queue attribute values for queue " + qName);
				connectionOK = false;
			}
			
			if (critVal != null) {
				qProps.queueDepth = (Integer) critVal.get(QueueProps.NumberOfMsgs);
				// Keeps the largest depth read, e.g. depths 5, 12 and 3 leave a peak of 12.
				if (qProps.queueDepthPeak < qProps.queueDepth) {
					qProps.queueDepthPeak = qProps.queueDepth;
				}
				qProps.msgConsumers = (Integer) critVal.get(QueueProps.NumberOfConsumers);
			}

			if (statsToo && (allQStats != null)) {
				MessageStatistics qStat = getQueueStat(allQStats, qName);
				if ( qStat != null) {
					// Only the first mismatch message of a run is kept, to be logged after the
					// loop.
					String msg = qProps.addStats( qStat);
					if ((mismatchMsg == null) && (msg != null)) {
						mismatchMsg = msg;
					}
				}
			}
			ctr++;
		}
		
		if (mismatchMsg != null) {
			Log.logWarning(mismatchMsg);
		}
		
		// The row count is read on the Swing thread, from the list being painted.
		onSwingThread(() -> fireTableRowsUpdated(0, getRowCount() - 1));
		
		if (!connectionOK) {
			serverWindow.setStatus("Communication error, refreshing queue names." ); 
			getQueueNames();
			// A non-empty list is taken as a working connection; an empty one leads to disConnect.
			if (qNames.size() > 0) {
				connectionOK = true;
			} else {
				disConnect();
			}
		}
		
		// Determine next event
		if (statsToo) {
			// After a disconnect this still schedules a statistics run, which then ends the chain
			// because connectionOK is false.
			secondsTimer.schedule(new qStatsUpdateTask(), serverStatUpdateDelay );
		} else {
			secondsTimer.schedule(new qInfoUpdateTask(), 1000 );
		}
	}
	
	/**
	 * Something went wrong, take needed actions
	 * 
	 */
	private void disConnect() {
		serverWindow.setStatus("Connection lost, taking time-out."); 
		// Reconnecting relies on mc.icEnv, so without it monitoring stops and the window is
		// disposed.
		mc.close();
		if (mc.icEnv == null) {
			Log.logError("Cannot reconnect, server parameters are unknown.");
			stopMonitor();
			serverWindow.dispose();
		} else {
			// Arms a fresh countdown for the per-second chain.
			reconnectDelay = ReconnectDelaySeconds;
		}
	}
	
	public void reConnect() {
		boolean tripped = false;
		serverWindow.setStatus("Retrying connection ...");
		try {
			mc.reconnect();
			if (mc.ic == null) {
				// Turns a null context into an exception so it takes the same failure path as a
				// thrown error.
				throw new Exception("Failed to reconnect to JBoss server.");
			}
			mserver = JmsUtil.getMBeanServer(mc.ic); // need to reconnect
			serverStatUpdateDelay = JmsUtil.getQueueStatsUpdateDelay(mserver);
			getQueueNames();
			// An empty queue list counts as a failed reconnect.
			if (qNames.size() == 0) {
				tripped = true;
			} else {
				JmsUtil.enableQueueStats(mserver, true);
			}
		} catch (Exception ex) {
			Log.logError(ex);
			tripped = true;
		}
		connectionOK = !tripped;
		if (connectionOK) {
			serverWindow.setStatus("Connection OK");
		} else {
			disConnect();
		}
	}
	
	/**
	 * A new task is scheduled for every run because a TimerTask cannot be scheduled twice.
	 */
	class qInfoUpdateTask extends TimerTask {
		@Override
		public void run() {
			updateData(false);
		}
		
	}
	class qStatsUpdateTask extends TimerTask {
		@Override
		public void run() {
			updateData(true);
		}
		
	}
	
	public MarioContext getMC() { return mc; }
	
	/**
	 * Clears local statistics only for names still listed.
	 */
	public void resetStats() {
		int ctr = 0;
		while (ctr < qNames.size()) {
			QueueProps qProps = qInfo.get(qNames.get(ctr));
			if (qProps != null) {
				qProps.clearStats();
			}
			ctr++;
		}
	}
	
	public void resetCounters() {
		// Local values are cleared only when the server reset succeeded.
		if (JmsUtil.resetQueueStats(mserver)) {
			resetStats();
			serverWindow.setStatus("Counters reset on JBoss server.");
		} else {
			serverWindow.setStatus("Failed to reset counters on JBoss server." +
					" See log for more info.");
		}
	}
	
	public void disableMsgStats( boolean doit) {
		disableMsgStatsOnExit = doit;
	}
	
	public void dispose() {
		// Cancelling first keeps new runs from starting; a run already in progress finishes.
		secondsTimer.cancel();
		stopMonitor();
		qNames.clear();
		qInfo.clear();
		if (disableMsgStatsOnExit) {
			// Uses mserver, so it must come before mc.close.
			if (JmsUtil.enableQueueStats(mserver, false)) {
				Log.log("Message statistics disabled on server.");
			} else {
				Log.log("Failed to disable message statistics on server.");
			}
		}
		mc.close();
	}
}
