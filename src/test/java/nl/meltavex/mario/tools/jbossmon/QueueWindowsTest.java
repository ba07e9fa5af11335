/*
 * Swing integration tests for the queue browser (QBrowser) and the send window (SendMsg), both
 * opened from the monitor window's menu. They run against StandInServer and use the queue
 * "Browse". Each test starts with an empty queue and the Browse row selected, so the menu items
 * act on that queue. Swing calls go through Gui.onEdt, and results that arrive later are polled
 * with Gui.waitFor. Dialogs are answered by title through Gui.answer.
 */
package nl.meltavex.mario.tools.jbossmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import net.java.dev.fwutil.Settings;

import nl.meltavex.mario.tools.ExampleMsgObject;
import nl.meltavex.mario.tools.JmsUtil;
import nl.meltavex.mario.tools.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class QueueWindowsTest {

	private InitialContext ic;
	private JbServerMon window;

	@Before
	public void openWindow() throws Exception {
		// The server must be up before a JNDI context can be obtained and the queue deployed.
		StandInServer.start();
		ic = JmsUtil.getContext();
		JmsUtil.deployQueue(ic, "Browse");
		// Emptying the queue first makes row counts and queue sizes exact, whatever earlier tests
		// left behind.
		JmsUtil.drainQueue(ic, "Browse", 1000);
		window = ServerMonitorTest.open();
		ServerMonitorTest.select(window, "Browse");
	}

	@After
	public void closeWindow() throws Exception {
		// The window is disposed before the queue is drained and the context closed, so no monitor
		// refresh runs against a closed context.
		Gui.onEdt(() -> {
			window.dispose();
			return null;
		});
		JmsUtil.drainQueue(ic, "Browse", 1000);
		JmsUtil.closeContext(ic);
	}

	@SuppressWarnings("unchecked")
	private <T extends Window> T openFromMenu(String item, Class<T> type) throws Exception {
		Gui.onEdt(() -> {
			ServerMonitorTest.clickMenu(window, item);
			return null;
		});
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return (T) w;
		throw new AssertionError("No window opened by " + item);
	}

	private static String text(JTextPane pane) throws Exception {
		return Gui.onEdt(pane::getText);
	}

	/**
	 * Sends a text message carrying the string property colour=blue, which the properties pane
	 * should list. The connection is closed in the finally block even when the send fails.
	 */
	private void sendWithProperty(String text) throws Exception {
		Connection c = JmsUtil.getConnectionFactory(ic).createConnection();
		try {
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			TextMessage m = s.createTextMessage(text);
			m.setStringProperty("colour", "blue");
			s.createProducer((Queue) ic.lookup("queue/Browse")).send(m);
		} finally {
			JmsUtil.closeConnection(c);
		}
	}

	@Test
	public void browserListsNewestFirstShowsSavesAndDeletes() throws Exception {
		sendWithProperty("first");
		// The pause keeps the two send times apart, so the newest-first order is fixed: "second"
		// is at row 0 and "first" at row 1.
		Thread.sleep(20);
		JmsUtil.sendMessage(ic, "Browse", "second");
		QBrowser browser = openFromMenu("Browse queue ...", QBrowser.class);
		MsgsTable table = Gui.find(browser, MsgsTable.class, t -> true);
		Gui.waitFor("messages", () -> table.getRowCount() == 2);
		// Browsing leaves the messages on the queue, so both are still counted there.
		assertEquals(2, JmsUtil.getQueueSize(JmsUtil.getMBeanServer(ic), "Browse"));

		JTextPane body = Gui.find(browser, JTextPane.class, p -> true);
		JTextArea properties = Gui.find(browser, JTextArea.class, p -> true);
		Gui.onEdt(() -> {
			table.setRowSelectionInterval(1, 1);
			return null;
		});
		assertEquals("first", text(body));
		assertEquals("colour: blue\n", Gui.onEdt(properties::getText));
		Gui.onEdt(() -> {
			// Sorting on column 2 moves "first" to view row 0, and the selection and the shown
			// body move with it.
			table.getRowSorter().toggleSortOrder(2);
			return null;
		});
		assertEquals("the selection follows the sort", 0, (int) Gui.onEdt(table::getSelectedRow));
		assertEquals("first", text(body));

		Gui.onEdt(() -> {
			table.setRowSelectionInterval(0, 1);
			return null;
		});
		// Both rows are saved to Browse.queue in the temp directory. The file starts with the body
		// of "first", and each body is followed by "---".
		Gui.click(browser, "Save");
		Gui.answer("Message saved", JOptionPane.OK_OPTION);
		File file = new File(System.getProperty("java.io.tmpdir"), "Browse.queue");
		String saved = new String(Files.readAllBytes(file.toPath()));
		assertTrue(saved, saved.startsWith("first---") && saved.contains("second---"));
		file.delete();
		// A directory with the file's name makes the next save fail, which must show the "Save
		// failed" dialog. The finally block removes the directory again.
		file.mkdir();
		try {
			Gui.click(browser, "Save");
			assertTrue(Gui.answer("Save failed", JOptionPane.OK_OPTION).startsWith("Message(s) could not be saved"));
		} finally {
			file.delete();
		}

		Gui.onEdt(() -> {
			// Row 0 is "first" in the current sort, so after the delete only "second" remains on
			// the queue.
			table.setRowSelectionInterval(0, 0);
			return null;
		});
		Gui.click(browser, "Delete");
		Gui.answer("Messages removed", JOptionPane.OK_OPTION);
		Gui.waitFor("refresh after delete", () -> table.getRowCount() == 1);
		assertEquals("second", ((TextMessage) JmsUtil.getMessages(ic, "Browse", null, null).get(0)).getText());

		List<JComponent> repainted = new CopyOnWriteArrayList<>();
		Gui.onEdt(() -> {
			table.clearSelection();
			// The replacement RepaintManager records each component that asks for a repaint.
			// Toggling the sort twice without a selection must still repaint the table. Passing
			// null afterwards drops the recording manager.
			RepaintManager.setCurrentManager(new RepaintManager() {
				@Override
				public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
					repainted.add(c);
					super.addDirtyRegion(c, x, y, w, h);
				}
			});
			table.getRowSorter().toggleSortOrder(2);
			table.getRowSorter().toggleSortOrder(2);
			RepaintManager.setCurrentManager(null);
			return null;
		});
		assertTrue("the table shows the new order", repainted.contains(table));

		// With nothing selected, Save and Delete each only show a "No selection" dialog.
		Gui.click(browser, "Save");
		Gui.answer("No selection", JOptionPane.OK_OPTION);
		Gui.click(browser, "Delete");
		Gui.answer("No selection", JOptionPane.OK_OPTION);

		JmsUtil.sendMessage(ic, "Browse", "third");
		List<Boolean> onSwingThread = new CopyOnWriteArrayList<>();
		table.getModel().addTableModelListener(e -> onSwingThread.add(SwingUtilities.isEventDispatchThread()));
		Gui.onEdt(() -> {
			// Runs the action that the root pane's action map stores under the Refresh button.
			// This is the key-bound refresh, and it is invoked with a null event.
			browser.getRootPane().getActionMap().get(Gui.find(browser, JButton.class,
					b -> b.getText().startsWith("Refresh"))).actionPerformed(null);
			return null;
		});
		Gui.waitFor("refresh by F5", () -> table.getRowCount() == 2);
		assertFalse("the table hears of changes on the Swing thread", onSwingThread.contains(false));

		List<Throwable> thrown = new CopyOnWriteArrayList<>();
		// The default handler collects exceptions thrown on any thread, including the Swing
		// thread, while the queue is destroyed under the browser. It is removed before the
		// assertion.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		Gui.onEdt(() -> {
			table.setRowSelectionInterval(0, 0);
			table.getRowSorter().toggleSortOrder(2);
			return null;
		});
		// With the queue gone, Delete must report "Delete failed", and the next refresh must leave
		// the table empty.
		JmsUtil.destroyQueue(ic, "Browse");
		Gui.click(browser, "Delete");
		Gui.answer("Delete failed", JOptionPane.OK_OPTION);
		Gui.waitFor("no rows once the queue is gone", () -> table.getRowCount() == 0);
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertTrue("nothing thrown on the Swing thread: " + thrown, thrown.isEmpty());

		JSplitPane split = Gui.find(browser, JSplitPane.class, p -> p.getOrientation() == JSplitPane.HORIZONTAL_SPLIT);
		Gui.onEdt(() -> {
			// Disposing the browser stores the divider location of the horizontal split under a
			// key built from the queue name.
			split.setDividerLocation(321);
			browser.dispose();
			return null;
		});
		assertEquals(321, Settings.get("Split location: Browse queue Browse"));
	}

	@Test
	public void sendWindowChecksItsFieldsAndSendsTextAndObjectMessages() throws Exception {
		SendMsg send = openFromMenu("Send message to queue ...", SendMsg.class);
		// The first text field found is taken as the number of messages and the other as the send
		// delay. The status label is found by its initial text "Ready".
		JTextField number = Gui.find(send, JTextField.class, f -> true);
		List<JTextField> fields = Arrays.asList(number, Gui.find(send, JTextField.class, f -> f != number));
		JLabel status = Gui.find(send, JLabel.class, l -> "Ready".equals(l.getText()));
		// Each row holds the number, the delay and the status text that Start must show for them.
		String[][] mistakes = { { "abc", "1", "Number of messages is invalid, must be a valid number." },
				{ "0", "1", "Number of messages must be greater then 0." },
				{ "2", "x", "Send delay is invalid, must be a valid number." },
				{ "2", "-5", "Send delay must be greater then or equal to 0." } };
		for (String[] mistake : mistakes) {
			assertEquals(mistake[2], Gui.onEdt(() -> {
				fields.get(0).setText(mistake[0]);
				fields.get(1).setText(mistake[1]);
				// The click and the status read run in the same Swing task, so the validation must
				// set the status before the click returns.
				Gui.find(send, JButton.class, b -> "Start".equals(b.getText())).doClick();
				return status.getText();
			}));
		}
		// None of the rejected inputs may send anything.
		assertEquals(0, JmsUtil.getQueueSize(JmsUtil.getMBeanServer(ic), "Browse"));

		Gui.onEdt(() -> {
			// The number is still 2 from the last mistake row, so with delay 0 two text messages
			// are sent.
			fields.get(1).setText("0");
			return null;
		});
		Gui.click(send, "Start");
		Gui.waitFor("text messages sent", () -> status.getText().startsWith("Message 2 of 2 sent, JMS Message ID = ID:"));

		Gui.click(send, "Send JBoss text message");
		Gui.click(send, "Generate Example Message XML");
		JTextPane xml = Gui.find(send, JTextPane.class, p -> true);
		// After the example XML is generated, Start sends two object messages, bringing the queue
		// to 4.
		Gui.waitFor("example XML", () -> xml.getText().contains("nl.meltavex.mario.tools.ExampleMsgObject"));
		Gui.click(send, "Start");
		Gui.waitFor("object messages sent", () -> JmsUtil.getQueueSize(JmsUtil.getMBeanServer(ic), "Browse") == 4);

		List<Message> sent = JmsUtil.getMessages(ic, "Browse", null, null);
		assertEquals("Sample text", ((TextMessage) sent.get(0)).getText());
		// Messages 3 and 4 deserialize to ExampleMsgObject, and each one gets its own UUID.
		ExampleMsgObject third = (ExampleMsgObject) ((ObjectMessage) sent.get(2)).getObject();
		ExampleMsgObject fourth = (ExampleMsgObject) ((ObjectMessage) sent.get(3)).getObject();
		assertEquals("Example message", third.getText());
		assertNotEquals("a new UUID per message", third.getUuid(), fourth.getUuid());

		Gui.onEdt(() -> {
			// Text that does not parse as XML must be refused with the "Not valid" dialog, after
			// which Start is enabled again.
			xml.setText("<not xml");
			return null;
		});
		Gui.click(send, "Start");
		assertEquals("The XML-text is not valid.", Gui.answer("Not valid", JOptionPane.OK_OPTION));
		Gui.waitFor("start enabled again", () -> Gui.find(send, JButton.class, b -> "Start".equals(b.getText())).isEnabled());

		Gui.onEdt(() -> {
			xml.setText("Sample text");
			// 1000 messages with a delay of 20 take long enough to be stopped partway through.
			fields.get(0).setText("1000");
			fields.get(1).setText("20");
			return null;
		});
		Gui.click(send, "Send JBoss text message");
		Gui.click(send, "Start");
		Gui.waitFor("sending", () -> Gui.find(send, JButton.class, b -> "Stop".equals(b.getText())).isEnabled());
		Gui.click(send, "Stop");
		Gui.waitFor("stopped", () -> Gui.find(send, JButton.class, b -> "Start".equals(b.getText())).isEnabled());
		// The 4 earlier messages plus fewer than 1000 new ones shows that Stop ended the run
		// before it finished.
		assertTrue(JmsUtil.getQueueSize(JmsUtil.getMBeanServer(ic), "Browse") < 1004);
		SwingUtilities.invokeAndWait(send::dispose);
	}
}
