/*
 * Stand-in for the Startup class of the fwutil Swing application framework, which no registry
 * serves: boots the log and the settings, and closes them when the program ends.
 */
package net.java.dev.fwutil;

import javax.swing.SwingUtilities;

/**
 * Start and end of the application.
 */
public final class Startup {

	private Startup() {
	}

	/**
	 * Opens the log, loads the settings and applies the stored font size; in debug mode the log
	 * window shows.
	 * 
	 * @param args			start arguments; <code>-debug</code> sets {@link Settings#appDebug}
	 * @param appName		name of the application
	 * @param appVersion	version of the application
	 * @param application	not used
	 * @return				<code>false</code> if the log or the settings cannot be read
	 */
	public static boolean boot(String[] args, String appName, String appVersion, Object application) {
		Settings.appName = appName;
		Settings.appVersion = appVersion;
		for (String arg : args) {
			if ("-debug".equals(arg))
				Settings.appDebug = true;
		}
		try {
			Log.open();
			Settings.load();
		} catch (Exception e) {
			System.err.println("Boot failed: " + Log.exception2String(e));
			return false;
		}
		Log.log(appName + " " + appVersion + " started");
		if (Settings.appDebug)
			SwingUtilities.invokeLater(LogUI::makeVisible);
		Object fontSize = Settings.get("DefaultFontSize");
		if (fontSize != null)
			FontSelector.apply((String) Settings.get("DefaultFontName"), (Integer) fontSize);
		return true;
	}

	/**
	 * Saves the settings, closes the log and ends the program.
	 * 
	 * @param application	not used
	 */
	public static void close(Object application) {
		try {
			Settings.save();
		} catch (Exception e) {
			Log.logError(e);
		}
		Log.log("Closing " + Settings.appName);
		Log.close();
		System.exit(0);
	}
}
