/*
 * Shows a ServerQueueMon for one server as a sortable table. The constructor creates the monitor
 * and installs it as the model, together with a row sorter. setDefaultUIProps sets column widths
 * and an ascending sort on the queue name. dispose stops the monitor before the table itself.
 */
package nl.meltavex.mario.tools.jbossmon;

import java.util.ArrayList;
import java.util.List;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableRowSorter;

import net.java.dev.fwutil.MTable;
import net.java.dev.hvlayout.HVProps;

import nl.meltavex.mario.tools.MarioContext;

public class ServerQueueTable extends MTable {
	
	private static final long serialVersionUID = -3779923231327056573L;

	private final ServerQueueMon monitor;
	
	public ServerQueueTable(MarioContext mc, JbServerMon serverWindow) { 
		super( "QueueTable:" + serverWindow.getServerURL());
		monitor = new ServerQueueMon(mc, serverWindow);
		setModel(monitor);
		setRowSorter( new TableRowSorter<ServerQueueMon>(monitor)); 
		applyUIProps();
	}
	
	public ServerQueueMon getMonitor() { return monitor; }
	
	protected void setDefaultUIProps() {
		getColumnModel().getColumn(0).setPreferredWidth( HVProps.defaultButtonWidth * 2);
		getColumnModel().getColumn(1).setPreferredWidth( HVProps.defaultButtonWidth);
		getColumnModel().getColumn(2).setPreferredWidth( HVProps.defaultButtonWidth);
		for (int ctr = 3; ctr < getColumnModel().getColumnCount(); ctr++) {
			getColumnModel().getColumn(ctr).setPreferredWidth( HVProps.defaultButtonWidth / 2);
		}
		// Replaces the half width the loop gave the total messages column.
		getColumnModel().getColumn(5).setPreferredWidth( HVProps.defaultButtonWidth);
		
		// Set sort order
		List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
	    sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
	    getRowSorter().setSortKeys(sortKeys);
	}
	
	public String getSelectedQueue() {
		String qName = null;
		if (getSelectedRow() > -1) {
			// JTable.getValueAt maps the sorted view row to its model row, so the name matches the
			// selected line.
			qName = (String) getValueAt(getSelectedRow(), 0);
		}
		return qName;
	}

	@Override
	public void dispose() {
		monitor.dispose();
		super.dispose();
	}
}
