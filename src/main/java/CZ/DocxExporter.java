package CZ;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JFrame;

import org.apache.poi.common.usermodel.PictureType;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

import EZ.ReportElement;
import com.quadebex.viewer.report.export.urf.UbiPage;
import com.quadebex.viewer.report.preview.UbiViewer;

/**
 * DOCX exporter (POI XWPF): the labels of each page as paragraphs in reading order, images
 * inline, a page break between pages.
 */
public class DocxExporter extends Exporter {
	/**
	 * Creates the exporter.
	 */
	public DocxExporter(UbiViewer viewer, JFrame frame, AZ.Report report, int fromPage, int toPage, double paperWidth,
			double paperHeight, double rightMargin, double bottomMargin, double left, double top, double scale,
			String exportType) {
		super(viewer, frame, report, fromPage, toPage, paperWidth, paperHeight, rightMargin, bottomMargin, left, top,
				scale, exportType);
	}

	/**
	 * Writes the export to viewer.exportPath.
	 */
	public void export() throws O.ExportException, IOException {
		try (XWPFDocument doc = new XWPFDocument(); OutputStream out = new FileOutputStream(viewer.exportPath)) {
			UbiPage page;
			boolean first = true;
			while ((page = nextPage()) != null) {
				if (!first) doc.createParagraph().createRun().addBreak(BreakType.PAGE);
				first = false;
				for (Object o : ordered(page)) {
					ReportElement item = (ReportElement) o;
					XWPFParagraph p = doc.createParagraph();
					XWPFRun run = p.createRun();
					if ("IMAGE".equals(item.type)) {
						byte[] data = picture(item.src);
						if (data != null) run.addPicture(new ByteArrayInputStream(data), type(data), new File(item.src).getName(),
								Units.toEMU(item.width), Units.toEMU(item.height));
						continue;
					}
					p.setAlignment("center".equalsIgnoreCase(item.align) ? ParagraphAlignment.CENTER
							: "right".equalsIgnoreCase(item.align) ? ParagraphAlignment.RIGHT : ParagraphAlignment.LEFT);
					run.setText(item.text);
					run.setFontFamily(item.font);
					run.setFontSize(item.size);
					run.setBold(item.bold);
				}
			}
			doc.write(out);
		} catch (IOException | RuntimeException | org.apache.poi.openxml4j.exceptions.InvalidFormatException e) {
			throw new O.ExportException("DOCX export failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Gives a page's labels and images in reading order: by y, then by x.
	 *
	 * @param page the page
	 * @return the items (EZ.ReportElement)
	 */
	protected static Vector ordered(UbiPage page) {
		Vector items = new Vector();
		for (Object o : page.items) {
			if (!"LINE".equals(((ReportElement) o).type)) items.addElement(o);
		}
		items.sort((a, b) -> ((ReportElement) a).y != ((ReportElement) b).y ? ((ReportElement) a).y - ((ReportElement) b).y : ((ReportElement) a).x - ((ReportElement) b).x);
		return items;
	}

	/**
	 * Reads an image file.
	 *
	 * @param src the file
	 * @return its bytes, or null when it cannot be read or is no known picture type
	 */
	protected static byte[] picture(String src) {
		try {
			byte[] data = Files.readAllBytes(new File(src).toPath());
			return type(data) == PictureType.UNKNOWN ? null : data;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Gives the picture type of an image's bytes.
	 *
	 * @param data the bytes
	 * @return the type
	 */
	protected static PictureType type(byte[] data) {
		return PictureType.valueOf(FileMagic.valueOf(data));
	}
}
