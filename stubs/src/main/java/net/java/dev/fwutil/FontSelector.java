/*
 * Stand-in for the FontSelector class of the fwutil Swing application framework, which no registry
 * serves: lets the user choose the font and font size of every window.
 */
package net.java.dev.fwutil;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import net.java.dev.hvlayout.HVProps;

/**
 * Font and font size selection.
 */
public final class FontSelector {

	private FontSelector() {
	}

	/**
	 * Asks the font and its size, applies them to the open windows and stores them in the Settings.
	 * 
	 * @param parent	window to show the question by
	 */
	public static void show(Component parent) {
		Font current = UIManager.getFont("Label.font");
		JComboBox<String> families = new JComboBox<String>(GraphicsEnvironment
				.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		families.setSelectedItem(current.getFamily());
		JSpinner size = new JSpinner(new SpinnerNumberModel(current.getSize(), 6, 48, 1));
		JPanel panel = new JPanel();
		panel.add(families);
		panel.add(size);
		if (JOptionPane.showConfirmDialog(parent, panel, "Select display font and font size",
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			return;
		String family = (String) families.getSelectedItem();
		int fontSize = (Integer) size.getValue();
		apply(family, fontSize);
		Settings.put("DefaultFontName", family);
		Settings.put("DefaultFontSize", fontSize);
		for (Window window : Window.getWindows()) {
			SwingUtilities.updateComponentTreeUI(window);
			if (window.isShowing())
				window.pack();
		}
	}

	/**
	 * Sets the font of the user interface.
	 * 
	 * @param family	font family, or <code>null</code> to keep the current one
	 * @param size		font size
	 */
	static void apply(String family, int size) {
		HVProps.setDefaultUIFontSize(size);
		if (family == null)
			return;
		for (Object key : UIManager.getDefaults().keySet().toArray()) {
			Object value = UIManager.get(key);
			if (value instanceof FontUIResource)
				UIManager.put(key, new FontUIResource(family, ((Font) value).getStyle(), size));
		}
	}
}
