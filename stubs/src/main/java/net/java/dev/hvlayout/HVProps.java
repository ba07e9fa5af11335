/*
 * Stand-in for the HVProps class of the hvlayout form layout library, which no registry serves:
 * the default sizes of form components, derived from the font size.
 */
package net.java.dev.hvlayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Default component sizes in pixels.
 */
public final class HVProps {

	public static int defaultLineWidth = 300;

	public static int defaultButtonWidth = 96;

	public static int defaultLineHeight = 24;

	private HVProps() {
	}

	/**
	 * Sets the font size of the user interface and the default sizes that follow from it.
	 */
	public static void setDefaultUIFontSize(int size) {
		for (Object key : UIManager.getDefaults().keySet().toArray()) {
			Object value = UIManager.get(key);
			if (value instanceof FontUIResource)
				UIManager.put(key, new FontUIResource(((Font) value).deriveFont((float) size)));
		}
		defaultLineWidth = size * 25;
		defaultButtonWidth = size * 8;
		defaultLineHeight = size * 2;
	}

	/**
	 * @param c				component to scroll
	 * @param width			preferred width in pixels
	 * @param lines			preferred height in lines
	 * @param alwaysScroll	<code>true</code> to show the scroll bars always
	 * @return				scroller around the component
	 */
	public static JScrollPane getScroller(Component c, int width, int lines, boolean alwaysScroll) {
		JScrollPane scroller = alwaysScroll ? new JScrollPane(c,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS)
				: new JScrollPane(c);
		scroller.setPreferredSize(new Dimension(width, lines * defaultLineHeight));
		return scroller;
	}

	/**
	 * Keeps the component at its preferred width.
	 */
	public static void doNotGrowWidth(Component c) {
		c.setMaximumSize(new Dimension(c.getPreferredSize().width, c.getMaximumSize().height));
	}
}
