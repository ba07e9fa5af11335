/*
 * Stand-in for the WindowDimension class of the fwutil Swing application framework, which no
 * registry serves: window placement.
 */
package net.java.dev.fwutil;

import java.awt.Window;

/**
 * Window placement helpers.
 */
public final class WindowDimension {

	private WindowDimension() {
	}

	public static void positionAtMiddleOfScreen(Window window) {
		window.setLocationRelativeTo(null);
	}
}
