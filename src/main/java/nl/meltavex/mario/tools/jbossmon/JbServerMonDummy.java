/*
 * Placeholder server window that holds no connection and shows only a label with the URL. It
 * closes itself from the window close button and ignores status updates.
 */
package nl.meltavex.mario.tools.jbossmon;

import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.naming.InitialContext;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import net.java.dev.fwutil.WindowDimension;
import net.java.dev.hvlayout.FormUI;

/**
 * Placeholder server window that only shows a label.
 * 
 */
public class JbServerMonDummy extends JbServerMon {

	private static final long serialVersionUID = -6622781547208825079L;

	public JbServerMonDummy(InitialContext ic, String serverURL) {
		// Calls the title-only constructor, which displays the window before the label is added;
		// the pack call below then resizes it.
		super(serverURL);
		// Closing is routed through the listener to dispose, so JbServerMon.dispose runs instead
		// of the default close action.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});

		// Needed because the title-only constructor does not store the URL.
		this.serverURL = serverURL;
		Container c = this.getContentPane();
		c.add(FormUI.getLabel(serverURL + " dummy label", SwingConstants.CENTER));
		pack();
		WindowDimension.positionAtMiddleOfScreen(this);
	}

	/**
	 * Does nothing, this window has no status label.
	 * 
	 * @param txt
	 */
	public void setStatus(String txt) {
		// do nothing
	}
}
