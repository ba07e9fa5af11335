/*
 * Window for browsing one JMS queue: a messages table with refresh, save and delete buttons,
 * beside a pane that shows the properties and body of the selected message. Button presses and the
 * F5 key reach actionPerformed and are passed on to MsgsTable. Table selection changes reach
 * valueChanged, which fills the message pane. Divider positions of both split panes are read from
 * Settings when the window is built and written back in dispose, under keys that contain the
 * window title. The constructor shows the window and then starts the first load of messages.
 */
package nl.meltavex.mario.tools.jbossmon;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.java.dev.fwutil.KeyAction;
import net.java.dev.fwutil.Log;
import net.java.dev.fwutil.MFrame;
import net.java.dev.fwutil.Settings;
import net.java.dev.hvlayout.FormUI;
import net.java.dev.hvlayout.HBox;
import net.java.dev.hvlayout.HVProps;
import net.java.dev.hvlayout.VBox;
import net.java.dev.hvlayout.VLayout;

import nl.meltavex.mario.tools.JmsUtil;
import nl.meltavex.mario.tools.MarioContext;
import nl.meltavex.mario.tools.xml.XmlTextPane;

/**
 * JMS queue browser window
 * 
 */
public class QBrowser extends MFrame implements ActionListener, ListSelectionListener
{
  private static final long serialVersionUID = -6881929861927739100L;

  /**
   * Used in the debug log lines of setStatus.
   */
  private String            qname;

  private final JLabel      status;
  private final JLabel      msgTextStatus;
  private final JButton     brefresh;
  private final JButton     bsave;
  private final JButton     bdelete;
  private final MsgsTable   msgsTable;

  private final JSplitPane  viewSplit;
  private final JSplitPane  msgSplit;
  private final XmlTextPane tmsgText;
  private final JTextArea   tmsgProps;

  public QBrowser(final JbServerMon server, final MarioContext mc, final String qname)
  {
    super(server, "Browse queue " + qname);
    // The icon is set only when the logo image is loaded.
    if (ICITMon.ICITLogo != null)
      setIconImage(ICITMon.ICITLogo.getImage());
    this.qname = qname;
    final Container cp = getContentPane();
    cp.setLayout(new VLayout());

    // setup top panel
    VBox top = new VBox();

    // setup bottom panel
    VBox bottom = new VBox();

    // buttons
    HBox buttons = new HBox(1);
    brefresh = FormUI.getButton(this, "Refresh (F5)");
    // Makes F5 work anywhere in the window: the key stroke maps to the button object, and the
    // action map maps that same object to a KeyAction built from the button and this listener.
    InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
    inputMap.put(key, brefresh);
    getRootPane().getActionMap().put(brefresh, new KeyAction(brefresh, this));
    buttons.add(brefresh);
    top.add(buttons);
    // messages table
    msgsTable = new MsgsTable(mc, this, qname);
    // Each selection change of the table calls valueChanged.
    msgsTable.getSelectionModel().addListSelectionListener(this);
    top.add(HVProps.getScroller(msgsTable, 3 * HVProps.defaultLineWidth, 20, false));

    HBox com = new HBox();
    bsave = FormUI.getButton(this, "Save");
    com.add(bsave);
    bdelete = FormUI.getButton(this, "Delete");
    HBox delb = new HBox(2);
    delb.add(bdelete);
    com.add(delb);
    top.add(com);

    // message status
    msgTextStatus = FormUI.getLabel("Select a message from the table to show",
        2 * HVProps.defaultLineWidth);
    bottom.add(msgTextStatus);
    // message properties
    tmsgProps = new JTextArea();
    JScrollPane propsScroller = HVProps.getScroller(tmsgProps, 2 * HVProps.defaultLineWidth, 5, false);
    // message text
    tmsgText = new XmlTextPane();
    JScrollPane textScroller = HVProps.getScroller(tmsgText, 2 * HVProps.defaultLineWidth, 15, false);
    msgSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, propsScroller, textScroller);
    // The key contains the title, for example "Split location msgs: Browse queue orders", so each
    // queue keeps its own divider; dispose stores the value that is read back here as an Integer.
    Object divider = Settings.get("Split location msgs: " + getTitle());
    if (divider != null)
      msgSplit.setDividerLocation((Integer) divider);
    else
      msgSplit.setDividerLocation(HVProps.defaultLineHeight * 3);
    bottom.add(msgSplit);

    // main split panel
    viewSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, top, bottom);
    divider = Settings.get("Split location: " + getTitle());
    if (divider != null)
      viewSplit.setDividerLocation((Integer) divider);
    else
      viewSplit.setDividerLocation((int) (HVProps.defaultLineWidth * 2.5));
    cp.add(viewSplit);

    // status bar
    status = FormUI.getLabel("Initializing ...", 2 * HVProps.defaultLineWidth);
    // status must exist before the first refresh, because the retrieval thread writes its progress
    // here through setStatus.
    cp.add(status);

    // show window
    display(server);

    // Ready is soon replaced by the progress text of the load started next.
    status.setText("Ready");
    msgsTable.refresh();
  }

  public void setStatus(String status)
  {
    // Called from the retrieval thread as well as from this window; in debug mode each status is
    // also logged with the queue name.
    this.status.setText(status);
    if (Settings.appDebug)
      Log.log(qname + " Msgs - " + status);
  }

  @Override
  public void dispose()
  {
    // Divider positions are saved before the frame is released, so the next window for the same
    // queue opens with them.
    Settings.put("Split location msgs: " + getTitle(), msgSplit.getDividerLocation());
    Settings.put("Split location: " + getTitle(), viewSplit.getDividerLocation());
    // Stops any running load of messages.
    msgsTable.dispose();
    super.dispose();
  }

  /*
   * (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  @Override
  public void actionPerformed(ActionEvent ea)
  {
    if (ea.getSource() == brefresh)
      msgsTable.refresh();
    else if (ea.getSource() == bsave)
      msgsTable.saveSelectedMsgs();
    else if (ea.getSource() == bdelete)
      msgsTable.deleteSelectedMsgs();
  }

  public String getServer()
  {
    // Works only when the parent window is a JbServerMon; the table puts this URL in its component
    // name.
    return ((JbServerMon) parentWindow).getServerURL();
  }

  /**
   * show the text from the message
   * 
   * @param text
   */
  public void showMsgText(String text)
  {
    tmsgText.setText(text);
  }

  @Override
  public void valueChanged(ListSelectionEvent eLs)
  {
    // Ignoring adjusting events means a drag selection shows one message when the mouse is
    // released, not each row passed over.
    if (eLs.getValueIsAdjusting())
      return;
    // With several rows selected, the lowest displayed row is shown.
    showMessage(msgsTable.getSelectedMessage());
  }

  private void showMessage(final Message selMsg)
  {
    if (selMsg == null)
    {
      msgTextStatus.setText("No message selected.");
      tmsgText.setText("");
      tmsgProps.setText("");
    }
    else
    {
      try
      {
        // If the ID cannot be read, the label keeps its previous text.
        msgTextStatus.setText("Properties and contents of " + selMsg.getJMSMessageID());
      }
      catch (JMSException ex)
      {
      }
      Enumeration<?> enumer = null;
      try
      {
        enumer = selMsg.getPropertyNames();
      }
      catch (JMSException e1)
      {
        // If the property names cannot be read, the error text fills the properties area and the
        // listing below is skipped.
        tmsgProps.setText(Log.exception2String(e1));
      }
      if (enumer != null)
      {
        // Builds one "name: value" line per property; a failing getter puts an error text in place
        // of that value.
        StringBuilder props = new StringBuilder();
        while (enumer.hasMoreElements())
        {
          String propName = (String) enumer.nextElement();
          props.append(propName + ": ");
          String propValue = null;
          try
          {
            propValue = selMsg.getObjectProperty(propName).toString();
          }
          catch (JMSException e)
          {
            propValue = "Error: " + e.getLocalizedMessage();
          }
          props.append(propValue + "\n");
        }
        // An empty builder means the message has no properties of its own.
        if (props.length() > 0)
          tmsgProps.setText(props.toString());
        else
          tmsgProps.setText("No custom properties available for this message.");
      }
      tmsgText.setText(JmsUtil.getMessageContentsAsString(selMsg));
      // Moves the caret to the start so that a long body is shown from its top.
      tmsgText.setCaretPosition(0);
    }
  }
}
