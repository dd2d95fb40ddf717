/*
 * Writes every page of the range into a single HTML file, encoded as UTF-8, at viewer.exportPath.
 * The stylesheet makes each page a relatively positioned white box and everything inside it
 * absolutely positioned, so each report item is placed by its own x, y, width and height in
 * pixels. Pages are taken one at a time from nextPage. Each page's box is written only after its
 * items have been seen, so it can be sized to fit them.
 */
package CZ;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFrame;

import com.quadebex.viewer.report.export.urf.UbiPage;
import com.quadebex.viewer.report.export.urf.UbiDocument;
import com.quadebex.viewer.report.preview.UbiViewer;

/**
 * HTML exporter: one file with a box per page holding its labels, lines and images
 * placed absolutely.
 */
public class HtmlExporter extends Exporter {
	/**
	 * Creates the exporter.
	 */
	public HtmlExporter(UbiViewer viewer, JFrame frame, AZ.Report report, int fromPage, int toPage, double paperWidth,
			double paperHeight, double rightMargin, double bottomMargin, double left, double top, double scale,
			String exportType) {
		super(viewer, frame, report, fromPage, toPage, paperWidth, paperHeight, rightMargin, bottomMargin, left, top,
				scale, exportType);
	}

	/**
	 * Writes the export to viewer.exportPath.
	 */
	public void export() throws O.ExportException, IOException {
		// Label divs use flex with align-items:center to centre text vertically, and
		// white-space:pre keeps runs of spaces.
		StringBuffer sb = new StringBuffer("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Report</title>"
				+ "<style>body{background:#ddd;margin:0}.p{position:relative;background:#fff;margin:10px auto;overflow:hidden}"
				+ ".p *{position:absolute;box-sizing:border-box;margin:0}.p div{display:flex;align-items:center;"
				+ "white-space:pre;overflow:hidden;padding:0 2px}</style></head><body>\n");
		UbiPage page;
		while ((page = nextPage()) != null) {
			StringBuffer items = new StringBuffer();
			// The box starts at paper size and only grows. For example, an item at y 800 with
			// height 50 and bottomMargin 20 makes a paperHeight of 842 grow to 870.
			double height = paperHeight;
			double width = paperWidth;
			for (int i = 0; i < page.items.size(); i++) {
				EZ.ReportElement e = (EZ.ReportElement) page.items.elementAt(i);
				height = Math.max(height, e.y + e.height + bottomMargin);
				width = Math.max(width, e.x + e.width + rightMargin);
				String box = "left:" + e.x + "px;top:" + e.y + "px;";
				// A line is drawn as a zero-height hr rotated about its start point. Its length is
				// the hypotenuse of width and height and its angle is atan2(height, width), so
				// width 30 and height 40 give a 50px rule turned about 0.927 rad.
				if ("LINE".equals(e.type)) {
					items.append("<hr style=\"" + box + "width:" + Math.round(Math.hypot(e.width, e.height))
							+ "px;height:0;border:0;border-top:1px solid #000;transform-origin:0 0;transform:rotate("
							+ Math.atan2(e.height, e.width) + "rad)\">\n");
					continue;
				}
				// Images and labels get the full box. Items of other types add nothing to the page
				// but can still enlarge it.
				box += "width:" + e.width + "px;height:" + e.height + "px";
				if ("IMAGE".equals(e.type)) {
					// The image is embedded as a data URI, and a file that cannot be read gives an
					// empty src.
					items.append("<img style=\"" + box + "\" src=\"" + dataUri(e.src) + "\" alt=\"\">\n");
				} else if ("LABEL".equals(e.type)) {
					String f = e.font.toLowerCase();
					// A CSS generic family is chosen from the font name: a name containing "mono"
					// gets monospace, one containing "serif" but not "sans" gets serif, and every
					// other name gets sans-serif.
					String generic = f.contains("mono") ? "monospace" : f.contains("serif") && !f.contains("sans") ? "serif" : "sans-serif";
					items.append("<div style=\"" + box + ";font:" + (e.bold ? "bold " : "") + e.size + "px '" + UbiDocument.esc(e.font)
							+ "'," + generic + ";justify-content:" + ("center".equalsIgnoreCase(e.align) ? "center"
							: "right".equalsIgnoreCase(e.align) ? "flex-end" : "flex-start")
							+ (e.border ? ";border:1px solid #000" : "") + "\">" + UbiDocument.esc(e.text) + "</div>\n");
				}
			}
			// The box is appended after its items so it can carry the grown size, rounded to whole
			// pixels.
			sb.append("<div class=\"p\" style=\"width:" + Math.round(width) + "px;height:" + Math.round(height)
					+ "px\">\n").append(items).append("</div>\n");
		}
		sb.append("</body></html>\n");
		// Files.write creates or truncates the file. Its IOException reaches the caller unwrapped.
		Files.write(Paths.get(viewer.exportPath), sb.toString().getBytes(StandardCharsets.UTF_8));
	}
}
