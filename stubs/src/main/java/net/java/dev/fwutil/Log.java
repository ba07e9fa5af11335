/*
 * Stand-in for the Log class of the fwutil Swing application framework, which no registry serves:
 * the application log, written to a rotated log file and shown in the log window (LogUI).
 */
package net.java.dev.fwutil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Application log.
 */
public final class Log {

	/** Log files, newest first; rotated at boot */
	public static String[] logFileName = new String[] { "app0.log" };

	private static PrintWriter out = null;

	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private Log() {
	}

	/**
	 * Shifts each log file one name down, dropping the oldest, and opens the first for writing.
	 */
	static synchronized void open() throws IOException {
		for (int i = logFileName.length - 1; i > 0; i--) {
			File older = new File(logFileName[i - 1]);
			if (older.exists()) {
				new File(logFileName[i]).delete();
				older.renameTo(new File(logFileName[i]));
			}
		}
		out = new PrintWriter(new FileWriter(logFileName[0]), true);
	}

	public static void log(String text) {
		write("INFO", text);
	}

	public static void logWarning(String text) {
		write("WARN", text);
	}

	public static void logError(String text) {
		write("ERROR", text);
	}

	public static void logError(Throwable t) {
		write("ERROR", exception2String(t));
	}

	/**
	 * @param t	exception to describe
	 * @return	the exception with its stack trace
	 */
	public static String exception2String(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static synchronized void close() {
		if (out != null)
			out.close();
		out = null;
	}

	private static synchronized void write(String level, String text) {
		String line = timeFormat.format(new Date()) + " " + level + " " + text;
		if (out != null)
			out.println(line);
		LogUI.append(line);
	}
}
