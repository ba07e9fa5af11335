/*
 * Starts the monitor application. It first fills the shared Settings, the label file and the
 * rotating log file names, then boots the framework, loads log4j and reads the JNDI properties. A
 * failure at boot or while reading JNDI ends the program through exitOnError. It then loads the
 * window icon, seeds a default font size on first use, and opens the connect window on the Swing
 * event thread.
 */
package nl.meltavex.mario.tools.jbossmon;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;

import net.java.dev.fwutil.Labels;
import net.java.dev.fwutil.Log;
import net.java.dev.fwutil.LogUI;
import net.java.dev.fwutil.Settings;
import net.java.dev.fwutil.SortKeyPersistenceDelegate;
import net.java.dev.fwutil.Startup;
import net.java.dev.fwutil.UIMessages;
import net.java.dev.hvlayout.HVProps;

import nl.meltavex.mario.tools.ConfUtil;

/**
 * ICIT JMS monitor application.
 */
public class ICITMon {

	public final static String labelsFile = "resources/config/mariotoolslabels.txt";
	public final static String ICITLogoFile = "resources/501.png";
	/**
	 * Stays null when the logo file is missing or unreadable, so every window checks it before
	 * setting its icon.
	 */
	public static ImageIcon ICITLogo = null;
	private static Properties jndiProps;

	static {
		// Register a persistence delegate for RowSorter.SortKey with XMLEncoder.
		XMLEncoder e = new XMLEncoder(System.out);
		e.setPersistenceDelegate(RowSorter.SortKey.class,
				new SortKeyPersistenceDelegate());
	}

	public static void main(String[] args) {
		Settings.appName = "ICIT JMS Monitor";
		Settings.appVersion = "0.1";
		// With the version above, this gives "ICITMonSettings0.1.xml".
		Settings.defaultSettingsFile = "ICITMonSettings"
				+ Settings.appVersion + ".xml";

		Labels.labelFile = labelsFile;

		Log.logFileName = new String[] { "icitmon0.log", "icitmon1.log",
				"icitmon2.log" };

		// Startup.boot runs after the Settings fields are set, because it receives the application
		// name and version from them.
		if (!Startup.boot(args, Settings.appName, Settings.appVersion, null)) {
			exitOnError();
		}

		ConfUtil.loadLog4j();

		jndiProps = ConfUtil.loadJNDI();
		if (jndiProps == null) {
			Log.logError("Could not get JNDI properties.");
			exitOnError();
		}

		ICITLogo = loadIcon(ICITLogoFile);

		// Only when no size is stored yet is 12 both saved and applied.
		if (Settings.get("DefaultFontSize") == null) {
			Settings.put("DefaultFontSize", 12);
			HVProps.setDefaultUIFontSize(12);
		}

		// Start the GUI on the AWT Event Dispatch Thread.
		Log.log("Starting connect window");
		// Swing components are built and shown on the event dispatch thread, so the connect window
		// is created there rather than on the main thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				LogUI.setProgrammaticClose();
				JbossConnect.showWindow();
			}
		});

	}

	/**
	 * Shows an error dialog parented to the log window, closes the log, and exits with status 1.
	 */
	public static void exitOnError() {
		Log.log("Startup failed, exiting.");
		UIMessages.showErrorMessage(LogUI.getInstance(), "StartUp error",
				"Error during startup, please examine log.\n" + "Closing "
						+ Settings.appName);
		Log.close();
		System.exit(1);
	}

	/**
	 * Loads an icon from the supplied path.
	 * 
	 * @param imgPath
	 *            Path to image file.
	 * @return Icon
	 */
	private static ImageIcon loadIcon(String imgPath) {
		ImageIcon icon = null;
		File imgFile = new File(imgPath);
		if (imgFile.exists() && !imgFile.isDirectory()) {
			FileInputStream filein = null;
			try {
				filein = new FileInputStream(imgFile);
				// Reads the whole file into one byte array with a single read call, using the file
				// length as the buffer size.
				int fileLen = (int) imgFile.length();
				byte imgBytes[] = new byte[fileLen];
				filein.read(imgBytes, 0, fileLen);
				// The path doubles as the icon's description.
				icon = new ImageIcon(imgBytes, imgPath);
			} catch (Exception ex) {
			} finally {
				if (filein != null) {
					try {
						filein.close();
					} catch (Exception ex) {
					}
				}
			}
		}
		// Returns null if the path is missing, is a directory, or reading fails.
		return icon;
	}
}
