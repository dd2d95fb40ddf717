/*
 * Works in two modes chosen by report.exportCode. Codes 9 and 15 dump every loaded dataset in
 * report.data, sorted by id, as comma-separated or tab-separated records, each set led by its
 * column row. Other codes write the LABEL texts of each page in reading order, joining labels on
 * the same y with a tab (codes 13 and 14) or a space, and separating pages with a form feed. All
 * output is built in a StringBuffer and written once as UTF-8, and an IOException from that write
 * propagates unwrapped.
 */
package CZ;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JFrame;

import com.quadebex.viewer.report.export.urf.UbiPage;
import com.quadebex.viewer.report.preview.UbiViewer;

/**
 * Text and data exporter: the labels of each page as lines of text, or the datasets'
 * rows (TEXT_DATA, EXCEL_DATA).
 */
public class TextExporter extends Exporter {
	/**
	 * Creates the exporter.
	 */
	public TextExporter(UbiViewer viewer, JFrame frame, AZ.Report report, int fromPage, int toPage, double paperWidth,
			double paperHeight, double rightMargin, double bottomMargin, double left, double top, double scale,
			String exportType) {
		super(viewer, frame, report, fromPage, toPage, paperWidth, paperHeight, rightMargin, bottomMargin, left, top,
				scale, exportType);
	}

	/**
	 * Writes the export to viewer.exportPath.
	 */
	public void export() throws O.ExportException, IOException {
		StringBuffer sb = new StringBuffer();
		if (report.exportCode == 9 || report.exportCode == 15) {
			String sep = report.exportCode == 15 ? "\t" : ",";
			Vector ids = new Vector(report.data.keySet());
			// The raw sort needs mutually comparable keys; it gives datasets a fixed order in the
			// file.
			Collections.sort(ids);
			for (int i = 0; i < ids.size(); i++) {
				EZ.DataSet ds = (EZ.DataSet) report.data.get(ids.elementAt(i));
				// The previous record already ends in '\n', so this adds a blank line between
				// datasets. A dataset with no rows still writes its column line.
				if (i > 0) sb.append('\n');
				line(sb, ds.columns, sep);
				for (int r = 0; r < ds.rows.size(); r++) line(sb, (String[]) ds.rows.elementAt(r), sep);
			}
		} else {
			String sep = report.exportCode == 13 || report.exportCode == 14 ? "\t" : " ";
			UbiPage page;
			boolean first = true;
			while ((page = nextPage()) != null) {
				if (!first) sb.append('\f');
				first = false;
				Vector labels = new Vector();
				for (int i = 0; i < page.items.size(); i++) {
					EZ.ReportElement e = (EZ.ReportElement) page.items.elementAt(i);
					if ("LABEL".equals(e.type)) labels.addElement(e);
				}
				// Labels are ordered by y, then by x. For example, A at (10,5), B at (50,5) and C
				// at (10,20) come out as "A<sep>B\nC\n".
				Collections.sort(labels, (a, b) -> ((EZ.ReportElement) a).y != ((EZ.ReportElement) b).y ? ((EZ.ReportElement) a).y - ((EZ.ReportElement) b).y
						: ((EZ.ReportElement) a).x - ((EZ.ReportElement) b).x);
				for (int i = 0; i < labels.size(); i++) {
					EZ.ReportElement e = (EZ.ReportElement) labels.elementAt(i);
					// Only labels with exactly the same y share a line; a label one unit lower
					// starts a new line.
					if (i > 0) sb.append(e.y == ((EZ.ReportElement) labels.elementAt(i - 1)).y ? sep : "\n");
					sb.append(e.text == null ? "" : e.text);
				}
				// A page without labels adds no newline, but it still gets its form feed before
				// the next page.
				if (!labels.isEmpty()) sb.append('\n');
			}
		}
		Files.write(Paths.get(viewer.exportPath), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** appends one record, quoting values that hold the separator, quotes or line breaks */
	private static void line(StringBuffer sb, String[] values, String sep) {
		for (int i = 0; i < values.length; i++) {
			String v = values[i] == null ? "" : values[i];
			// A value is quoted only when it holds the separator, a quote or a line break, and
			// inner quotes are doubled, so a"b becomes "a""b". A null value is written as empty.
			if (v.contains(sep) || v.contains("\"") || v.contains("\n") || v.contains("\r")) v = "\"" + v.replace("\"", "\"\"") + "\"";
			sb.append(i > 0 ? sep : "").append(v);
		}
		sb.append('\n');
	}
}
