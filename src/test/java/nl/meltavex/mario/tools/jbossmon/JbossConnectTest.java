/*
 * Drives JbossConnect through Gui in this JVM. It checks the dialogs for a blank and for an
 * unreachable URL, and the anonymous checkbox locking the user fields. It then checks that a real
 * connect opens a monitor window, switches the server's counters on and lists the server once, and
 * that picking the server from the list refills the fields without opening a second window. A
 * second test checks that a JbServerMonDummy shows its label and is disposed when closed.
 */
package nl.meltavex.mario.tools.jbossmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.management.MBeanServerConnection;
import javax.naming.InitialContext;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.java.dev.fwutil.LogUI;

import nl.meltavex.mario.tools.JmsUtil;
import nl.meltavex.mario.tools.StandInServer;

import org.junit.Test;

public class JbossConnectTest {

	/**
	 * A disposed window is no longer displayable, so it drops out of this count.
	 */
	private static int monitorWindows() {
		int count = 0;
		for (Window w : Window.getWindows())
			if (w instanceof JbServerMon && w.isDisplayable())
				count++;
		return count;
	}

	@Test
	public void connectsChecksTheUrlAndListsTheServer() throws Exception {
		// a new server, whose counters are off; the naming client drops its old connection at the
		// first lookup
		StandInServer.start();
		StandInServer.stop();
		StandInServer.start();
		InitialContext ic = JmsUtil.getContext();
		// Polls until lookups work again. The counters must be off here, so that the later wait
		// can only pass because connecting switched them on.
		Gui.waitFor("naming connection", () -> JmsUtil.getMBeanServer(ic) != null);
		MBeanServerConnection mbs = JmsUtil.getMBeanServer(ic);
		assertFalse(JmsUtil.hasQueueStats(mbs));

		Gui.onEdt(() -> {
			JbossConnect.showWindow();
			return null;
		});
		JbossConnect connect = ICITMonRun.connectWindow();
		JTextField server = Gui.find(connect, JTextField.class, f -> true);
		// JPasswordField extends JTextField, so the user field is the text field that is neither
		// the server field nor a password field.
		JTextField user = Gui.find(connect, JTextField.class, f -> f != server && !(f instanceof JPasswordField));
		JPasswordField password = Gui.find(connect, JPasswordField.class, f -> true);
		JCheckBox anonymous = Gui.find(connect, JCheckBox.class, c -> true);
		JList<?> servers = Gui.find(connect, JList.class, l -> true);

		Gui.onEdt(() -> {
			// A URL of only a space is expected to count as missing.
			server.setText(" ");
			return null;
		});
		Gui.click(connect, "Connect");
		assertEquals("A server URL is required.", Gui.answer("No server URL", JOptionPane.OK_OPTION));
		Gui.onEdt(() -> {
			server.setText("jnp://localhost:1");
			return null;
		});
		Gui.click(connect, "Connect");
		assertEquals("Could not find running server.", Gui.answer("Connect error", JOptionPane.OK_OPTION));
		// A failed connect must not leave a monitor window open.
		assertEquals(0, monitorWindows());

		// The first click selects the checkbox and locks both fields; the second click unlocks
		// them.
		Gui.click(connect, "Login anonymous");
		Gui.waitFor("fields locked", () -> anonymous.isSelected() && !user.isEditable() && !password.isEditable());
		Gui.click(connect, "Login anonymous");
		Gui.waitFor("fields unlocked", () -> user.isEditable() && password.isEditable());
		Gui.onEdt(() -> {
			server.setText("jnp://localhost:1099");
			user.setText("guest");
			password.setText("guest");
			return null;
		});
		// Taken before connecting, so a counter sample newer than this proves the connect switched
		// statistics on.
		long connected = System.currentTimeMillis();
		Gui.click(connect, "Connect");
		Gui.waitFor("monitor window", () -> connect.getWindow("jnp://localhost:1099") != null);
		Gui.waitFor("statistics switched on", () -> JmsUtil.getQueueCounterStats(mbs).get(0).getTimeLastUpdate() > connected);
		assertEquals(1, servers.getModel().getSize());

		Gui.onEdt(() -> {
			server.setText("");
			servers.setSelectedIndex(0);
			// A single click on the saved entry refills the emptied server field and the user
			// name.
			servers.dispatchEvent(new MouseEvent(servers, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		assertEquals("jnp://localhost:1099", Gui.onEdt(server::getText));
		assertEquals("guest", Gui.onEdt(user::getText));
		Gui.onEdt(() -> {
			// A double click on a server whose window is already open must neither open another
			// window nor add a second entry.
			servers.dispatchEvent(new MouseEvent(servers, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
			return null;
		});
		assertEquals("the open window is brought to the front", 1, monitorWindows());
		assertEquals(1, servers.getModel().getSize());

		Gui.click(connect, "Show log");
		Gui.waitFor("log window", () -> LogUI.getInstance().isShowing());
		// The log window is hidden and the monitor disposed so that no windows stay open after the
		// test.
		Gui.onEdt(() -> {
			LogUI.makeInvisible();
			connect.getWindow("jnp://localhost:1099").dispose();
			return null;
		});
		JmsUtil.closeContext(ic);
	}

	@Test
	public void placeholderWindowShowsItsLabelUntilClosed() throws Exception {
		JbServerMonDummy dummy = Gui.onEdt(() -> new JbServerMonDummy(null, "jnp://example:1099"));
		assertTrue(dummy.isShowing());
		assertTrue(Gui.find(dummy, JLabel.class, l -> "jnp://example:1099 dummy label".equals(l.getText())) != null);
		Gui.onEdt(() -> {
			dummy.dispatchEvent(new WindowEvent(dummy, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		// Closing is expected to dispose the placeholder window, which makes it no longer
		// displayable.
		assertFalse(dummy.isDisplayable());
	}
}
