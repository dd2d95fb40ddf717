package EZ;

import java.util.Vector;

/**
 * A loaded dataset: its column names and rows of text values.
 */
public class DataSet {
	/** dataset id */
	public String id;
	/** column names */
	public String[] columns;
	/** rows, each a String[] */
	public Vector rows = new Vector();

	/**
	 * Creates an empty dataset.
	 *
	 * @param id the id
	 * @param columns the column names
	 */
	public DataSet(String id, String[] columns) {
		this.id = id;
		this.columns = columns;
	}

	/**
	 * Gives a value of a row by column name, without regard to case.
	 *
	 * @param row the row index
	 * @param column the column name
	 * @return the value, or "" when there is none
	 */
	public String get(int row, String column) {
		if (row < 0 || row >= rows.size()) return "";
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].equalsIgnoreCase(column)) {
				String[] r = (String[]) rows.elementAt(row);
				return i < r.length && r[i] != null ? r[i] : "";
			}
		}
		return "";
	}
}
