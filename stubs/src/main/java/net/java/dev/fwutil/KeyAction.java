/*
 * Stand-in for the KeyAction class of the fwutil Swing application framework, which no registry
 * serves: binds a key stroke to a button's action listener.
 */
package net.java.dev.fwutil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;

/**
 * Action that acts as a click on the button, while the button is enabled.
 */
public class KeyAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final JButton button;

	private final ActionListener listener;

	public KeyAction(JButton button, ActionListener listener) {
		this.button = button;
		this.listener = listener;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (button.isEnabled())
			listener.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED,
					button.getActionCommand()));
	}
}
