/*
 * Swing integration tests for the JbServerMon main window, run against StandInServer. The window's
 * ServerQueueTable shows one row per queue, taken from the ServerQueueMon model, and the tests
 * cover its refresh and sorting, the lookup of statistics by queue name, the reconnect countdown,
 * and the Server, View and Queue menus. Setup deploys M1 and M2, enables server queue statistics
 * and opens a window. The static helpers open, clickMenu and select are shared with
 * QueueWindowsTest.
 */
package nl.meltavex.mario.tools.jbossmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanServerConnection;
import javax.naming.InitialContext;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import net.java.dev.fwutil.LogUI;
import net.java.dev.fwutil.Settings;

import nl.meltavex.mario.tools.ConfUtil;
import nl.meltavex.mario.tools.JmsUtil;
import nl.meltavex.mario.tools.MarioContext;
import nl.meltavex.mario.tools.StandInServer;

import org.jboss.jms.server.messagecounter.MessageStatistics;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerMonitorTest {

	private InitialContext ic;
	private MBeanServerConnection mbs;
	private JbServerMon window;

	@Before
	public void openWindow() throws Exception {
		StandInServer.start();
		ic = JmsUtil.getContext();
		mbs = JmsUtil.getMBeanServer(ic);
		JmsUtil.deployQueue(ic, "M1");
		JmsUtil.deployQueue(ic, "M2");
		JmsUtil.enableQueueStats(mbs, true);
		// A short reconnect delay keeps the countdown test brief. This is a static field, so it
		// holds for every window opened afterwards.
		ServerQueueMon.ReconnectDelaySeconds = 2;
		window = open();
	}

	/** Connects the way the connect window does */
	static JbServerMon open() throws Exception {
		MarioContext mc = new MarioContext();
		mc.connect(null, false, ConfUtil.loadJNDI());
		// The window is created on the Swing thread from a context that is already connected.
		return Gui.onEdt(() -> new JbServerMon(null, mc, "jnp://localhost:1099", "localhost:1099"));
	}

	@After
	public void closeWindow() throws Exception {
		Gui.onEdt(() -> {
			window.dispose();
			return null;
		});
		JmsUtil.closeContext(ic);
	}

	static void clickMenu(JbServerMon window, String text) {
		// Each top-level menu's first sub-element is its popup. Items are matched on their exact
		// text, and doClick(0) clicks without a visible press.
		for (MenuElement menu : window.getJMenuBar().getSubElements())
			for (MenuElement item : menu.getSubElements()[0].getSubElements())
				if (text.equals(((JMenuItem) item).getText())) {
					((JMenuItem) item).doClick(0);
					return;
				}
		throw new AssertionError("No menu item " + text);
	}

	/** A cell of the queue's row, null while the queue is not listed */
	private Object cell(String queue, int column) {
		// Reads the model directly by the queue's index in qNames, which is independent of any
		// sorting of the view.
		ServerQueueMon monitor = window.getMonTable().getMonitor();
		int row = monitor.qNames.indexOf(queue);
		return row < 0 ? null : monitor.getValueAt(row, column);
	}

	private String status() throws Exception {
		// The status label is the JLabel placed directly in the content pane.
		return Gui.onEdt(() -> Gui.find(window, JLabel.class, l -> l.getParent() == window.getContentPane())
				.getText());
	}

	static void select(JbServerMon window, String queue) throws Exception {
		Gui.onEdt(() -> {
			ServerQueueTable table = window.getMonTable();
			// The view may be sorted, so the model index is converted to a view row before it is
			// selected.
			int row = table.convertRowIndexToView(table.getMonitor().qNames.indexOf(queue));
			table.setRowSelectionInterval(row, row);
			return null;
		});
	}

	@Test
	public void rowsRefreshEverySecondAndStatisticsEverySamplePeriod() throws Exception {
		// M1 starts empty so its depth can reach exactly 3. Column 1 is the depth and column 5 the
		// total.
		JmsUtil.drainQueue(ic, "M1", 100);
		assertTrue(status().startsWith("Retrieved"));
		for (int i = 0; i < 3; i++)
			JmsUtil.sendMessage(ic, "M1", "m" + i);
		Gui.waitFor("depth", () -> Integer.valueOf(3).equals(cell("M1", 1)));
		assertEquals(3, cell("M1", 2));
		assertEquals(0, cell("M1", 3));
		Gui.waitFor("total", () -> ((Integer) cell("M1", 5)) >= 3);
		// The average column reads -1 until enough statistics samples are in, so the test waits
		// for a real value.
		Gui.waitFor("average", () -> ((Integer) cell("M1", 4)) >= 0);

		ServerQueueTable table = window.getMonTable();
		List<String> names = window.getMonTable().getMonitor().qNames;
		// Rows are first sorted ascending by name using the locale's Collator, and one toggle
		// reverses the order.
		assertEquals(Collections.min(names, Collator.getInstance()), Gui.onEdt(() -> table.getValueAt(0, 0)));
		Gui.onEdt(() -> {
			table.getRowSorter().toggleSortOrder(0);
			return null;
		});
		assertEquals(Collections.max(names, Collator.getInstance()), Gui.onEdt(() -> table.getValueAt(0, 0)));
		JmsUtil.drainQueue(ic, "M1", 100);
	}

	@Test
	public void statisticsAreFoundByQueueName() {
		ServerQueueMon monitor = window.getMonTable().getMonitor();
		List<MessageStatistics> stats = Arrays.asList(new MessageStatistics("Queue.XM1", 1, 0, 0),
				new MessageStatistics("Queue.M1", 2, 0, 0), new MessageStatistics("Other.M1", 3, 0, 0));
		// Only a name of "Queue." plus the exact queue name matches, so "Queue.XM1" and "Other.M1"
		// are skipped.
		assertEquals(2, monitor.getQueueStat(stats, "M1").getCount());
		assertNull(monitor.getQueueStat(stats, "M3"));
		assertNull(monitor.getQueueStat(null, "M1"));
	}

	@Test
	public void aNewlyListedQueueShowsItsRowBeforeTheNextTick() throws Exception {
		JmsUtil.deployQueue(ic, "Listed");
		ServerQueueMon monitor = window.getMonTable().getMonitor();
		List<Boolean> onSwingThread = new CopyOnWriteArrayList<>();
		monitor.addTableModelListener(e -> onSwingThread.add(SwingUtilities.isEventDispatchThread()));
		// off the Swing thread, as the timer lists the queues
		monitor.getQueueNames();
		Object depth = Gui.onEdt(() -> monitor.getValueAt(monitor.qNames.indexOf("Listed"), 1));
		// A new row shows -1 until its first tick and 0 once the empty queue has been read.
		assertTrue(depth + " before or after the first tick", depth.equals(-1) || depth.equals(0));
		Gui.waitFor("a tick", () -> onSwingThread.size() > 1);
		assertFalse("the table hears of changes on the Swing thread", onSwingThread.contains(false));
		JmsUtil.destroyQueue(ic, "Listed");
	}

	@Test
	public void countsDownAndReconnectsWhenTheServerIsBack() throws Exception {
		ServerQueueMon monitor = window.getMonTable().getMonitor();
		Gui.onEdt(() -> {
			monitor.stopMonitor();
			return null;
		});
		// The monitor is stopped and started again before the server goes down.
		Thread.sleep(2500);
		Gui.onEdt(() -> {
			monitor.startMonitor();
			return null;
		});
		StandInServer.stop();
		Gui.waitFor("count down", () -> {
			try {
				// Exceptions while reading the status count as not yet counting down.
				return status().startsWith("Retrying connection in");
			} catch (Exception e) {
				return false;
			}
		});
		StandInServer.start();
		// The send is retried until the restarted server accepts it. A depth and total of 1 on DLQ
		// then show that the monitor reconnected.
		Gui.waitFor("message sent", () -> JmsUtil.sendMessage(ic, "DLQ", "back"));
		Gui.waitFor("depth after reconnect", () -> Integer.valueOf(1).equals(cell("DLQ", 1)));
		Gui.waitFor("statistics after reconnect", () -> Integer.valueOf(1).equals(cell("DLQ", 5)));
		JmsUtil.drainQueue(ic, "DLQ", 10);
	}

	@Test
	public void serverMenuResetsCountersAndDisablesStatisticsOnClose() throws Exception {
		JmsUtil.sendMessage(ic, "M2", "counted");
		Gui.waitFor("total", () -> ((Integer) cell("M2", 5)) >= 1);
		Gui.onEdt(() -> {
			clickMenu(window, "Reset counters");
			return null;
		});
		assertEquals("Counters reset on JBoss server.", status());
		// Reset counters clears the average at once, while the total drops to 0 only on a later
		// refresh.
		assertEquals(-1, cell("M2", 4));
		Gui.waitFor("total reset", () -> Integer.valueOf(0).equals(cell("M2", 5)));

		Gui.onEdt(() -> {
			clickMenu(window, "Disable server message statistics on close");
			clickMenu(window, "Close connection");
			return null;
		});
		assertFalse(window.isDisplayable());
		// Two waits, each longer than the server's statistics update delay, with an unchanged
		// update time show that closing the window turned the statistics off.
		long period = JmsUtil.getQueueStatsUpdateDelay(mbs);
		Thread.sleep(period + 500);
		long last = JmsUtil.getQueueCounterStats(mbs).get(0).getTimeLastUpdate();
		Thread.sleep(period + 500);
		assertEquals(last, JmsUtil.getQueueCounterStats(mbs).get(0).getTimeLastUpdate());
		JmsUtil.drainQueue(ic, "M2", 10);
	}

	@Test
	public void viewMenuRefreshesResetsShowsTheLogAndSetsTheFont() throws Exception {
		JmsUtil.deployQueue(ic, "Later");
		// The queue was deployed after the window listed its queues, so it has no row until
		// "Refresh queue list".
		assertNull(cell("Later", 1));
		Gui.onEdt(() -> {
			clickMenu(window, "Refresh queue list");
			clickMenu(window, "Reset averages");
			clickMenu(window, "Show log");
			return null;
		});
		Gui.waitFor("new row", () -> cell("Later", 1) != null);
		// Reset averages sets column 6 of M1 back to -1.
		assertEquals(-1, cell("M1", 6));
		assertTrue(LogUI.getInstance().isShowing());
		Gui.onEdt(() -> {
			LogUI.makeInvisible();
			return null;
		});

		// The font dialog is modal and would block the caller, so it is opened later on the Swing
		// thread and answered from the test thread.
		javax.swing.SwingUtilities.invokeLater(() -> clickMenu(window, "Select display font and font size"));
		Gui.answer("Select display font and font size", JOptionPane.OK_OPTION);
		Gui.waitFor("font size stored", () -> Settings.get("DefaultFontSize") != null);
		JmsUtil.destroyQueue(ic, "Later");
	}

	@Test
	public void queueMenuDeploysClearsAndDestroysTheSelectedQueue() throws Exception {
		javax.swing.SwingUtilities.invokeLater(() -> clickMenu(window, "Clear ALL messages on queue"));
		assertEquals("You have to select a queue first.", Gui.answer("No queue selected", JOptionPane.OK_OPTION));

		int queues = JmsUtil.getQueueNames(ic).size();
		javax.swing.SwingUtilities.invokeLater(() -> clickMenu(window, "Deploy queue"));
		// An empty queue name deploys nothing, which the queue count checks further on.
		Gui.answer("Queue name", "");
		javax.swing.SwingUtilities.invokeLater(() -> clickMenu(window, "Deploy queue"));
		Gui.answer("Queue name", "Deployed");
		Gui.waitFor("deployed row", () -> cell("Deployed", 1) != null);
		assertTrue(JmsUtil.queueExists(ic, "Deployed"));
		assertEquals("only the named queue is deployed", queues + 1, JmsUtil.getQueueNames(ic).size());

		JmsUtil.sendMessage(ic, "Deployed", "to clear");
		select(window, "Deployed");
		javax.swing.SwingUtilities.invokeLater(() -> clickMenu(window, "Clear ALL messages on queue"));
		// Answering yes clears the selected queue, which is then polled until it is empty.
		Gui.answer("Delete messages on queue", JOptionPane.YES_OPTION);
		Gui.waitFor("cleared", () -> JmsUtil.getQueueSize(mbs, "Deployed") == 0);

		select(window, "Deployed");
		javax.swing.SwingUtilities.invokeLater(() -> clickMenu(window, "Destroy queue"));
		Gui.answer("Remove queue", JOptionPane.YES_OPTION);
		// Destroying the queue asks for confirmation, then reports success in a second dialog, and
		// the row disappears on a later refresh.
		assertEquals("Queue has been destroyed", Gui.answer("Queue destroyed", JOptionPane.OK_OPTION));
		Gui.waitFor("row gone", () -> cell("Deployed", 1) == null);
		assertFalse(JmsUtil.queueExists(ic, "Deployed"));
	}
}
