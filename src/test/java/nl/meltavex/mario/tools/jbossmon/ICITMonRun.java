package nl.meltavex.mario.tools.jbossmon;

import java.awt.Window;
import java.awt.event.WindowEvent;

import java.util.List;

import javax.swing.JList;
import javax.swing.RowSorter;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.java.dev.fwutil.Settings;

/**
 * Starts the monitor in a process of its own for {@link ICITMonTest}, tells what the connect window
 * shows, and then, with "connect", connects and ends the program by Exit, or else closes the connect
 * window.
 */
public class ICITMonRun {

	static JbossConnect connectWindow() {
		for (Window w : Window.getWindows())
			if (w instanceof JbossConnect && w.isShowing())
				return (JbossConnect) w;
		return null;
	}

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		ICITMon.main(new String[0]);
		Gui.waitFor("connect window", () -> connectWindow() != null);
		JbossConnect connect = connectWindow();
		System.out.println("title: " + connect.getTitle());
		System.out.println("server field: " + Gui.onEdt(() -> Gui.find(connect, JTextField.class, f -> true).getText()));
		Object sortKeys = Settings.get("QueueTable:jnp://localhost:1099 sort keys");
		if (sortKeys != null) {
			RowSorter.SortKey key = ((List<RowSorter.SortKey>) sortKeys).get(0);
			System.out.println("sort key: " + key.getColumn() + " " + key.getSortOrder());
		}
		System.out.println("saved servers: " + Gui.onEdt(() -> Gui.find(connect, JList.class, l -> true).getModel().getSize()));
		if ("connect".equals(args[0])) {
			Gui.click(connect, "Connect");
			Gui.waitFor("monitor window", () -> connect.getWindow("jnp://localhost:1099") != null);
			System.out.println("monitor open");
			Gui.click(connect, "Exit");
		} else {
			SwingUtilities.invokeLater(() -> connect.dispatchEvent(new WindowEvent(connect, WindowEvent.WINDOW_CLOSING)));
		}
		Thread.sleep(30000);
		System.exit(3);
	}
}
