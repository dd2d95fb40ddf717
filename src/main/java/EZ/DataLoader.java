package EZ;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads a report's datasets from stream data or from its JDBC data source.
 */
public class DataLoader {
	/** an argument in a query */
	private static final Pattern ARG = Pattern.compile("#([^#\\s]+)#");

	/**
	 * Loads each named dataset once into the report's data.
	 *
	 * @param report the report
	 * @param names the dataset ids
	 */
	public void load(AZ.Report report, Vector names) {
		if (report.isLocalData) {
			readStream(report, names);
			return;
		}
		Connection con = null;
		try {
			for (int i = 0; i < names.size(); i++) {
				String id = (String) names.elementAt(i);
				String query = (String) report.getQueries().get(id);
				if (report.data.containsKey(id) || query == null) continue;
				if (con == null) con = DriverManager.getConnection(report.dataSource);
				report.data.put(id, query(con, id, query, report));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			try {
				if (con != null) con.close();
			} catch (Exception e) {
			}
		}
	}

	/** runs a query with its arguments as parameters */
	private DataSet query(Connection con, String id, String query, AZ.Report report) throws Exception {
		Vector values = new Vector();
		Matcher m = ARG.matcher(query);
		StringBuffer sql = new StringBuffer();
		while (m.find()) {
			Object v = report.args.get(m.group(1));
			values.addElement(v == null ? "" : v.toString());
			m.appendReplacement(sql, "?");
		}
		m.appendTail(sql);
		PreparedStatement ps = con.prepareStatement(sql.toString());
		try {
			for (int i = 0; i < values.size(); i++) ps.setString(i + 1, (String) values.elementAt(i));
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			String[] columns = new String[md.getColumnCount()];
			for (int i = 0; i < columns.length; i++) columns[i] = md.getColumnLabel(i + 1);
			DataSet ds = new DataSet(id, columns);
			while (rs.next()) {
				String[] row = new String[columns.length];
				for (int i = 0; i < columns.length; i++) row[i] = rs.getString(i + 1);
				ds.rows.addElement(row);
			}
			return ds;
		} finally {
			ps.close();
		}
	}

	/**
	 * Reads the named datasets of the stream data: datasets split by U+001D, records by
	 * U+001E, fields by U+001F; the id first, then the column names, then the rows.
	 */
	private void readStream(AZ.Report report, Vector names) {
		String[] sets = report.dataSource.split("\u001d");
		for (int s = 0; s < sets.length; s++) {
			String[] records = sets[s].split("\u001e", -1);
			String id = records[0].trim();
			if (records.length < 2 || !names.contains(id) || report.data.containsKey(id)) continue;
			DataSet ds = new DataSet(id, records[1].split("\u001f", -1));
			for (int r = 2; r < records.length; r++) {
				if (records[r].length() > 0) ds.rows.addElement(records[r].split("\u001f", -1));
			}
			report.data.put(id, ds);
		}
	}
}
