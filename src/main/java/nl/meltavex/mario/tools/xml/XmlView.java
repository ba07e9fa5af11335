package nl.meltavex.mario.tools.xml;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.PlainView;
import javax.swing.text.Segment;
import javax.swing.text.Utilities;

/**
 * View of XML text, one line per child of the root element, that paints
 * tags, attribute names, attribute values and comments each in a colour of
 * its own.
 */
public class XmlView extends PlainView {

	static final Color textColor = Color.BLACK;
	static final Color tagColor = new Color(0, 0, 160);
	static final Color attributeNameColor = new Color(128, 0, 128);
	static final Color attributeValueColor = new Color(0, 128, 0);
	static final Color commentColor = Color.GRAY;

	/** A comment, or a tag from its '<' up to its '>' or the end of the line */
	private static final Pattern tagPattern = Pattern.compile("<!--.*?(-->|$)|<[^>]*>?");

	/** Within a tag: an attribute name before its '=', or a quoted value */
	private static final Pattern attributePattern = Pattern
			.compile("([\\w:.-]+)\\s*=|(\"[^\"]*\"?|'[^']*'?)");

	public XmlView(Element elem) {
		super(elem);
	}

	@Override
	protected float drawUnselectedText(Graphics2D g, float x, float y, int p0, int p1)
			throws BadLocationException {
		Segment text = getLineBuffer();
		getDocument().getText(p0, p1 - p0, text);
		Color[] colors = colorsOf(text.toString());
		int start = 0;
		for (int i = 1; i <= colors.length; i++) {
			if (i == colors.length || colors[i] != colors[start]) {
				g.setColor(colors[start]);
				Segment run = new Segment(text.array, text.offset + start, i - start);
				x = Utilities.drawTabbedText(run, x, y, g, this, p0 + start);
				start = i;
			}
		}
		return x;
	}

	/**
	 * @param line	text to colour
	 * @return		the colour of each character
	 */
	private static Color[] colorsOf(String line) {
		Color[] colors = new Color[line.length()];
		Arrays.fill(colors, textColor);
		Matcher tag = tagPattern.matcher(line);
		while (tag.find()) {
			boolean comment = tag.group().startsWith("<!--");
			Arrays.fill(colors, tag.start(), tag.end(), comment ? commentColor : tagColor);
			if (comment)
				continue;
			Matcher attribute = attributePattern.matcher(line).region(tag.start(), tag.end());
			while (attribute.find()) {
				if (attribute.group(1) != null)
					Arrays.fill(colors, attribute.start(1), attribute.end(1), attributeNameColor);
				else
					Arrays.fill(colors, attribute.start(2), attribute.end(2), attributeValueColor);
			}
		}
		return colors;
	}
}
