/*
 * Stand-in for the FormUI class of the hvlayout form layout library, which no registry serves:
 * makes the labels, fields, buttons and lists of a form.
 */
package net.java.dev.hvlayout;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Form components, at least as wide as asked.
 */
public final class FormUI {

	private FormUI() {
	}

	public static JLabel getLabel(String text, int width) {
		return getLabel(text, width, false, false);
	}

	/**
	 * @param alignRight	<code>true</code> to put the text on the right
	 * @param fixedWidth	<code>true</code> to keep the label at its width
	 */
	public static JLabel getLabel(String text, int width, boolean alignRight, boolean fixedWidth) {
		JLabel label = new JLabel(text, alignRight ? SwingConstants.RIGHT : SwingConstants.LEFT);
		sized(label, width);
		if (fixedWidth)
			HVProps.doNotGrowWidth(label);
		return label;
	}

	public static JTextField getTextField(String text, int width) {
		return sized(new JTextField(text), width);
	}

	public static JPasswordField getPasswordField(String text, int width) {
		return sized(new JPasswordField(text), width);
	}

	public static JCheckBox getCheckBox(ActionListener listener, String text, int width) {
		JCheckBox checkBox = getCheckBox(text, width);
		checkBox.addActionListener(listener);
		return checkBox;
	}

	public static JCheckBox getCheckBox(String text, int width) {
		return sized(new JCheckBox(text), width);
	}

	public static JButton getButton(ActionListener listener, String text) {
		JButton button = new JButton(text);
		button.addActionListener(listener);
		return button;
	}

	public static JButton getWideButton(String text) {
		return sized(new JButton(text), 2 * HVProps.defaultButtonWidth);
	}

	/**
	 * @return	scroller around the list
	 */
	public static JScrollPane getList(JList<?> list, int width, int rows) {
		list.setVisibleRowCount(rows);
		JScrollPane scroller = new JScrollPane(list);
		scroller.setPreferredSize(new Dimension(width, rows * HVProps.defaultLineHeight));
		return scroller;
	}

	private static <T extends JComponent> T sized(T c, int width) {
		Dimension size = c.getPreferredSize();
		c.setPreferredSize(new Dimension(Math.max(width, size.width), size.height));
		return c;
	}
}
