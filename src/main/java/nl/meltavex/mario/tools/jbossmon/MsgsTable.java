/*
 * Shows the messages of one JMS queue in a sortable table that allows multiple selection, and acts
 * on the selection. Rows come from a MsgsTableModel built in the constructor. Each view row index
 * is turned into a model row through the row sorter before the model is asked for a message,
 * because sorting reorders the view but not the model. Save writes the bodies of the selected
 * messages to a file in the temp directory. Delete consumes each selected message from the queue
 * by message ID and then reloads the table.
 */
package nl.meltavex.mario.tools.jbossmon;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.RowSorterEvent;
import javax.swing.table.TableRowSorter;

import net.java.dev.fwutil.Log;
import net.java.dev.fwutil.MTable;
import net.java.dev.fwutil.UIMessages;
import net.java.dev.hvlayout.HVProps;

import nl.meltavex.mario.tools.JmsUtil;
import nl.meltavex.mario.tools.MarioContext;

public class MsgsTable extends MTable
{
  private static final long serialVersionUID = 4041311215845946673L;

  private MsgsTableModel tmodel;

  /**
   * Model index of the row selected when the sort order last changed, used to select the same
   * message again once the rows are re-sorted; -1 means none.
   */
  private int selectedModelRow = -1;

  public MsgsTable(final MarioContext mc, final QBrowser queueWindow, final String qname)
  {
    super("MsgsTable:" + queueWindow.getServer());
    tmodel = new MsgsTableModel(mc, queueWindow, qname);
    setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // The sorter is wrapped around the model before setModel, and this table registers as its
    // listener so that sorterChanged sees each sort.
    setRowSorter(new TableRowSorter<MsgsTableModel>(tmodel));
    getRowSorter().addRowSorterListener(this);
    setModel(tmodel);
    applyUIProps();
  }

  @Override
  public void sorterChanged(RowSorterEvent e)
  {
    super.sorterChanged(e);
    // The model row is read while the view still has the old order, because after sorting the same
    // view index points at another message.
    if (e.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED)
      selectedModelRow = getSelectedModelRow();
    // Example: model row 4 is shown at view row 0; after the order of 10 rows is reversed it sits
    // at view row 9, and selecting row 9 keeps the same message highlighted. A multiple selection
    // is replaced by this single row.
    if (e.getType() == RowSorterEvent.Type.SORTED && selectedModelRow > -1)
    {
      int row = getRowSorter().convertRowIndexToView(selectedModelRow);
      getSelectionModel().setSelectionInterval(row, row);
    }
  }

  protected void setDefaultUIProps()
  {
    // Widths are multiples of the default button width: with 80 this gives 120, 200 and 120 pixels
    // for ID, description and timestamp, and 80 for each later column.
    getColumnModel().getColumn(0).setPreferredWidth((int) (HVProps.defaultButtonWidth * 1.5));
    getColumnModel().getColumn(1).setPreferredWidth((int) (HVProps.defaultButtonWidth * 2.5));
    getColumnModel().getColumn(2).setPreferredWidth((int) (HVProps.defaultButtonWidth * 1.5));
    for (int i = 3; i < getColumnModel().getColumnCount(); i++)
    {
      getColumnModel().getColumn(i).setPreferredWidth(HVProps.defaultButtonWidth);
    }
    // Sorting starts on the timestamp column, newest first; the model reports that column as Date,
    // so the order is by time and not by text.
    ArrayList<RowSorter.SortKey> s = new ArrayList<RowSorter.SortKey>();
    s.add(new RowSorter.SortKey(2, SortOrder.DESCENDING));
    getRowSorter().setSortKeys(s);
  }

  public int getSelectedModelRow()
  {
    // JTable reports the lowest selected view row, so with several rows selected this is the top
    // one as displayed. The result is -1 when nothing is selected, and the model turns that into a
    // null message.
    int selRow = getSelectedRow();
    if (selRow > -1)
      selRow = getRowSorter().convertRowIndexToModel(selRow);
    return selRow;
  }

  @Override
  public void dispose()
  {
    // Stops a running load and empties the model before the table itself is released.
    tmodel.dispose();
    super.dispose();
  }

  /**
   * get selected message
   */
  public Message getSelectedMessage()
  {
    return tmodel.getSelectedMessage(getSelectedModelRow());
  }

  /**
   * perform a refresh of the messages table
   */
  public void refresh()
  {
    // A model row remembered for re-selection means nothing once the rows are loaded again.
    selectedModelRow = -1;
    // The load runs on its own thread, so the rows change later; a call while a load is still
    // running is ignored by the model.
    tmodel.refresh();
  };

  /**
   * get number(s) of selected row(s)
   */
  public int[] getSelectedModelRows()
  {
    // Gives null rather than an empty array when nothing is selected, and save and delete both
    // test for null. Order follows the view, so the file and the deletes follow the displayed
    // order.
    int[] selRows = getSelectedRows();
    if (selRows == null || selRows.length == 0)
      return null;
    else
    {
      int[] modelRows = new int[selRows.length];
      for (int i = 0; i < selRows.length; i++)
      {
        modelRows[i] = getRowSorter().convertRowIndexToModel(selRows[i]);
      }
      return modelRows;
    }
  }

  /**
   * save all selected messages (text) to file
   */
  public void saveSelectedMsgs()
  {
    int[] selMsgs = getSelectedModelRows();
    if (selMsgs == null)
    {
      UIMessages.showUserErrorMessage(this,
          "No selection",
          "One or more messages must be selected to save.");
    }
    else
    {
      boolean openErr = false;
      int i = 0;
      final String qname = tmodel.qName;
      // Example: queue "orders" is written to orders.queue in java.io.tmpdir; the file is
      // overwritten on each save, not appended to.
      final File msgsFile = new File(System.getProperty("java.io.tmpdir"), qname + ".queue");
      try (final BufferedWriter bWriter = new BufferedWriter(new FileWriter(msgsFile)))
      {
        // Each body is followed by a dashed separator line ending in CRLF so that messages can be
        // told apart in the file. An exception leaves the loop, messages already written stay in
        // the file, and try-with-resources closes the writer.
        for (; !openErr && i < selMsgs.length; i++)
        {
          final Message m = tmodel.getSelectedMessage(selMsgs[i]);
          bWriter.write(JmsUtil.getMessageContentsAsString(m));
          bWriter.flush();
          Log.log("Saved message " + m.getJMSMessageID());
          bWriter.write("--------------------------------------------------------------\r\n");
          bWriter.flush();
        }
      }
      catch (final Exception ex)
      {
        Log.logError(ex);
        openErr = true;
      }
      if (openErr)
        UIMessages.showErrorMessage(this,
            "Save failed",
            "Message(s) could not be saved to file " + msgsFile.getAbsolutePath());
      else
        UIMessages.showMessage(this,
            "Message saved",
            "Message(s) saved to file " + msgsFile.getAbsolutePath());
    }
  }

  /**
   * delete all selected messages from queue
   */
  public void deleteSelectedMsgs()
  {
    int[] selMsgs = getSelectedModelRows();
    if (selMsgs == null)
    {
      UIMessages.showUserErrorMessage(this,
          "No selection",
          "One or more messages must be selected to delete.");
    }
    else
    {
      boolean openErr = false;
      int i = 0;
      final MarioContext mc = tmodel.mc;
      final String qname = tmodel.qName;
      Connection c = null;
      try
      {
        // Uses the same JNDI name as the model's browse, "queue/" plus the queue name; credentials
        // are passed only when a user name is set.
        final Queue q = (Queue) mc.ic.lookup("queue/" + qname);
        final ConnectionFactory cf = JmsUtil.getConnectionFactory(mc.ic);
        if (mc.userName != null)
          c = cf.createConnection(mc.userName, mc.passWord);
        else
          c = cf.createConnection();
        // A non-transacted auto-acknowledge session makes each successful receive final, and the
        // connection must be started before any consumer gets a message.
        final Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        c.start();
        for (; !openErr && i < selMsgs.length; i++)
        {
          final Message m = tmodel.getSelectedMessage(selMsgs[i]);
          // The selector matches only the message with this ID, so other messages stay on the
          // queue.
          final MessageConsumer consumer = s.createConsumer(q,
              "JMSMessageID" + " = '" + m.getJMSMessageID() + "'");
          // receiving with auto-acknowledge removes the message from the queue
          final Message removed = consumer.receive(1000);
          consumer.close();
          if (removed != null)
            Log.log("Deleted message " + m.getJMSMessageID());
        }
      }
      catch (final Exception ex)
      {
        Log.logError(ex);
        openErr = true;
      }
      finally
      {
        // Runs whether or not an exception was thrown.
        JmsUtil.closeConnection(c);
      }
      // The reload runs even after a failure, so the table shows what is left on the queue.
      refresh();
      if (openErr)
        UIMessages.showErrorMessage(this,
            "Delete failed",
            "The selected messages could not be removed from the queue");
      else
        UIMessages.showMessage(this,
            "Messages removed",
            "The selected messages where removed from the queue");
    }
  }

}
