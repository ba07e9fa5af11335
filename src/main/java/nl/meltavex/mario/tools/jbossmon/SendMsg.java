/*
 * Sends one or more JMS messages to a named queue from a small window, either as text messages
 * carrying the editor text or as object messages built by decoding the editor text as java.beans
 * XML. Start checks the count and delay fields, disables itself and runs a SendMsgsTask on a new
 * thread. That task looks up the queue and connection factory through the parent monitor's
 * context, sends in a loop and re-enables Start when it ends. Stop and dispose both set a volatile
 * flag that the loop checks before each message. getMsgText and getObjectMessage convert between
 * an object and its XML text, so a generated example can be edited and then sent back as an
 * object.
 */
package nl.meltavex.mario.tools.jbossmon;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.java.dev.fwutil.Log;
import net.java.dev.fwutil.MFrame;
import net.java.dev.fwutil.Settings;
import net.java.dev.fwutil.UIMessages;
import net.java.dev.hvlayout.FormUI;
import net.java.dev.hvlayout.HBox;
import net.java.dev.hvlayout.HVProps;
import net.java.dev.hvlayout.VLayout;

import nl.meltavex.mario.tools.ExampleMsgObject;
import nl.meltavex.mario.tools.JmsUtil;
import nl.meltavex.mario.tools.MarioContext;
import nl.meltavex.mario.tools.xml.XmlTextPane;

/**
 * The window to send a JMS message
 */
public class SendMsg extends MFrame implements ActionListener {
	private static final long serialVersionUID = 226657691688489390L;

	// Queue name
	private final String qname;

	// Buttons, labels etc.
	private final JLabel status, ltextDescription;
	private final JButton bstart, bstop, bgenMsgText;
	private final XmlTextPane tmsgText;
	private final JTextField tnumberOfMsgs, tsendDelay;
	/**
	 * bgenerateId only matters for object messages, where run casts the decoded object to
	 * ExampleMsgObject to set a new UUID.
	 */
	private final JCheckBox bgenerateId, buseTextMsg;

	// Format for date in string
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	// Task and thread to send message(s)
	private Thread sendMsgsThread = null;
	/**
	 * Holds the most recent task even after its thread ends, so dispose and the Stop button always
	 * have a task to signal once one run has started.
	 */
	private SendMsgsTask sendMsgsTask = null;

	public SendMsg(final JbServerMon parent, final String qname) {
		super(parent, "Send message to " + qname);
		if (ICITMon.ICITLogo != null) {
			setIconImage(ICITMon.ICITLogo.getImage());
		}
		this.qname = qname;

		// Layout window
		final Container cp = getContentPane();
		cp.setLayout(new VLayout());
		final HBox hsendMsgType = new HBox();
		buseTextMsg = FormUI.getCheckBox(this, "Send JBoss text message",
				HVProps.defaultButtonWidth * 2);
		// Text mode is the default, so the button and description start out with text-mode
		// wording.
		buseTextMsg.setSelected(true);
		hsendMsgType.add(buseTextMsg);
		bgenMsgText = FormUI.getWideButton("Generate example text");
		bgenMsgText.addActionListener(this);
		hsendMsgType.add(bgenMsgText);
		cp.add(hsendMsgType);
		ltextDescription = FormUI.getLabel("ICIT Example Message XML", 0);
		cp.add(ltextDescription);
		tmsgText = new XmlTextPane();
		tmsgText.setText("Sample text");
		cp.add(HVProps.getScroller(tmsgText, HVProps.defaultLineWidth * 3, 20,
				false));
		bgenerateId = FormUI.getCheckBox(
				"Generate new message ID for each message",
				HVProps.defaultLineWidth);
		bgenerateId.setSelected(true);
		cp.add(bgenerateId);
		final HBox hnumberOfMsgs = new HBox();
		tnumberOfMsgs = FormUI.getTextField("1", HVProps.defaultButtonWidth);
		HVProps.doNotGrowWidth(tnumberOfMsgs);
		hnumberOfMsgs.add(tnumberOfMsgs);
		hnumberOfMsgs.add(FormUI.getLabel("Number of messages",
				HVProps.defaultButtonWidth * 2, false, true));
		cp.add(hnumberOfMsgs);

		final HBox hsendDelay = new HBox();
		tsendDelay = FormUI.getTextField("1", HVProps.defaultButtonWidth);
		HVProps.doNotGrowWidth(tsendDelay);
		hsendDelay.add(tsendDelay);
		hsendDelay.add(FormUI.getLabel(
				"Delay between messages (in milliseconds)",
				HVProps.defaultButtonWidth * 2, false, true));
		cp.add(hsendDelay);

		final HBox hbuttons = new HBox();
		bstart = FormUI.getButton(this, "Start");
		hbuttons.add(bstart);
		bstop = FormUI.getButton(this, "Stop");
		// Stop starts disabled; the task enables it only once it has a message to send and
		// disables it again when it finishes.
		bstop.setEnabled(false);
		hbuttons.add(bstop);
		cp.add(hbuttons);
		status = FormUI.getLabel("Initializing ...",
				2 * HVProps.defaultLineWidth);
		cp.add(status);

		// Show window
		display(parent);
		// Set after display(parent) so the window shows "Initializing ..." until layout and
		// display are done.
		status.setText("Ready");
		tmsgText.requestFocus();
	}

	// Show info in status
	public void setStatus(final String info) {
		status.setText(info);
		// If debug then log message in Log window
		if (Settings.appDebug) {
			Log.log(qname + " - " + info);
		}
	}

	@Override
	public void actionPerformed(final ActionEvent evt) {
		if (evt.getSource() == bgenMsgText) {
			if (buseTextMsg.isSelected()) {
				tmsgText.setText("Sample text for text message generated at "
						+ dateFormat.format(new Date()));
			} else {
				// Generate example value object XML
				final ExampleMsgObject emo = new ExampleMsgObject();
				emo.generateValues();
				final String msgText = getMsgText(emo);
				if (msgText != null) {
					tmsgText.setText(msgText);
				}
			}
		} else if (evt.getSource() == bstart) {
			sendMsgs();
		} else if (evt.getSource() == bstop) {
			// Stop is enabled only from inside a running task, so sendMsgsTask is already set when
			// this is clicked.
			sendMsgsTask.stopSending();
		} else if (evt.getSource() == buseTextMsg) {
			// Text messages carry no object to put an ID in, so the option is cleared and
			// disabled; switching back re-enables it but leaves it unchecked.
			if (buseTextMsg.isSelected()) {
				bgenerateId.setEnabled(false);
				bgenerateId.setSelected(false);
				bgenMsgText.setText("Generate example text");
				ltextDescription.setText("Text to send with JBoss Text Message");
			} else {
				ltextDescription.setText("Example Message XML");
				bgenerateId.setEnabled(true);
				bgenMsgText.setText("Generate Example Message XML");
			}
		}
	}

	// Close window
	@Override
	public void dispose() {
		// Stop sending messages
		if (sendMsgsTask != null) {
			// The loop sees the flag only before its next message, and the thread is not joined,
			// so a send already in progress can finish after the window is gone.
			sendMsgsTask.stopSending();
		}
		// Make sure window is closed
		super.dispose();
	}

	// Send message the number of times specified
	private void sendMsgs() {
		int numberOfMsgs = 0;
		int sleepTime = 0;
		try {
			// Parses a plain decimal integer, e.g. "10" gives 10, while "1.5", "" or spaces throw
			// NumberFormatException and stop here.
			numberOfMsgs = Integer.valueOf(tnumberOfMsgs.getText());
		} catch (NumberFormatException nfe) {
			setStatus("Number of messages is invalid, must be a valid number.");
			return;
		}
		// Zero or negative counts are rejected; a delay of 0 is accepted below and means no sleep
		// between sends.
		if (numberOfMsgs < 1) {
			setStatus("Number of messages must be greater then 0.");
			return;
		}
		try {
			sleepTime = Integer.valueOf(tsendDelay.getText());
		} catch (NumberFormatException nfe) {
			setStatus("Send delay is invalid, must be a valid number.");
			return;
		}
		if (sleepTime < 0) {
			setStatus("Send delay must be greater then or equal to 0.");
			return;
		}
		setStatus("Preparing to send messages.");
		// Disabled before the thread starts so a second click cannot launch a parallel task; the
		// task re-enables it when it ends or when decoding fails.
		bstart.setEnabled(false);
		sendMsgsTask = new SendMsgsTask(numberOfMsgs, sleepTime,
				buseTextMsg.isSelected(), bgenerateId.isSelected());
		sendMsgsThread = new Thread(sendMsgsTask);
		sendMsgsThread.start();
	}

	// Task and thread to send msg
	private class SendMsgsTask implements Runnable {
		/**
		 * Count, delay and both options are copied from the form at Start, so later edits to those
		 * fields do not affect a running send.
		 */
		private int numberOfMsgs, sleepTime;
		private boolean useTextMsg = false, generateId = false;
		/**
		 * volatile so a stop set on the event thread is seen by the sending thread at its next
		 * loop check.
		 */
		private volatile boolean stop = false;
		/**
		 * Decoded once per run, and the same object is reused for every message, with only its
		 * UUID changed when generateId is set.
		 */
		private Serializable msgObject = null;

		public SendMsgsTask(final int numberOfMsgs, final int sleepTime,
				final boolean useTextMsg, final boolean generateId) {
			this.numberOfMsgs = numberOfMsgs;
			this.sleepTime = sleepTime;
			this.useTextMsg = useTextMsg;
			this.generateId = generateId;
		}

		public void stopSending() {
			stop = true;
		}

		@Override
		public void run() {
			// MarioContext objects
			MarioContext mc = null;
			Connection cnn = null;
			// Message text
			final String msgText = tmsgText.getText();
			// Message to send, object if not using text message
			if (!useTextMsg) {
				// On failure getObjectMessage has already shown the error; Start is restored and
				// Stop was never enabled.
				msgObject = getObjectMessage(msgText);
				if (msgObject == null) {
					bstart.setEnabled(true);
					return;
				}
			}
			bstop.setEnabled(true);
			// Set values
			try {
				// Get mario context
				mc = ((JbServerMon) parentWindow).getMonTable().getMonitor()
						.getMC();
				// Get Queue object
				final Queue queue = (Queue) mc.ic.lookup("queue/" + qname);
				// Get connection
				final ConnectionFactory cf = JmsUtil.getConnectionFactory(mc.ic);
				// With no user name the connection is created without credentials.
				if (mc.userName != null) {
					cnn = cf.createConnection(mc.userName, mc.passWord);
				} else {
					cnn = cf.createConnection();
				}
				// Create session
				final Session session = cnn.createSession(false,
						Session.AUTO_ACKNOWLEDGE);
				// Get sender
				final MessageProducer sender = session.createProducer(queue);
				int i = 0;
				// For example, with numberOfMsgs 3 and stop set during the second send, the loop
				// exits after that message with i at 2.
				while (stop == false && i < numberOfMsgs) {
					// Create message
					Message msg = null;
					if (useTextMsg) {
						msg = session.createTextMessage(msgText);
					} else {
						// Set message ID
						if (generateId) {
							((ExampleMsgObject) msgObject).setUuid(UUID
									.randomUUID().toString());
						}
						// The object is passed to createObjectMessage after its UUID is set, so
						// each message carries the UUID set just before it.
						msg = session.createObjectMessage(msgObject);
					}
					// Send message
					sender.send(msg);
					// Get ID
					final String messageID = msg.getJMSMessageID();
					// The message ID is read after send because the JMS provider assigns it during
					// send.
					setStatus("Message " + (i + 1) + " of " + numberOfMsgs
							+ " sent, JMS Message ID = " + messageID);
					i++;
					// Wait
					if (sleepTime > 0) {
						try {
							// An interrupt is ignored, so the loop goes on unless the stop flag is
							// set.
							Thread.sleep(sleepTime);
						} catch (final InterruptedException ex) {
						}
					}
				}
			} catch (final Exception e) {
				// Any failure in lookup, connecting or sending ends the whole run, and messages
				// already sent stay on the queue.
				setStatus("Error during sending of message(s): "
						+ e.getLocalizedMessage());
				Log.logError(e);
			} finally {
				// cnn is still null here if the failure came before createConnection.
				JmsUtil.closeConnection(cnn);
			}
			// Reached after both normal completion and the catch, so the buttons are restored
			// either way.
			bstart.setEnabled(true);
			bstop.setEnabled(false);
		}
	}

	// Return ObjectMessage
	private Serializable getObjectMessage(final String msgText) {
		ByteArrayInputStream bais = null;
		try {
			// XMLDecoder reads bytes, so the text is encoded as UTF-8 first.
			bais = new ByteArrayInputStream(msgText.getBytes("UTF-8"));
		} catch (final UnsupportedEncodingException uee) {
			Log.logError(uee);
			UIMessages.showErrorMessage(this, "UTF-8 not supported",
					"The required encoding UTF-8 for XML is not supported.");
			return null;
		}
		final XMLDecoder d = new XMLDecoder(bais);
		Object decoded = null;
		try {
			// Any exception while decoding becomes a null result and leads to the "not valid"
			// message below.
			decoded = d.readObject();
		} catch (final Exception e) {
			decoded = null;
		}
		try {
			bais.close();
		} catch (final IOException ioe) {
		}
		// Only a Serializable result can go into an ObjectMessage; for example, a decoded bean
		// that does not implement Serializable also gets the "not valid" message.
		if (decoded != null && decoded instanceof Serializable) {
			return (Serializable) decoded;
		} else {
			UIMessages.showErrorMessage(this, "Not valid",
					"The XML-text is not valid.");
		}
		return null;
	}

	// Return String message
	private String getMsgText(final Serializable msgObject) {
		String msgText = null;
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final XMLEncoder enc = new XMLEncoder(baos);
		enc.writeObject(msgObject);
		// close flushes the closing XML into baos, so toString must come after it or the text
		// would be incomplete.
		enc.close();
		msgText = baos.toString();
		try {
			baos.close();
		} catch (final Exception e) {

		}
		return msgText;
	}

}
