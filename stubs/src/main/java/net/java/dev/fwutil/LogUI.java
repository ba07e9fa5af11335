/*
 * Stand-in for the LogUI class of the fwutil Swing application framework, which no registry
 * serves: the log window, parent of the application's first window; closing it ends the program.
 */
package net.java.dev.fwutil;

import java.awt.Frame;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Window showing the log lines.
 */
public final class LogUI extends MFrame {

	private static final long serialVersionUID = 1L;

	private static LogUI instance = null;

	private final JTextArea text = new JTextArea(25, 100);

	private LogUI() {
		super(null, Settings.appName + " log");
		text.setEditable(false);
		getContentPane().add(new JScrollPane(text));
	}

	public static synchronized LogUI getInstance() {
		if (instance == null)
			instance = new LogUI();
		return instance;
	}

	/**
	 * Adds a line to the window, on the event dispatch thread.
	 */
	static void append(final String line) {
		SwingUtilities.invokeLater(() -> getInstance().text.append(line + "\n"));
	}

	public static void makeVisible() {
		getInstance().display(null);
	}

	public static void makeInvisible() {
		getInstance().setVisible(false);
	}

	/**
	 * From now on the close button only hides the window; the program ends through {@link #close()}.
	 */
	public static void setProgrammaticClose() {
		getInstance().setDefaultCloseOperation(HIDE_ON_CLOSE);
	}

	/**
	 * Disposes every window and ends the program.
	 */
	public static void close() {
		for (Frame frame : Frame.getFrames())
			frame.dispose();
		Startup.close(null);
	}
}
