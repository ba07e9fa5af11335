/*
 * Runs the single connect window. The user types a server URL and optional credentials, or picks a
 * server from the list of ones used before. Connect either brings the open window for that URL to
 * the front, or opens a MarioContext, checks that JBoss is running, turns queue statistics on, and
 * opens a JbServerMon. The server list lives in static fields: it is read from Settings when the
 * window is built and written back on dispose, which also shuts the application down. The instance
 * is created when the class loads, so Settings and JNDI must be ready before showWindow is first
 * called.
 */
package nl.meltavex.mario.tools.jbossmon;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import net.java.dev.fwutil.KeyAction;
import net.java.dev.fwutil.Log;
import net.java.dev.fwutil.LogUI;
import net.java.dev.fwutil.MFrame;
import net.java.dev.fwutil.Settings;
import net.java.dev.fwutil.Startup;
import net.java.dev.fwutil.UIMessages;
import net.java.dev.hvlayout.FormUI;
import net.java.dev.hvlayout.HBox;
import net.java.dev.hvlayout.HVProps;
import net.java.dev.hvlayout.VLayout;

import nl.meltavex.mario.tools.ConfUtil;
import nl.meltavex.mario.tools.JmsUtil;
import nl.meltavex.mario.tools.MarioContext;

/**
 * The connect window that provides the user an entry field were the JBoss
 * server address and port can be entered. The text entered is persited as the
 * default setting.
 * 
 */
public final class JbossConnect extends MFrame implements ActionListener,
		MouseListener {

	/**
	 * The JNDI key for the provider URL; each connect overwrites it in the shared properties with
	 * the URL typed by the user.
	 */
	public static final String jbServerProp = "java.naming.provider.url";

	private static final long serialVersionUID = 8335818027643573325L;

	/**
	 * Loaded once in the constructor and then changed by each connect, so the last URL used stays
	 * in it.
	 */
	private static Properties jndiProps;

	private final JTextField tfJbServer;

	private final JTextField tfUserName;

	private final JPasswordField pfPasswd;

	private final JCheckBox cbLoginAnonymous;

	private final String jbServer;

	private final JButton bConnect;

	private final JButton bExit;

	private final JButton bshowLog;

	/**
	 * Entries are added in the same order as the list model; mouseClicked reads this list by the
	 * model's selected index.
	 */
	private static ArrayList<JbServerInfo> serverList;

	private final JList lopenServers;

	private static DefaultListModel lmopenServers;

	/**
	 * Created eagerly when the class is loaded; showWindow is the only way the window is
	 * displayed.
	 */
	private final static JbossConnect thisInstance = new JbossConnect();

	private JbossConnect() {
		super(LogUI.getInstance(), Settings.appName + " " + Settings.appVersion
				+ " " + "Connect to JBoss server");
		if (ICITMon.ICITLogo != null) {
			setIconImage(ICITMon.ICITLogo.getImage());
		}

		jndiProps = ConfUtil.loadJNDI();
		// Supplies the URL shown in the server field before any saved entry replaces it.
		jbServer = jndiProps.getProperty(jbServerProp);

		Container c = this.getContentPane();
		c.setLayout(new VLayout());

		c.add(FormUI.getLabel("JBoss server to connect to",
				HVProps.defaultLineWidth));

		tfJbServer = FormUI.getTextField(jbServer, 2 * HVProps.defaultLineWidth);
		c.add(tfJbServer);

		cbLoginAnonymous = FormUI.getCheckBox(this, "Login anonymous", 0);
		c.add(cbLoginAnonymous);

		HBox hb2 = new HBox();
		hb2.add(FormUI.getLabel("Username",
				HVProps.defaultButtonWidth, true, true));
		tfUserName = FormUI.getTextField("", 0);
		hb2.add(tfUserName);
		c.add(hb2);

		HBox hb3 = new HBox();
		hb3.add(FormUI.getLabel("Password",
				HVProps.defaultButtonWidth, true, true));
		pfPasswd = FormUI.getPasswordField("", 0);
		hb3.add(pfPasswd);
		c.add(hb3);

		HBox ft = new HBox();

		bConnect = FormUI.getWideButton("Connect");
		bConnect.addActionListener(this);
		ft.add(bConnect);

		HBox ftr = new HBox(2);
		bExit = FormUI.getButton(this, "Exit");
		bExit.addActionListener(this);
		ftr.add(bExit);
		ft.add(ftr);
		c.add(ft);

		// The model must exist before loadServerList, because that method fills it.
		lmopenServers = new DefaultListModel();
		loadServerList();
		lopenServers = new JList(lmopenServers);
		lopenServers.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lopenServers.setSelectedIndex(0);
		lopenServers.addMouseListener(this);
		c.add(FormUI.getList(lopenServers, 2 * HVProps.defaultLineWidth, 2));

		bshowLog = FormUI.getButton(this, "Show log");
		bshowLog.addActionListener(this);
		c.add(bshowLog);

		// configure ok button
		this.getRootPane()
				.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), bConnect);
		this.getRootPane().getActionMap()
				.put(bConnect, new KeyAction(bConnect, this));
		// configure exit button
		this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.ALT_MASK),
						bExit);
		this.getRootPane().getActionMap()
				.put(bExit, new KeyAction(bExit, this));

		// Hide the log window unless running in debug mode.
		if (!Settings.appDebug) {
			LogUI.makeInvisible();
		}
	}

	/**
	 * Uses the stored "ServerList" setting as the list (an unchecked cast) and adds each entry to
	 * the model in the same order. With no stored setting it starts an empty list.
	 */
	private static void loadServerList() {
		Object serverListSetting = Settings.get("ServerList");

		if (serverListSetting == null) {
			serverList = new ArrayList<JbServerInfo>();
		} else {
			serverList = (ArrayList) serverListSetting;

			for (JbServerInfo jsi : serverList) {
				lmopenServers.addElement(jsi);
			}
		}
	}

	/**
	 * Searches the child windows for a JbServerMon with an equal URL and stops at the first match;
	 * a null URL returns null.
	 */
	public JbServerMon getWindow(String serverURL) {
		if (serverURL == null)
			return null;

		JbServerMon serverWindow = null;
		for (int i = 0; serverWindow == null && i < childWindows.size(); i++) {
			if (childWindows.get(i) instanceof JbServerMon) {
				if (serverURL.equals(((JbServerMon) childWindows.get(i))
						.getServerURL())) {
					serverWindow = (JbServerMon) childWindows.get(i);
				}
			}
		}
		return serverWindow;
	}

	public void actionPerformed(ActionEvent actionevent) {
		if (actionevent.getSource() == bConnect) {
			// The button stays disabled while connecting, so repeated clicks cannot start parallel
			// connects.
			bConnect.setEnabled(false);

			String serverURL = tfJbServer.getText().trim();

			if (serverURL == null || serverURL.length() == 0) {
				UIMessages.showErrorMessage(this, "No server URL",
						"A server URL is required.");
				bConnect.setEnabled(true);
				return;
			}

			JbServerMon serverWindow = getWindow(serverURL);

			if (serverWindow != null) {
				Log.log("Opening existing window for connection.");
				serverWindow.setVisible(true);
				serverWindow.toFront();
			} else {
				MarioContext mc = new MarioContext();
				// The entered URL is written into the shared JNDI properties before connecting.
				jndiProps.setProperty(jbServerProp, serverURL);
				// Credentials are copied only when anonymous login is off; connect gets the same
				// flag.
				if (!cbLoginAnonymous.isSelected()) {
					mc.userName = tfUserName.getText().trim();
					mc.passWord = new String(pfPasswd.getPassword());
				}
				mc.connect(null, !cbLoginAnonymous.isSelected(), jndiProps);

				// A context that reached a server for which JBossRunning is false is closed here.
				if (mc.ic != null
						&& !JmsUtil.JBossRunning(JmsUtil.getMBeanServer(mc.ic))) {
					mc.close();
				}
				if (mc.ic == null) {
					UIMessages.showErrorMessage(this, "Connect error",
							"Could not find running server.");
				}

				if (mc.ic != null) {
					boolean newItem = false;
					// An existing entry for the URL is updated in place; otherwise a new one is
					// appended, and newItem defers adding it to the model until a window opens.
					JbServerInfo serverInfo = getServerInfo(serverURL);
					if (serverInfo == null) {
						serverInfo = new JbServerInfo();
						serverInfo.setServerURL(serverURL);
						serverList.add(serverInfo);
						newItem = true;
					}
					// The user name is saved even for anonymous logins, so it is refilled next
					// time.
					serverInfo.setUserName(tfUserName.getText().trim());
					serverInfo.setLoginAnonymous(cbLoginAnonymous.isSelected());

					MBeanServerConnection mb = JmsUtil.getMBeanServer(mc.ic);
					boolean enabled = ((mb != null) && JmsUtil
							.hasQueueStats(mb));

					if (!enabled) {
						if (!JmsUtil.enableQueueStats(mb, true)) {
							UIMessages.showErrorMessage(this, "Queue stats",
									"Could not enable the queue statistics.");
						}
					}

					if (mb != null) {
						String title = serverURL;
						if (title.startsWith("jnp://")) {
							title = title.substring("jnp://".length(),
									title.length());
						}
						new JbServerMon(thisInstance, mc,
								serverURL, title);
						if(newItem) 
							lmopenServers.addElement(serverInfo);
					}
				}
			}
			
			bConnect.setEnabled(true);
		} else if (actionevent.getSource() == bExit) {
			LogUI.close();
		} else if (actionevent.getSource() == bshowLog) {
			LogUI.makeVisible();
		} else if (actionevent.getSource() == cbLoginAnonymous) {
			if (cbLoginAnonymous.isSelected()) {
				tfUserName.setEditable(false);
				pfPasswd.setEditable(false);
			} else {
				tfUserName.setEditable(true);
				pfPasswd.setEditable(true);
			}
		}
	}

	/**
	 * Scans the whole list without stopping, so with duplicate URLs the last match is returned; no
	 * match returns null.
	 */
	private JbServerInfo getServerInfo(String serverURL) {
		JbServerInfo jsi = null;

		for (JbServerInfo jbsi : serverList) {
			if (jbsi.getServerURL().equals(serverURL))
				jsi = jbsi;
		}

		return jsi;
	}

	/**
	 * Saves the server list after the frame is disposed, then closes the framework, so closing
	 * this window ends the application.
	 */
	public void dispose() {
		super.dispose();
		// Save jboss server list
		Settings.put("ServerList", serverList);

		Startup.close(null);
	}

	/**
	 * Displays the window and fills the fields from the first saved entry, if there is one.
	 */
	public static void showWindow() {
		thisInstance.display(null);

		if (serverList.size() > 0) {
			JbServerInfo serverInfo = serverList.get(0);
			thisInstance.tfJbServer.setText(serverInfo.getServerURL());
			thisInstance.tfUserName.setText(serverInfo.getUserName());
			thisInstance.cbLoginAnonymous.setSelected(serverInfo
					.isLoginAnonymous());
		}
	}

	/**
	 * Manage mouse events for the server list.
	 * <ul>
	 * <li>Single click: Fill in the connection fields for the clicked server
	 * <li>Double click: Also connect to the clicked server
	 * </ul>
	 * Deal only with left button.
	 * 
	 * @param me
	 *            Mouse Event.
	 */
	public void mouseClicked(MouseEvent me) {
		if (me.getSource() == lopenServers) {
			if (SwingUtilities.isLeftMouseButton(me)
					&& lopenServers.getSelectedIndex() > -1) {
				// Relies on the model and serverList having the same order, so the selected index
				// points at the matching entry.
				JbServerInfo serverInfo = serverList
						.get(lopenServers.getSelectedIndex());
				tfJbServer.setText(serverInfo.getServerURL());
				tfUserName.setText(serverInfo.getUserName());
				cbLoginAnonymous.setSelected(serverInfo.isLoginAnonymous());

				// Even click counts connect: a double click (count 2) connects, a triple click
				// (count 3) only fills the fields.
				if (me.getClickCount() % 2 == 0) {
					actionPerformed(new ActionEvent(bConnect, 0, "mouse-click"));
				}
			}
		}
	}

	public void mouseEntered(MouseEvent me) {
	}

	public void mouseExited(MouseEvent me) {
	}

	public void mousePressed(MouseEvent me) {
	}

	public void mouseReleased(MouseEvent me) {
	}
}
