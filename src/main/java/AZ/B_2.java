package AZ;

import java.util.List;
import java.util.Vector;

/**
 * A section: its own elements, then its rows.
 */
public class B_2 {
	/** section id */
	public String id;
	/** own elements */
	public Vector elements = new Vector();
	/** rows */
	public Vector rows = new Vector();
	/** layout position: 1 for the own elements, k + 2 for row k */
	public int position = 1;

	/**
	 * Reads a Section of a report file.
	 *
	 * @param e the XML element
	 */
	public B_2(org.jdom.Element e) {
		id = e.getAttributeValue("id", "");
		readElements(e, elements);
		List list = e.getChildren("Row");
		for (int i = 0; i < list.size(); i++) {
			rows.addElement(new Z_2((org.jdom.Element) list.get(i)));
		}
	}

	/**
	 * Reads the elements among the children of an XML element.
	 *
	 * @param e the parent
	 * @param into the elements read
	 */
	static void readElements(org.jdom.Element e, Vector into) {
		List list = e.getChildren();
		for (int i = 0; i < list.size(); i++) {
			org.jdom.Element child = (org.jdom.Element) list.get(i);
			String name = child.getName();
			if (name.equals("Container")) {
				into.addElement(new EZ.A_2(child));
			} else if (!name.equals("Row") && !name.equals("Section")) {
				into.addElement(new EZ.E_2(child));
			}
		}
	}

	/** @return the layout position */
	public int O() { return position; }
	/** @return the id */
	public String Z() { return id; }
	/** @return the element count */
	public int X() { return elements.size(); }

	/**
	 * @param i the index
	 * @return the element
	 */
	public EZ.E_2 A(int i) { return (EZ.E_2) elements.elementAt(i); }

	/** @return the row count */
	public int M() { return rows.size(); }

	/**
	 * @param i the index
	 * @return the row
	 */
	public Z_2 F(int i) { return (Z_2) rows.elementAt(i); }
}
