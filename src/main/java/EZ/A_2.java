package EZ;

import java.util.List;
import java.util.Vector;

/**
 * A container element ("MDC"): bodies drawn one under another in its box.
 */
public class A_2 extends E_2 {
	/** body sections */
	public Vector bodies = new Vector();

	/**
	 * Reads a Container of a report file.
	 *
	 * @param e the XML element
	 */
	public A_2(org.jdom.Element e) {
		super(e);
		List sections = e.getChildren("Section");
		for (int i = 0; i < sections.size(); i++) {
			bodies.addElement(new AZ.B_2((org.jdom.Element) sections.get(i)));
		}
	}

	/** @return the body count */
	public int C() { return bodies.size(); }

	/**
	 * @param a the index
	 * @return the body section
	 */
	public AZ.B_2 I(int a) { return (AZ.B_2) bodies.elementAt(a); }
}
