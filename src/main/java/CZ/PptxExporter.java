/*
 * Turns each page that nextPage returns into a slide of a POI slide show sized to the paper,
 * placing every item at its own box. LINE items become black one-point connectors, IMAGE items
 * become pictures when their bytes are found, and any other type becomes a text box carrying the
 * item's font, size, weight and alignment. The output file is opened, and so emptied, before the
 * first page is read, but the show is written only after every page is done. I/O and runtime
 * failures are rethrown as ExportException with the cause kept.
 */
package CZ;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JFrame;

import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.sl.usermodel.TextParagraph.TextAlign;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFConnectorShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextRun;

import EZ.ReportElement;
import com.quadebex.viewer.report.export.urf.UbiPage;
import com.quadebex.viewer.report.preview.UbiViewer;

/**
 * PPTX exporter (POI XSLF): a slide per page at paper size, with text boxes, lines and
 * pictures at their places.
 */
public class PptxExporter extends Exporter {
	/**
	 * Creates the exporter.
	 */
	public PptxExporter(UbiViewer viewer, JFrame frame, AZ.Report report, int fromPage, int toPage, double paperWidth,
			double paperHeight, double rightMargin, double bottomMargin, double left, double top, double scale,
			String exportType) {
		super(viewer, frame, report, fromPage, toPage, paperWidth, paperHeight, rightMargin, bottomMargin, left, top,
				scale, exportType);
	}

	/**
	 * Writes the export to viewer.exportPath.
	 */
	public void export() throws O.ExportException, IOException {
		try (XMLSlideShow show = new XMLSlideShow(); OutputStream out = new FileOutputStream(viewer.exportPath)) {
			// The paper size is rounded to whole units because Dimension holds ints, so 595.3
			// becomes 595.
			show.setPageSize(new Dimension((int) Math.round(paperWidth), (int) Math.round(paperHeight)));
			UbiPage page;
			while ((page = nextPage()) != null) {
				XSLFSlide slide = show.createSlide();
				for (Object o : page.items) {
					ReportElement item = (ReportElement) o;
					// The item's box is used as it stands; no scale or margin offset is applied
					// here.
					Rectangle2D box = new Rectangle2D.Double(item.x, item.y, item.width, item.height);
					if ("LINE".equals(item.type)) {
						XSLFConnectorShape line = slide.createConnector();
						line.setAnchor(box);
						line.setLineColor(Color.BLACK);
						line.setLineWidth(1);
					} else if ("IMAGE".equals(item.type)) {
						// When no bytes come back the item is skipped. When the detected type name
						// has no PictureType of the same name, valueOf throws, and the catch below
						// reports it as an export failure.
						byte[] data = DocxExporter.picture(item.src);
						if (data != null) slide.createPicture(show.addPicture(data,
								PictureData.PictureType.valueOf(DocxExporter.type(data).name()))).setAnchor(box);
					} else {
						XSLFTextBox text = slide.createTextBox();
						text.setAnchor(box);
						if (item.border) text.setLineColor(Color.BLACK);
						XSLFTextRun run = text.setText(item.text);
						run.setFontFamily(item.font);
						run.setFontSize((double) item.size);
						run.setBold(item.bold);
						// The text box has a single paragraph after setText. Alignment is compared
						// without regard to case, and any other value falls back to LEFT.
						text.getTextParagraphs().get(0).setTextAlign("center".equalsIgnoreCase(item.align) ? TextAlign.CENTER
								: "right".equalsIgnoreCase(item.align) ? TextAlign.RIGHT : TextAlign.LEFT);
					}
				}
			}
			show.write(out);
		} catch (IOException | RuntimeException e) {
			// Runtime errors such as a non-ReportElement item or an unknown picture type are
			// reported the same way as I/O errors.
			throw new O.ExportException("PPTX export failed: " + e.getMessage(), e);
		}
	}
}
