/*
 * Stand-in for the Labels class of the fwutil Swing application framework, which no registry
 * serves: names the file of user interface labels.
 */
package net.java.dev.fwutil;

/**
 * User interface labels.
 */
public final class Labels {

	/** File holding the labels */
	public static String labelFile = null;

	private Labels() {
	}
}
