/*
 * Builds an HWPML document as one XML string and writes it as UTF-8 to viewer.exportPath. When
 * viewer.hmlFileType is "hwp" in any case, HwpExporter does the whole export with the same
 * settings instead. The head declares one font, one border fill, one character shape, one
 * paragraph shape and one style, and the body's elements point to them by id. Pages come one at a
 * time from nextPage. lines groups each page's non-blank labels into rows, and each row becomes
 * one cell of a one-column table. HwpExporter reuses lines, so changing its grouping changes both
 * outputs.
 */
package CZ;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.swing.JFrame;

import com.quadebex.viewer.report.export.urf.UbiPage;
import com.quadebex.viewer.report.export.urf.UbiDocument;
import com.quadebex.viewer.report.preview.UbiViewer;

/**
 * HML exporter (HWPML XML): each page one table whose rows are the page's text lines; with
 * viewer.hmlFileType "hwp" it hands the pages to HwpExporter.
 */
public class HmlExporter extends Exporter {
	/**
	 * Creates the exporter.
	 */
	public HmlExporter(UbiViewer viewer, JFrame frame, AZ.Report report, int fromPage, int toPage, double paperWidth,
			double paperHeight, double rightMargin, double bottomMargin, double left, double top, double scale,
			String exportType) {
		super(viewer, frame, report, fromPage, toPage, paperWidth, paperHeight, rightMargin, bottomMargin, left, top,
				scale, exportType);
	}

	/**
	 * Writes the export to viewer.exportPath.
	 */
	public void export() throws O.ExportException, IOException {
		// Calling equalsIgnoreCase on the literal lets a null hmlFileType fall through to the HML
		// path instead of throwing.
		if ("hwp".equalsIgnoreCase(viewer.hmlFileType)) {
			new HwpExporter(viewer, frame, report, fromPage, toPage, paperWidth, paperHeight, rightMargin, bottomMargin, left,
					top, scale, exportType).export();
			// The return keeps the HML writer from running afterwards and writing over the HWP
			// file at the same path.
			return;
		}
		// The printable width times 100, floored at 100. For example, paperWidth 595 with left and
		// rightMargin of 30 gives (595 - 60) * 100 = 53500, and margins that add up to the paper
		// width or more give 100.
		int width = (int) Math.max(100, (paperWidth - left - rightMargin) * 100);
		// The same Protect value goes on the table size and on every cell.
		String protect = String.valueOf(viewer.hml_TableProtect);
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
		sb.append("<HWPML Version=\"2.8\" SubVersion=\"8.0.0.0\" Style2=\"embed\"><HEAD SecCnt=\"1\">");
		sb.append("<DOCSETTING><BEGINNUMBER Page=\"1\" Footnote=\"1\" Endnote=\"1\" Picture=\"1\" Table=\"1\" Equation=\"1\"/></DOCSETTING>");
		sb.append("<MAPPINGTABLE><FACENAMELIST>");
		// Each of the seven language slots maps font id 0, so the zeros in the char shape's FONTID
		// resolve in every script.
		String[] langs = { "Hangul", "Latin", "Hanja", "Japanese", "Other", "Symbol", "User" };
		for (int i = 0; i < langs.length; i++)
			sb.append("<FONTFACE Lang=\"" + langs[i] + "\" Count=\"1\"><FONT Id=\"0\" Type=\"ttf\" Name=\"Dotum\"/></FONTFACE>");
		sb.append("</FACENAMELIST><BORDERFILLLIST Count=\"1\"><BORDERFILL Id=\"1\">");
		String[] sides = { "LEFT", "RIGHT", "TOP", "BOTTOM" };
		// Border fill 1 draws a solid border on all four sides, and the table and each cell refer
		// to it as BorderFill="1".
		for (int i = 0; i < sides.length; i++) sb.append("<" + sides[i] + "BORDER Type=\"Solid\" Width=\"0.12mm\" Color=\"0\"/>");
		sb.append("</BORDERFILL></BORDERFILLLIST><CHARSHAPELIST Count=\"1\"><CHARSHAPE Id=\"0\" Height=\"1000\" TextColor=\"0\">");
		sb.append("<FONTID Hangul=\"0\" Latin=\"0\" Hanja=\"0\" Japanese=\"0\" Other=\"0\" Symbol=\"0\" User=\"0\"/></CHARSHAPE></CHARSHAPELIST>");
		sb.append("<PARASHAPELIST Count=\"1\"><PARASHAPE Id=\"0\" Align=\"Left\"/></PARASHAPELIST>");
		sb.append("<STYLELIST Count=\"1\"><STYLE Id=\"0\" Type=\"Para\" Name=\"Normal\" EngName=\"Normal\" ParaShape=\"0\" CharShape=\"0\" NextStyle=\"0\"/></STYLELIST>");
		// A single section, matching SecCnt="1" in the head.
		sb.append("</MAPPINGTABLE></HEAD>\n<BODY><SECTION Id=\"0\">\n");
		UbiPage page;
		boolean first = true;
		while ((page = nextPage()) != null) {
			Vector lines = lines(page.items);
			// Every page opens a paragraph, and each one after the first starts with a page break,
			// so pages stay apart even when a page has no text.
			sb.append("<P ParaShape=\"0\" Style=\"0\"" + (first ? "" : " PageBreak=\"true\"") + "><TEXT CharShape=\"0\">");
			// A page without text lines gets no TABLE element, and the closing tag below checks
			// the same condition so the XML stays balanced.
			if (lines.size() > 0) sb.append("<TABLE RowCount=\"" + lines.size() + "\" ColCount=\"1\" CellSpacing=\"0\" BorderFill=\"1\">"
					+ "<SHAPEOBJECT TextWrap=\"" + UbiDocument.esc(viewer.hmlTextWrap) + "\"><SIZE Width=\"" + width + "\" Protect=\"" + protect + "\"/>"
					+ "<POSITION TreatAsChar=\"false\"/></SHAPEOBJECT>\n");
			for (int r = 0; r < lines.size(); r++) {
				Vector line = (Vector) lines.get(r);
				StringBuffer text = new StringBuffer();
				int height = 0;
				for (int i = 0; i < line.size(); i++) {
					EZ.ReportElement item = (EZ.ReportElement) line.get(i);
					// Labels on one line are joined with single spaces in x order, e.g. "Total"
					// and "100" become "Total 100".
					text.append(i == 0 ? "" : " ").append(item.text);
					// The row height is the tallest label's height times 100, the same scaling as
					// the width.
					height = Math.max(height, item.height * 100);
				}
				sb.append("<ROW><CELL ColAddr=\"0\" RowAddr=\"" + r + "\" ColSpan=\"1\" RowSpan=\"1\" Width=\"" + width
						+ "\" Height=\"" + height + "\" BorderFill=\"1\" Protect=\"" + protect + "\"><PARALIST>");
				// The joined text is escaped once, as a whole.
				sb.append("<P ParaShape=\"0\" Style=\"0\"><TEXT CharShape=\"0\"><CHAR>" + UbiDocument.esc(text.toString()) + "</CHAR></TEXT></P>");
				sb.append("</PARALIST></CELL></ROW>\n");
			}
			sb.append(lines.size() > 0 ? "</TABLE></TEXT></P>\n" : "</TEXT></P>\n");
			// Cleared after the first page so that every later page gets PageBreak.
			first = false;
		}
		sb.append("</SECTION></BODY><TAIL/></HWPML>\n");
		// Try-with-resources closes the writer even when write fails. Any IOException, including
		// one from opening the file, is rethrown as an ExportException that carries the cause.
		try (Writer out = new OutputStreamWriter(new FileOutputStream(viewer.exportPath), StandardCharsets.UTF_8)) {
			out.write(sb.toString());
		} catch (IOException e) {
			throw new O.ExportException("HML export failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Groups a page's labels with text into lines: by y, each ordered by x.
	 *
	 * @param items the page's items (EZ.ReportElement)
	 * @return the lines, top to bottom, each a Vector of labels
	 */
	static Vector lines(Vector items) {
		// Lines are built by insertion as items arrive, not sorted afterwards.
		Vector lines = new Vector();
		for (int i = 0; i < items.size(); i++) {
			EZ.ReportElement item = (EZ.ReportElement) items.get(i);
			// Only labels with non-blank text count, so the first element of each line is always
			// such a label.
			if (!"LABEL".equals(item.type) || item.text == null || item.text.trim().length() == 0) continue;
			int at = 0;
			while (at < lines.size() && ((EZ.ReportElement) ((Vector) lines.get(at)).get(0)).y < item.y) at++;
			// Only an exact y match joins an existing line. For example, with lines at y 10 and
			// 30, an item at 20 stops at the y-30 line and gets a new line inserted before it.
			if (at == lines.size() || ((EZ.ReportElement) ((Vector) lines.get(at)).get(0)).y != item.y) lines.add(at, new Vector());
			Vector line = (Vector) lines.get(at);
			int x = 0;
			while (x < line.size() && ((EZ.ReportElement) line.get(x)).x <= item.x) x++;
			line.add(x, item);
		}
		// Empty when the page has no label with text.
		return lines;
	}
}
