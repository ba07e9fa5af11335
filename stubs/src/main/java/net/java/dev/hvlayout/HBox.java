/*
 * Stand-in for the HBox class of the hvlayout form layout library, which no registry serves: a
 * panel laying out its children from left to right.
 */
package net.java.dev.hvlayout;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Row of components, never higher than it wants to be.
 */
public class HBox extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Children side by side, the ones that can grow sharing the width.
	 */
	public HBox() {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
	}

	/**
	 * Children side by side at their own width.
	 * 
	 * @param placement	1 places them on the left, 2 on the right
	 */
	public HBox(int placement) {
		super(new FlowLayout(placement == 2 ? FlowLayout.RIGHT : FlowLayout.LEFT, 0, 0));
	}

	@Override
	public Dimension getMaximumSize() {
		return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
	}
}
