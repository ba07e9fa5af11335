/*
 * Stand-in for the VLayout class of the hvlayout form layout library, which no registry serves:
 * stacks the children of a container from top to bottom.
 */
package net.java.dev.hvlayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * Children top to bottom, each as wide as the container; extra height goes to the children that can
 * grow (scrollers and split panes).
 */
public class VLayout implements LayoutManager {

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		Insets insets = parent.getInsets();
		Dimension size = new Dimension(0, 0);
		for (Component c : parent.getComponents()) {
			Dimension pref = c.getPreferredSize();
			size.width = Math.max(size.width, pref.width);
			size.height += pref.height;
		}
		size.width += insets.left + insets.right;
		size.height += insets.top + insets.bottom;
		return size;
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {
		Insets insets = parent.getInsets();
		int growing = 0;
		for (Component c : parent.getComponents()) {
			if (canGrow(c))
				growing++;
		}
		int extra = parent.getHeight() - preferredLayoutSize(parent).height;
		int width = parent.getWidth() - insets.left - insets.right;
		int y = insets.top;
		for (Component c : parent.getComponents()) {
			int height = c.getPreferredSize().height;
			if (growing > 0 && canGrow(c))
				height = Math.max(0, height + extra / growing);
			c.setBounds(insets.left, y, width, height);
			y += height;
		}
	}

	private static boolean canGrow(Component c) {
		return c instanceof JScrollPane || c instanceof JSplitPane;
	}
}
