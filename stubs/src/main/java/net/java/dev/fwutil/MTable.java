/*
 * Stand-in for the MTable class of the fwutil Swing application framework, which no registry
 * serves: a JTable whose column widths and sort keys are kept in the Settings under its name.
 */
package net.java.dev.fwutil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.RowSorter;

/**
 * Table that remembers its column widths and sort order.
 */
public class MTable extends JTable {

	private static final long serialVersionUID = 1L;

	private final String name;

	/**
	 * @param name	name the table's settings are stored under
	 */
	public MTable(String name) {
		this.name = name;
	}

	/**
	 * Restores the stored column widths and sort keys, or sets the defaults when none are stored.
	 */
	@SuppressWarnings("unchecked")
	public void applyUIProps() {
		List<Integer> widths = (List<Integer>) Settings.get(name + " column widths");
		if (widths == null) {
			setDefaultUIProps();
			return;
		}
		for (int i = 0; i < widths.size() && i < getColumnModel().getColumnCount(); i++)
			getColumnModel().getColumn(i).setPreferredWidth(widths.get(i));
		List<RowSorter.SortKey> sortKeys = (List<RowSorter.SortKey>) Settings.get(name + " sort keys");
		if (sortKeys != null && getRowSorter() != null)
			getRowSorter().setSortKeys(sortKeys);
	}

	/**
	 * Sets the column widths and sort keys used when none are stored.
	 */
	protected void setDefaultUIProps() {
	}

	/**
	 * Stores the column widths and sort keys.
	 */
	public void dispose() {
		ArrayList<Integer> widths = new ArrayList<Integer>();
		for (int i = 0; i < getColumnModel().getColumnCount(); i++)
			widths.add(getColumnModel().getColumn(i).getWidth());
		Settings.put(name + " column widths", widths);
		if (getRowSorter() != null)
			Settings.put(name + " sort keys",
					new ArrayList<RowSorter.SortKey>(getRowSorter().getSortKeys()));
	}
}
