/*
 * Writes the range as a binary HWP file through hwplib, starting from a blank document and
 * appending to its last section. HmlExporter.lines groups and orders each page's labels, which are
 * then flattened top to bottom and left to right. Each label becomes one paragraph, and the first
 * paragraph of each page after the first carries a page break. Any failure, including one during
 * writing, is rethrown as an ExportException.
 */
package CZ;

import java.io.IOException;
import java.util.Vector;

import javax.swing.JFrame;

import com.quadebex.viewer.report.export.urf.UbiPage;
import com.quadebex.viewer.report.preview.UbiViewer;

import kr.dogfoot.hwplib.object.HWPFile;
import kr.dogfoot.hwplib.object.bodytext.Section;
import kr.dogfoot.hwplib.object.bodytext.paragraph.Paragraph;
import kr.dogfoot.hwplib.object.bodytext.paragraph.lineseg.LineSegItem;
import kr.dogfoot.hwplib.tool.blankfilemaker.BlankFileMaker;
import kr.dogfoot.hwplib.writer.HWPWriter;

/**
 * HWP exporter (hwplib): the labels of each page as paragraphs, a page break between pages.
 */
public class HwpExporter extends Exporter {
	/**
	 * Creates the exporter.
	 */
	public HwpExporter(UbiViewer viewer, JFrame frame, AZ.Report report, int fromPage, int toPage, double paperWidth,
			double paperHeight, double rightMargin, double bottomMargin, double left, double top, double scale,
			String exportType) {
		super(viewer, frame, report, fromPage, toPage, paperWidth, paperHeight, rightMargin, bottomMargin, left, top,
				scale, exportType);
	}

	/**
	 * Writes the export to viewer.exportPath.
	 */
	public void export() throws O.ExportException, IOException {
		try {
			HWPFile hwp = BlankFileMaker.make();
			Section section = hwp.getBodyText().getLastSection();
			// New paragraphs reuse the paragraph shape id of the blank file's first paragraph, so
			// they refer to a shape the file already defines.
			int shape = section.getParagraph(0).getHeader().getParaShapeId();
			UbiPage page;
			boolean first = true;
			while ((page = nextPage()) != null) {
				Vector lines = HmlExporter.lines(page.items), labels = new Vector();
				for (int i = 0; i < lines.size(); i++) labels.addAll((Vector) lines.get(i));
				// A page with no text still gets one paragraph, from a bare LABEL element, so that
				// its page break is kept.
				if (labels.isEmpty()) labels.add(new EZ.ReportElement("LABEL"));
				for (int i = 0; i < labels.size(); i++) {
					Paragraph p = section.addNewParagraph();
					p.getHeader().setParaShapeId(shape);
					// The page break goes only on a page's first paragraph, and never on the first
					// page.
					p.getHeader().getDivideSort().setDividePage(i == 0 && !first);
					p.createText();
					p.getText().addString(((EZ.ReportElement) labels.get(i)).text);
					p.createCharShape();
					// A single char shape run starting at position 0 with shape id 0.
					p.getCharShape().addParaCharShape(0, 0);
					p.createLineSeg();
					// Each paragraph gets one line segment with fixed metrics. Its width is the
					// printable width times 100, floored at 100, as in the HML export.
					LineSegItem seg = p.getLineSeg().addNewLineSegItem();
					seg.setLineHeight(1000);
					seg.setTextPartHeight(1000);
					seg.setDistanceBaseLineToLineVerticalPosition(850);
					seg.setLineSpace(600);
					seg.setSegmentWidth((int) Math.max(100, (paperWidth - left - rightMargin) * 100));
					seg.getTag().setValue(0x60000);
				}
				first = false;
			}
			// The file is written only after all pages have been added.
			HWPWriter.toFile(hwp, viewer.exportPath);
		} catch (Exception e) {
			throw new O.ExportException("HWP export failed: " + e.getMessage(), e);
		}
	}
}
