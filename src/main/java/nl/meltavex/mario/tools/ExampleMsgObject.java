package nl.meltavex.mario.tools;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * Example value object sent in a JMS object message. A JavaBean, so that
 * XMLEncoder writes it and XMLDecoder reads it back.
 */
public class ExampleMsgObject implements Serializable {

	private static final long serialVersionUID = 5183762290151648107L;

	private String uuid;

	private Date timestamp;

	private String text;

	/**
	 * Fills the object with example values: a new UUID, the current time and
	 * a text.
	 */
	public void generateValues() {
		uuid = UUID.randomUUID().toString();
		timestamp = new Date();
		text = "Example message";
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
