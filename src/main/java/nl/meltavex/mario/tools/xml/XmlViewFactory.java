/*
 * View factory that wraps every element in a new XmlView.
 */
package nl.meltavex.mario.tools.xml;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class XmlViewFactory implements ViewFactory {
	public View create(Element elem) {
		return new XmlView(elem);
	}
}
