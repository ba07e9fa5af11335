/*
 * Stand-in for the UIMessages class of the fwutil Swing application framework, which no registry
 * serves: message and question dialogs, through JOptionPane.
 */
package net.java.dev.fwutil;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Dialogs that tell the user something or ask a question.
 */
public final class UIMessages {

	private UIMessages() {
	}

	public static void showMessage(Component parent, String title, String text) {
		JOptionPane.showMessageDialog(parent, text, title, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showErrorMessage(Component parent, String title, String text) {
		Log.logError(title + ": " + text);
		JOptionPane.showMessageDialog(parent, text, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Tells the user of a mistake of his own.
	 */
	public static void showUserErrorMessage(Component parent, String title, String text) {
		JOptionPane.showMessageDialog(parent, text, title, JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * @return	<code>true</code> if the user answers yes
	 */
	public static boolean askYesNo(Component parent, String title, String text) {
		return JOptionPane.showConfirmDialog(parent, text, title,
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	/**
	 * @return	the text the user entered, or <code>null</code> when cancelled
	 */
	public static String askLabel(Component parent, String title, String text) {
		return JOptionPane.showInputDialog(parent, text, title, JOptionPane.QUESTION_MESSAGE);
	}
}
