package EZ;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * A report element, and the item it becomes on a page: LABEL, FIELD, LINE,
 * IMAGE, CROSSTAB or MDC.
 */
public class ReportElement implements Cloneable {
	/** element type */
	public String type;
	/** box */
	public int x, y, width, height;
	/** label text, or the resolved text of an item */
	public String text = "";
	/** font name */
	public String font = "SansSerif";
	/** font size */
	public int size = 10;
	/** bold */
	public boolean bold = false;
	/** alignment: left, center or right */
	public String align = "left";
	/** border */
	public boolean border = false;
	/** image file: relative to the report in an element, a full path in an item */
	public String src = "";
	/** field column, crosstab column */
	public String column = "";
	/** dataset of a field or crosstab */
	public String dataset = "";
	/** crosstab row and value columns */
	public String row = "", value = "";
	/** crosstab cell size */
	public int cellWidth = 60, cellHeight = 18;

	/**
	 * Creates an element of the given type.
	 *
	 * @param type the type
	 */
	public ReportElement(String type) {
		this.type = type;
	}

	/**
	 * Reads an element of a report file.
	 *
	 * @param e the XML element
	 */
	public ReportElement(org.jdom.Element e) {
		this(e.getName().equals("Container") ? "MDC" : e.getName().toUpperCase());
		x = num(e, "x", 0);
		y = num(e, "y", 0);
		width = num(e, "width", 0);
		height = num(e, "height", 0);
		text = e.getAttributeValue("text", "");
		font = e.getAttributeValue("font", font);
		size = num(e, "size", size);
		bold = "true".equalsIgnoreCase(e.getAttributeValue("bold"));
		align = e.getAttributeValue("align", align);
		border = "true".equalsIgnoreCase(e.getAttributeValue("border"));
		src = e.getAttributeValue("src", "");
		column = e.getAttributeValue("column", "");
		dataset = e.getAttributeValue("dataset", "");
		row = e.getAttributeValue("row", "");
		value = e.getAttributeValue("value", "");
		cellWidth = num(e, "cellWidth", cellWidth);
		cellHeight = num(e, "cellHeight", cellHeight);
	}

	/** reads an int attribute */
	static int num(org.jdom.Element e, String name, int d) {
		String v = e.getAttributeValue(name);
		return v == null || v.trim().equals("") ? d : (int) Double.parseDouble(v.trim());
	}

	/** @return the type */
	public String getType() { return type; }
	/** @return x */
	public int getX() { return x; }
	/** @return y */
	public int getY() { return y; }
	/** @param w the width */
	public void setWidth(int w) { width = w; }
	/** @param h the height */
	public void setHeight(int h) { height = h; }

	/**
	 * Copies the element as an item of the given type at page coordinates.
	 *
	 * @param type the item type
	 * @param dx x offset
	 * @param dy y offset
	 * @return the item
	 */
	public ReportElement item(String type, int dx, int dy) {
		try {
			ReportElement item = (ReportElement) super.clone();
			item.type = type;
			item.x += dx;
			item.y += dy;
			return item;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Paints the item.
	 *
	 * @param g the graphics
	 * @param scale the scale
	 * @param dx x offset
	 * @param dy y offset
	 */
	public void draw(Graphics2D g, double scale, double dx, double dy) {
		int px = (int) Math.round(x * scale + dx), py = (int) Math.round(y * scale + dy);
		int pw = (int) Math.round(width * scale), ph = (int) Math.round(height * scale);
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke((float) Math.max(scale, 1)));
		if ("LINE".equals(type)) {
			g.drawLine(px, py, px + pw, py + ph);
		} else if ("IMAGE".equals(type)) {
			try {
				BufferedImage image = ImageIO.read(new File(src));
				if (image != null) g.drawImage(image, px, py, pw, ph, null);
			} catch (Exception e) {
				// a missing image leaves its box empty
			}
		} else if ("LABEL".equals(type)) {
			if (border) g.drawRect(px, py, pw, ph);
			g.setFont(new Font(font, bold ? Font.BOLD : Font.PLAIN, Math.max(1, (int) Math.round(size * scale))));
			FontMetrics fm = g.getFontMetrics();
			int tw = fm.stringWidth(text);
			int tx = "center".equalsIgnoreCase(align) ? px + (pw - tw) / 2
					: "right".equalsIgnoreCase(align) ? px + pw - tw - 2 : px + 2;
			Shape clip = g.getClip();
			g.clipRect(px, py, pw + 1, ph + 1);
			g.drawString(text, tx, py + (ph - fm.getHeight()) / 2 + fm.getAscent());
			g.setClip(clip);
		}
	}
}
