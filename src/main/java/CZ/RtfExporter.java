/*
 * Builds an RTF document in memory from the LABEL items of each page, in the order
 * DocxExporter.ordered gives them, and then writes it to viewer.exportPath as US-ASCII. Each label
 * becomes its own group and paragraph, so its alignment and bold never carry over to the next one.
 * Only the final write is wrapped in ExportException.
 */
package CZ;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JFrame;

import EZ.ReportElement;
import com.quadebex.viewer.report.export.urf.UbiPage;
import com.quadebex.viewer.report.preview.UbiViewer;

/**
 * RTF exporter: the labels of each page as paragraphs in reading order, a page break
 * between pages, characters past ASCII as unicode escapes.
 */
public class RtfExporter extends Exporter {
	/**
	 * Creates the exporter.
	 */
	public RtfExporter(UbiViewer viewer, JFrame frame, AZ.Report report, int fromPage, int toPage, double paperWidth,
			double paperHeight, double rightMargin, double bottomMargin, double left, double top, double scale,
			String exportType) {
		super(viewer, frame, report, fromPage, toPage, paperWidth, paperHeight, rightMargin, bottomMargin, left, top,
				scale, exportType);
	}

	/**
	 * Writes the export to viewer.exportPath.
	 */
	public void export() throws O.ExportException, IOException {
		StringBuffer rtf = new StringBuffer("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\n");
		UbiPage page;
		boolean first = true;
		while ((page = nextPage()) != null) {
			// A page break goes before every page except the first, so the document never ends on
			// an empty page.
			if (!first) rtf.append("\\page\n");
			first = false;
			for (Object o : DocxExporter.ordered(page)) {
				ReportElement item = (ReportElement) o;
				if (!"LABEL".equals(item.type)) continue;
				// \fs counts half-points, so a size of 10 is written as \fs20.
				rtf.append("{\\pard").append("center".equalsIgnoreCase(item.align) ? "\\qc" : "right".equalsIgnoreCase(item.align) ? "\\qr" : "\\ql")
						.append(item.bold ? "\\b" : "").append("\\fs").append(item.size * 2).append(' ');
				for (char c : item.text.toCharArray()) {
					if (c == '\\' || c == '{' || c == '}') rtf.append('\\').append(c);
					else if (c < 32) rtf.append(c == '\n' ? "\\line " : c == '\t' ? "\\tab " : "");
					else if (c > 127) rtf.append("\\u").append((int) (short) c).append('?');
					else rtf.append(c);
				}
				rtf.append("\\par}\n");
			}
		}
		try (OutputStream out = new FileOutputStream(viewer.exportPath)) {
			// The brace appended here closes the \rtf1 group opened in the header.
			out.write(rtf.append("}\n").toString().getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {
			throw new O.ExportException("RTF export failed: " + e.getMessage(), e);
		}
	}
}
