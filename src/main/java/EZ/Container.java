package EZ;

import java.util.List;
import java.util.Vector;

/**
 * A container element ("MDC"): bodies drawn one under another in its box.
 */
public class Container extends ReportElement {
	/** body sections */
	public Vector bodies = new Vector();

	/**
	 * Reads a Container of a report file.
	 *
	 * @param e the XML element
	 */
	public Container(org.jdom.Element e) {
		super(e);
		List sections = e.getChildren("Section");
		for (int i = 0; i < sections.size(); i++) {
			bodies.addElement(new AZ.Section((org.jdom.Element) sections.get(i)));
		}
	}

	/** @return the body count */
	public int getBodyCount() { return bodies.size(); }

	/**
	 * @param a the index
	 * @return the body section
	 */
	public AZ.Section getBody(int a) { return (AZ.Section) bodies.elementAt(a); }
}
