package LI;

/**
 * Page setup of a report.
 */
public class G_2 {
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
	public G_2(org.jdom.Element e) {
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
	public double M() { return left; }
	/** @return the top margin */
	public double K() { return top; }
	/** @return the paper width */
	public double B() { return paperWidth; }
	/** @return the paper height */
	public double D() { return paperHeight; }
	/** @return the right margin */
	public double F() { return right; }
	/** @return the bottom margin */
	public double J() { return bottom; }
	/** @return the print option */
	public String P() { return printOption; }
	/** @return the orientation */
	public String orientation() { return orientation; }
	/** @return the paper name */
	public String paper() { return paper; }
	/** @return the body height */
	public double bodyHeight() { return bodyHeight >= 0 ? bodyHeight : paperHeight - top - bottom; }

	/** @param v the left margin */
	public void C(double v) { left = v; }
	/** @param v the top margin */
	public void I(double v) { top = v; }
	/** @param v the body width */
	public void B(double v) { bodyWidth = v; }
	/** @param v the body height */
	public void Z(double v) { bodyHeight = v; }
	/** @param v the orientation */
	public void Z(String v) { orientation = v; }
	/** @param v the paper name */
	public void I(String v) { paper = v; }
}
