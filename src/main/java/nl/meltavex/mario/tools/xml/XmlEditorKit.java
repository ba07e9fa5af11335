/*
 * Styled editor kit for text/xml whose single view factory builds an XmlView for every element.
 */
package nl.meltavex.mario.tools.xml;

import javax.swing.text.StyledEditorKit;
import javax.swing.text.ViewFactory;

public class XmlEditorKit extends StyledEditorKit {

	private static final long serialVersionUID = 2969169649596107757L;

	private ViewFactory xmlViewFactory = new XmlViewFactory();

	public ViewFactory getViewFactory() {
		return xmlViewFactory;
	}

	public String getContentType() {
		return "text/xml";
	}
}
