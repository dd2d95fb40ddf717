package AZ;

import java.util.Vector;

/**
 * A row of a section: drawn once, or once per record of its dataset.
 */
public class Row {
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
	public Row(org.jdom.Element e) {
		id = e.getAttributeValue("id", "");
		dataset = e.getAttributeValue("dataset", "");
		String h = e.getAttributeValue("height", "20");
		height = (int) Double.parseDouble(h.trim());
		Section.readElements(e, elements);
	}

	/** @return the element count */
	public int getElementCount() { return elements.size(); }

	/**
	 * @param i the index
	 * @return the element
	 */
	public EZ.ReportElement getElement(int i) { return (EZ.ReportElement) elements.elementAt(i); }

	/** @return the id */
	public String getId() { return id; }
}
