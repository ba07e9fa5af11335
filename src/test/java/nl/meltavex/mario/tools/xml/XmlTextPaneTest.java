/*
 * Checks the syntax colouring of XmlTextPane by painting it into an image and looking for the
 * colour constants of XmlView among its pixels. Markup must bring up the tag, attribute, value and
 * comment colours, while plain text must use only the text colour.
 */
package nl.meltavex.mario.tools.xml;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class XmlTextPaneTest {

	/**
	 * Paints the pane and collects the colours of its pixels.
	 */
	private static Set<Integer> paintedColors(String text) {
		XmlTextPane pane = new XmlTextPane();
		pane.setText(text);
		// The pane has no parent to lay it out, so it is given the image's size before it is
		// painted.
		pane.setSize(600, 60);
		BufferedImage image = new BufferedImage(600, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		pane.paint(g);
		g.dispose();
		Set<Integer> colors = new HashSet<Integer>();
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				colors.add(image.getRGB(x, y) & 0xffffff);
		return colors;
	}

	private static boolean has(Set<Integer> colors, Color color) {
		return colors.contains(color.getRGB() & 0xffffff);
	}

	@Test
	public void tagsAttributesValuesAndCommentsEachHaveTheirColour() {
		Set<Integer> colors = paintedColors("<!-- note -->\n<a name=\"value\">text</a>");
		assertTrue(has(colors, XmlView.commentColor));
		assertTrue(has(colors, XmlView.tagColor));
		assertTrue(has(colors, XmlView.attributeNameColor));
		assertTrue(has(colors, XmlView.attributeValueColor));
		assertTrue(has(colors, XmlView.textColor));
	}

	@Test
	public void plainTextHasNoMarkupColours() {
		// The attribute-like text is outside any tag, so none of the markup colours may appear.
		Set<Integer> colors = paintedColors("name = \"value\" is no tag");
		assertTrue(has(colors, XmlView.textColor));
		assertTrue(!has(colors, XmlView.attributeNameColor) && !has(colors, XmlView.attributeValueColor)
				&& !has(colors, XmlView.tagColor));
	}
}
