package AZ;

import java.util.Vector;

/**
 * A row of a section: drawn once, or once per record of its dataset.
 */
public class Z_2 {
	/** row id */
	public String id;
	/** bound dataset, "" for none */
	public String dataset;
	/** height of one instance */
	public int height;
	/** elements */
	public Vector elements = new Vector();

	/**
	 * Reads a Row of a report file.
	 *
	 * @param e the XML element
	 */
	public Z_2(org.jdom.Element e) {
		id = e.getAttributeValue("id", "");
		dataset = e.getAttributeValue("dataset", "");
		String h = e.getAttributeValue("height", "20");
		height = (int) Double.parseDouble(h.trim());
		B_2.readElements(e, elements);
	}

	/** @return the element count */
	public int A() { return elements.size(); }

	/**
	 * @param i the index
	 * @return the element
	 */
	public EZ.E_2 B(int i) { return (EZ.E_2) elements.elementAt(i); }

	/** @return the id */
	public String C() { return id; }
}
