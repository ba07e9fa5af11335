/*
 * Text pane that registers an XmlEditorKit for text/xml and switches to that type on creation.
 */
package nl.meltavex.mario.tools.xml;

import javax.swing.JTextPane;

public class XmlTextPane extends JTextPane {

	private static final long serialVersionUID = 6270183148379328084L;

	public XmlTextPane() {
		setEditorKitForContentType("text/xml", new XmlEditorKit());
		setContentType("text/xml");
	}
}
