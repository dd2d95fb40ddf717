package AZ;

import java.util.List;
import java.util.Vector;

/**
 * A section: its own elements, then its rows.
 */
public class Section {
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
	public Section(org.jdom.Element e) {
		id = e.getAttributeValue("id", "");
		readElements(e, elements);
		List list = e.getChildren("Row");
		for (int i = 0; i < list.size(); i++) {
			rows.addElement(new Row((org.jdom.Element) list.get(i)));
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
				into.addElement(new EZ.Container(child));
			} else if (!name.equals("Row") && !name.equals("Section")) {
				into.addElement(new EZ.ReportElement(child));
			}
		}
	}

	/** @return the layout position */
	public int getPosition() { return position; }
	/** @return the id */
	public String getId() { return id; }
	/** @return the element count */
	public int getElementCount() { return elements.size(); }

	/**
	 * @param i the index
	 * @return the element
	 */
	public EZ.ReportElement getElement(int i) { return (EZ.ReportElement) elements.elementAt(i); }

	/** @return the row count */
	public int getRowCount() { return rows.size(); }

	/**
	 * @param i the index
	 * @return the row
	 */
	public Row getRow(int i) { return (Row) rows.elementAt(i); }
}
