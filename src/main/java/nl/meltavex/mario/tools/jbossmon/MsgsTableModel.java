/*
 * Holds JMS messages browsed from one queue and shows seven header fields of each as table
 * columns. refresh starts a RetrieveMessagesTask on a new thread. The task opens its own
 * connection and reads the queue through a QueueBrowser, which leaves the messages on the queue.
 * It reports progress to the owning QBrowser and at the end swaps the new list into data on the
 * Swing thread. Only one task runs at a time, and dispose asks the current task to stop before
 * clearing the rows.
 */
package nl.meltavex.mario.tools.jbossmon;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import net.java.dev.fwutil.Log;

import nl.meltavex.mario.tools.JmsUtil;
import nl.meltavex.mario.tools.MarioContext;

public class MsgsTableModel extends AbstractTableModel
{
  private static final long serialVersionUID = -5213737889510380104L;

  /**
   * mc and qName are public because MsgsTable reads them to open its own connection for deletes.
   */
  public MarioContext       mc;

  /**
   * Reference to the constructing window
   */
  private final QBrowser   queueWindow;

  /**
   * Name of the queue being browsed
   */
  public String             qName;

  /**
   * Hold queue messages
   */
  private List<Message>     data;

  /**
   * Task doing the refresh
   */
  private RetrieveMessagesTask refreshTask = null;

  public MsgsTableModel(final MarioContext mc, final QBrowser queueWindow, final String qname)
  {
    this.mc = mc;
    this.queueWindow = queueWindow;
    this.qName = qname;
    data = new ArrayList<Message>();
  }

  @Override
  public int getColumnCount()
  {
    // Must agree with getColumnName, getColumnClass and getValueAt, which each handle columns 0 to
    // 6.
    return 7;
  }

  @Override
  public String getColumnName(int column)
  {
    String name;
    switch (column)
    {
      case 0:
        name = "JMS ID";
        break;
      case 1:
        name = "Description";
        break;
      case 2:
        name = "Timestamp";
        break;
      case 3:
        name = "Delivery Mode";
        break;
      case 4:
        name = "Expiration";
        break;
      case 5:
        name = "Priority";
        break;
      case 6:
        name = "Correlation ID";
        break;
      default:
        name = "Unknown";
        break;
    }
    return name;
  }

  @Override
  public Class<?> getColumnClass(int column)
  {
    // Date and Integer columns let the row sorter compare by value; MsgsTable sorts column 2 this
    // way by default.
    Class<?> type;
    switch (column)
    {
      case 2:
        type = Date.class;
        break;
      case 3:
        type = Integer.class;
        break;
      case 4:
        type = Date.class;
        break;
      case 5:
        type = Integer.class;
        break;
      default:
        type = String.class;
        break;
    }
    return type;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    Message m = data.get(rowIndex);
    Object v = null;
    try
    {
      switch (columnIndex)
      {
        case 0:
          v = m.getJMSMessageID();
          break;
        case 1:
          v = m.toString();
          break;
        case 2:
          // JMS times are milliseconds since the epoch, so they are wrapped in Date; an expiration
          // of 0, which JMS uses for a message that never expires, shows as the epoch itself.
          v = new Date(m.getJMSTimestamp());
          break;
        case 3:
          // The int header values are boxed to Integer, matching getColumnClass.
          v = m.getJMSDeliveryMode();
          break;
        case 4:
          v = new Date(m.getJMSExpiration());
          break;
        case 5:
          v = m.getJMSPriority();
          break;
        case 6:
          v = m.getJMSCorrelationID();
          break;
        default:
          v = "Unknown column value";
          break;
      }
    }
    catch (JMSException e)
    {
      // A failing getter shows the text Error in that cell instead of throwing into the table.
      v = "Error";
    }
    return v;
  }

  @Override
  public int getRowCount()
  {
    return data.size();
  }

  /**
   * get selected message
   * 
   * @param rowIndex
   */
  public Message getSelectedMessage(int rowIndex)
  {
    // -1, the no-selection value from MsgsTable, gives null; any other index must lie within the
    // current list.
    if (rowIndex > -1)
      return data.get(rowIndex);
    else
      return null;
  }

  /**
   * spawn a thread to get new message details
   */
  public void refresh()
  {
    // isRunning is already true from the task's constructor, so a second call made before the new
    // thread starts is also ignored.
    if (refreshTask != null && refreshTask.isRunning())
      return;
    refreshTask = new RetrieveMessagesTask();
    new Thread(refreshTask).start();
  }

  /**
   * Let view do an repeated update
   */
  private void tableUpdated()
  {
    // Listeners are notified on the Swing thread because this is called from the retrieval thread.
    SwingUtilities.invokeLater(this::fireTableDataChanged);
  }

  class RetrieveMessagesTask implements Runnable
  {
    /**
     * Both flags are volatile because one thread writes them and another reads them.
     */
    private volatile boolean stop;
    private volatile boolean running;

    public RetrieveMessagesTask()
    {
      stop = false;
      running = true;
    }

    public void stopRetrieving()
    {
      stop = true;
    }

    public boolean isRunning()
    {
      return running;
    }

    @Override
    public void run()
    {
      running = true;
      queueWindow.setStatus("Refreshing messages table ...");
      // The list is swapped in one assignment on the Swing thread after browsing ends; until then
      // the old list stays in data.
      final List<Message> messages = getMessages(mc, qName);
      SwingUtilities.invokeLater(() -> {
        data = messages;
        fireTableDataChanged();
      });
      // running is cleared once the swap has been queued, and from then on refresh accepts a new
      // task.
      running = false;
    }

    private List<Message> getMessages(MarioContext mc, String qname)
    {
      Connection c = null;
      final LinkedList<Message> queueMessages = new LinkedList<Message>();
      try
      {
        Queue q = (Queue) mc.ic.lookup("queue/" + qname);
        ConnectionFactory cf = JmsUtil.getConnectionFactory(mc.ic);
        if (mc.userName != null)
          c = cf.createConnection(mc.userName, mc.passWord);
        else
          c = cf.createConnection();
        // The messages are only browsed, so no message is removed; credentials are passed only
        // when a user name is set.
        final Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        final QueueBrowser b = s.createBrowser(q);
        Enumeration<?> messages = b.getEnumeration();
        int msgCounter = 0;
        long lastUpdate = System.currentTimeMillis();
        // stop is checked between messages, so after dispose the loop ends after the current one,
        // and the messages read so far are still returned.
        while (messages.hasMoreElements() && !stop)
        {
          Message m = (Message) messages.nextElement();
          queueMessages.add(m);
          msgCounter++;
          // Status updates every 10 messages and the table at most once a second. Example: if
          // message 40 arrives 1.2 s after the last table update, the table is notified and the
          // timer restarts.
          if (msgCounter % 10 == 0)
          {
            queueWindow.setStatus("Refreshing messages table, messages retrieved: " + msgCounter);
            if (System.currentTimeMillis() - lastUpdate > 1000)
            {
              tableUpdated();
              lastUpdate = System.currentTimeMillis();
            }
          }
        }
        queueWindow.setStatus("Messages table refreshed, got " + msgCounter + " messages.");
        b.close();
      }
      catch (Exception e)
      {
        Log.logError("Could not get messages from queue " + qname + ": "
            + Log.exception2String(e));
        // On any failure the result is an empty list, so the table is emptied rather than left
        // with the old rows.
        return new LinkedList<Message>();
      }
      finally
      {
        // Closes the connection on both paths, including after an exception.
        JmsUtil.closeConnection(c);
      }
      return queueMessages;
    }
  }

  public void dispose()
  {
    if (refreshTask != null)
    {
      refreshTask.stopRetrieving();
    }
    // Empties the list currently held in data.
    data.clear();
  }

}
