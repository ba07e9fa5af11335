/*
 * Stand-in for the SortKeyPersistenceDelegate of the fwutil Swing application framework, which no
 * registry serves: lets XMLEncoder write a RowSorter.SortKey, which has no default constructor.
 */
package net.java.dev.fwutil;

import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;

import javax.swing.RowSorter;

/**
 * Writes a sort key as <code>new SortKey(column, sortOrder)</code>.
 */
public class SortKeyPersistenceDelegate extends PersistenceDelegate {

	@Override
	protected Expression instantiate(Object oldInstance, Encoder out) {
		RowSorter.SortKey key = (RowSorter.SortKey) oldInstance;
		return new Expression(key, RowSorter.SortKey.class, "new",
				new Object[] { key.getColumn(), key.getSortOrder() });
	}
}
