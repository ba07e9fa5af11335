/*
 * Stand-in for the VBox class of the hvlayout form layout library, which no registry serves: a
 * panel laying out its children from top to bottom.
 */
package net.java.dev.hvlayout;

import javax.swing.JPanel;

/**
 * Column of components, laid out by {@link VLayout}.
 */
public class VBox extends JPanel {

	private static final long serialVersionUID = 1L;

	public VBox() {
		super(new VLayout());
	}
}
