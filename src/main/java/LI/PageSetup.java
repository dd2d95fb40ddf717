package LI;

/**
 * Page setup of a report.
 */
public class PageSetup {
	/** paper width */
	private double paperWidth = 595;
	/** paper height */
	private double paperHeight = 842;
	/** margins */
	private double left = 30, top = 30, right = 30, bottom = 30;
	/** body size */
	private double bodyWidth = -1, bodyHeight = -1;
	/** orientation */
	private String orientation = "portrait";
	/** paper name */
	private String paper = "A4";
	/** print option */
	private String printOption = "";
	/** view mode */
	public int viewMode = 0;

	/**
	 * Reads the setup from the report's Setup attributes.
	 *
	 * @param e the Setup element, or null
	 */
	public PageSetup(org.jdom.Element e) {
		if (e == null) return;
		paperWidth = number(e, "paperWidth", paperWidth);
		paperHeight = number(e, "paperHeight", paperHeight);
		left = number(e, "left", left);
		top = number(e, "top", top);
		right = number(e, "right", right);
		bottom = number(e, "bottom", bottom);
		orientation = e.getAttributeValue("orientation", orientation);
		paper = e.getAttributeValue("paper", paper);
		printOption = e.getAttributeValue("printOption", printOption);
		viewMode = (int) number(e, "viewMode", 0);
	}

	/** reads a number attribute */
	private static double number(org.jdom.Element e, String name, double d) {
		String v = e.getAttributeValue(name);
		return v == null || v.trim().equals("") ? d : Double.parseDouble(v.trim());
	}

	/** @return the left margin */
	public double left() { return left; }
	/** @return the top margin */
	public double top() { return top; }
	/** @return the paper width */
	public double paperWidth() { return paperWidth; }
	/** @return the paper height */
	public double paperHeight() { return paperHeight; }
	/** @return the right margin */
	public double right() { return right; }
	/** @return the bottom margin */
	public double bottom() { return bottom; }
	/** @return the print option */
	public String printOption() { return printOption; }
	/** @return the orientation */
	public String orientation() { return orientation; }
	/** @return the paper name */
	public String paper() { return paper; }
	/** @return the body height */
	public double bodyHeight() { return bodyHeight >= 0 ? bodyHeight : paperHeight - top - bottom; }

	/** @param v the left margin */
	public void setLeft(double v) { left = v; }
	/** @param v the top margin */
	public void setTop(double v) { top = v; }
	/** @param v the body width */
	public void setBodyWidth(double v) { bodyWidth = v; }
	/** @param v the body height */
	public void setBodyHeight(double v) { bodyHeight = v; }
	/** @param v the orientation */
	public void setOrientation(String v) { orientation = v; }
	/** @param v the paper name */
	public void setPaper(String v) { paper = v; }
}
