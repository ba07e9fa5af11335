/*
 * Stand-in for the MFrame class of the fwutil Swing application framework, which no registry
 * serves: a JFrame that knows its parent window and its child windows.
 */
package net.java.dev.fwutil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

/**
 * Application window; disposing it disposes its child windows first.
 */
public class MFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	protected MFrame parentWindow;

	protected final List<MFrame> childWindows = new ArrayList<MFrame>();

	/**
	 * @param parent	window this one belongs to, or <code>null</code>
	 * @param title		window title
	 */
	public MFrame(MFrame parent, String title) {
		super(title);
		parentWindow = parent;
		if (parent != null)
			parent.childWindows.add(this);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/**
	 * Packs the window, places it by the given window and shows it.
	 * 
	 * @param parent	window to place it by, or <code>null</code> for the middle of the screen
	 */
	public void display(MFrame parent) {
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	@Override
	public void dispose() {
		for (MFrame child : new ArrayList<MFrame>(childWindows))
			child.dispose();
		if (parentWindow != null)
			parentWindow.childWindows.remove(this);
		super.dispose();
	}
}
