/*
 * Builds a menu bar with Server, View and Queue menus for a server monitor window and sends each
 * item's click to the matching method on that window or to the log and font helpers. The window
 * takes the bar through getJMenuBar, and actionPerformed finds the clicked item by comparing the
 * event source with each stored item. The queue actions only forward to the window, which decides
 * which queue they apply to.
 */
package nl.meltavex.mario.tools.jbossmon;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import net.java.dev.fwutil.FontSelector;
import net.java.dev.fwutil.LogUI;

// Menu for ServerMon

/**
 * This class defines the menu for the Server MonTable window.
 */
public class ServerMonMenu implements ActionListener {

	/**
	 * Every item is kept in a field because actionPerformed identifies clicks by comparing with
	 * these exact instances.
	 */
	private final JMenuBar menuBar;
	private final JMenuItem mconnect, mclose, mexit, mshowLog, mrefreshq,
			mbrowseq, msendmsg, mclearq, mdestroyq;
	private final JMenuItem mresetcounters, mclearavg, mdeployq, mselectfont;
	private final JCheckBoxMenuItem mdisableMStats;
	/**
	 * The window that owns this menu and receives every forwarded action.
	 */
	private final JbServerMon serverMonWindow;

	public ServerMonMenu(final JbServerMon serverMonWindow) {
		// Get reference to window
		this.serverMonWindow = serverMonWindow;
		// Create menu bar
		menuBar = new JMenuBar();
		// Create menu
		JMenu menu = new JMenu("Server");
		menu.setMnemonic(KeyEvent.VK_S);
		// Create menu item
		mconnect = new JMenuItem("Open connection ...", KeyEvent.VK_O);
		mconnect.addActionListener(this);
		// Ctrl+O opens the connection dialog from anywhere in the window.
		mconnect.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
				InputEvent.CTRL_MASK));
		menu.add(mconnect);
		// Reset counters
		mresetcounters = new JMenuItem("Reset counters", KeyEvent.VK_R);
		mresetcounters.addActionListener(this);
		menu.add(mresetcounters);
		// Disable statistics
		mdisableMStats = new JCheckBoxMenuItem(
				"Disable server message statistics on close");
		mdisableMStats.setMnemonic(KeyEvent.VK_D);
		mdisableMStats.addActionListener(this);
		menu.add(mdisableMStats);
		// Stop/close
		mclose = new JMenuItem("Close connection", KeyEvent.VK_C);
		mclose.addActionListener(this);
		menu.add(mclose);
		menu.addSeparator();
		mexit = new JMenuItem("Exit program", KeyEvent.VK_X);
		mexit.addActionListener(this);
		// Alt+X exits the program.
		mexit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
				InputEvent.ALT_MASK));
		menu.add(mexit);
		menuBar.add(menu);
		// -------------------
		// Create menu
		menu = new JMenu("View");
		menu.setMnemonic(KeyEvent.VK_V);
		// Create menu item
		mrefreshq = new JMenuItem("Refresh queue list", KeyEvent.VK_R);
		mrefreshq.addActionListener(this);
		// F5 with no modifier refreshes the queue list.
		mrefreshq.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
		menu.add(mrefreshq);
		// Clear avg
		mclearavg = new JMenuItem("Reset averages", KeyEvent.VK_R);
		mclearavg.addActionListener(this);
		menu.add(mclearavg);
		menu.addSeparator();
		// Show Log
		mshowLog = new JMenuItem("Show log", KeyEvent.VK_L);
		mshowLog.addActionListener(this);
		menu.add(mshowLog);
		// Select font
		mselectfont = new JMenuItem("Select display font and font size",
				KeyEvent.VK_L);
		mselectfont.addActionListener(this);
		menu.add(mselectfont);
		menuBar.add(menu);
		// -------------------
		// Create menu
		menu = new JMenu("Queue");
		menu.setMnemonic(KeyEvent.VK_Q);
		// Create menu item
		mbrowseq = new JMenuItem("Browse queue ...", KeyEvent.VK_B);
		mbrowseq.addActionListener(this);
		mbrowseq.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B,
				InputEvent.CTRL_MASK));
		menu.add(mbrowseq);
		// Create menu item
		msendmsg = new JMenuItem("Send message to queue ...", KeyEvent.VK_S);
		msendmsg.addActionListener(this);
		// Ctrl+S opens the send window for the queue chosen in the monitor window.
		msendmsg.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
				InputEvent.CTRL_MASK));
		menu.add(msendmsg);
		// Deploy queue
		mdeployq = new JMenuItem("Deploy queue", KeyEvent.VK_C);
		mdeployq.addActionListener(this);
		menu.add(mdeployq);
		menu.addSeparator();
		// Clear menu item
		mclearq = new JMenuItem("Clear ALL messages on queue", KeyEvent.VK_C);
		mclearq.addActionListener(this);
		menu.add(mclearq);
		// Destroy queue
		mdestroyq = new JMenuItem("Destroy queue", KeyEvent.VK_C);
		mdestroyq.addActionListener(this);
		menu.add(mdestroyq);
		menuBar.add(menu);

	}

	// Return menu bar to window
	public JMenuBar getJMenuBar() {
		return menuBar;
	}

	// Listener
	@Override
	public void actionPerformed(final ActionEvent evt) {
		// The chain stops at the first match, and a source that matches no item is ignored.
		if (evt.getSource() == mconnect) {
			JbossConnect.showWindow();
		} else if (evt.getSource() == mclose) {
			// Closes only this monitor window; the program exits through the separate Exit item.
			serverMonWindow.dispose();
		} else if (evt.getSource() == mexit) {
			// Exit is routed to LogUI.close rather than to this window.
			LogUI.close();
		} else if (evt.getSource() == mshowLog) {
			LogUI.makeVisible();
		} else if (evt.getSource() == mrefreshq) {
			serverMonWindow.refreshQueueList();
		} else if (evt.getSource() == mbrowseq) {
			serverMonWindow.openQueueBrowser();
		} else if (evt.getSource() == msendmsg) {
			serverMonWindow.openSendMsg();
		} else if (evt.getSource() == mclearq) {
			serverMonWindow.clearQueue();
		} else if (evt.getSource() == mresetcounters) {
			serverMonWindow.resetCounters();
		} else if (evt.getSource() == mdisableMStats) {
			// getState is read after Swing has toggled the item, so true means statistics are to
			// be disabled on close.
			serverMonWindow.disableMsgStats(mdisableMStats.getState());
		} else if (evt.getSource() == mclearavg) {
			serverMonWindow.resetAverages();
		} else if (evt.getSource() == mdeployq) {
			serverMonWindow.deployQueue();
		} else if (evt.getSource() == mdestroyq) {
			serverMonWindow.destroyQueue();
		} else if (evt.getSource() == mselectfont) {
			// The font dialog is opened relative to this monitor window.
			FontSelector.show(serverMonWindow);
		}
	}

}
