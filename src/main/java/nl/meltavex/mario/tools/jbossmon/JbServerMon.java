/*
 * Shows the window for one connected server: a scrolling queue table above a status line, plus a
 * menu whose actions call the public methods here. Each queue action checks first that a row is
 * selected. It asks for confirmation before removing messages or a queue, then works through the
 * table's monitor or through JmsUtil with this window's MarioContext. After a deploy or destroy it
 * refreshes the list. The window owns its context and closes it, along with the table, on dispose.
 */
package nl.meltavex.mario.tools.jbossmon;

import java.awt.Container;

import javax.swing.JLabel;
import javax.swing.JMenuBar;

import net.java.dev.fwutil.Log;
import net.java.dev.fwutil.MFrame;
import net.java.dev.fwutil.Settings;
import net.java.dev.fwutil.UIMessages;
import net.java.dev.hvlayout.FormUI;
import net.java.dev.hvlayout.HVProps;
import net.java.dev.hvlayout.VLayout;

import nl.meltavex.mario.tools.JmsUtil;
import nl.meltavex.mario.tools.MarioContext;

public class JbServerMon extends MFrame {

	private static final long serialVersionUID = -8544409455515275063L;

	private final ServerQueueTable qTable;

	protected String serverURL;

	private JLabel status;

	private MarioContext mc;

	/**
	 * Builds a bare window with no parent, table or context; dispose handles both being null.
	 */
	protected JbServerMon(String title) {
		super(null, title);
		qTable = null;
		display(null);
	}

	public JbServerMon(JbossConnect parent, MarioContext mc, String serverURL,
			String title) {
		super(parent, Settings.appName + " " + title);
		if (ICITMon.ICITLogo != null) {
			setIconImage(ICITMon.ICITLogo.getImage());
		}

		this.serverURL = serverURL;
		this.mc = mc;

		Container c = this.getContentPane();
		c.setLayout(new VLayout());

		status = FormUI.getLabel("Initializing ...",
				2 * HVProps.defaultLineWidth);

		// The table receives the context and this window, so it can report back through setStatus.
		qTable = new ServerQueueTable(mc, this);
		c.add(HVProps.getScroller(qTable, 3 * HVProps.defaultLineWidth, 20,
				false));
		c.add(status);

		JMenuBar menu = new ServerMonMenu(this).getJMenuBar();
		setJMenuBar(menu);

		display(parent);
	}

	public String getServerURL() {
		return serverURL;
	}

	/**
	 * Each status change is also logged with the URL as a prefix, for example "<url> -
	 * Initializing ...".
	 */
	public void setStatus(String txt) {
		Log.log(serverURL + " - " + txt);
		status.setText(txt);
	}

	/**
	 * Closes the table first, then the server context, then the frame itself.
	 */
	public void dispose() {
		if (qTable != null) {
			qTable.dispose();
		}

		if (mc != null)
			mc.close();

		super.dispose();
	}

	public void refreshQueueList() {
		qTable.getMonitor().refreshQueues();
	}

	/**
	 * Shows the error dialog itself when nothing is selected, so callers only need to return on
	 * false.
	 */
	public boolean queueIsSelected() {
		boolean ok = qTable.getSelectedQueue() != null;
		if (!ok) {
			UIMessages.showErrorMessage(this, "No queue selected",
					"You have to select a queue first.");
		}
		return ok;
	}

	public void clearQueue() {
		if (!queueIsSelected())
			return;
		if (UIMessages.askYesNo(this, "Delete messages on queue",
				"Are you sure you want to delete the messages\n" + "on queue "
						+ qTable.getSelectedQueue() + "?")) {
			qTable.getMonitor().clearQueue(qTable.getSelectedQueue());
		}
	}

	public void resetCounters() {
		qTable.getMonitor().resetCounters();
	}

	public ServerQueueTable getMonTable() {
		return qTable;
	}

	public void disableMsgStats(boolean flag) {
		qTable.getMonitor().disableMsgStats(flag);
	}

	public void resetAverages() {
		qTable.getMonitor().resetStats();
	}

	public void openSendMsg() {
		if (!queueIsSelected())
			return;

		new SendMsg(this, qTable.getSelectedQueue());
	}

	public void deployQueue() {
		String queueName = UIMessages.askLabel(this, "Queue name",
				"The name of the new queue");
		// A null or empty name is ignored without any message.
		if (queueName != null && queueName.length() > 0) {
			// deployQueue reports success as a boolean; the queue list is refreshed only on
			// success.
			if (JmsUtil.deployQueue(mc.ic, queueName)) {
				setStatus("New queue created: " + queueName);
				refreshQueueList();
			} else {
				UIMessages.showErrorMessage(this, "Deploy queue",
						"Something went wrong deploying the new queue");
			}
		}
	}

	public void destroyQueue() {
		if (!queueIsSelected())
			return;

		if (UIMessages.askYesNo(this, "Remove queue",
				"Are you sure you want to delete queue "
						+ qTable.getSelectedQueue())) {
			if (JmsUtil.destroyQueue(mc.ic, qTable.getSelectedQueue())) {
				UIMessages.showMessage(this, "Queue destroyed",
						"Queue has been destroyed");
				refreshQueueList();
			} else {
				UIMessages.showErrorMessage(this, "Queue removal",
						"Something went wrong removing the queue");
			}
		}
	}

	public void openQueueBrowser() {
		if (!queueIsSelected())
			return;

		new QBrowser(this, mc, qTable.getSelectedQueue());
	}
}
