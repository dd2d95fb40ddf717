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

import EZ.E_2;
import com.quadebex.viewer.report.export.urf.P_2;
import com.quadebex.viewer.report.preview.UbiViewer;

/**
 * DOCX exporter (POI XWPF): the labels of each page as paragraphs in reading order, images
 * inline, a page break between pages.
 */
public class C_2 extends F_2 {
	/**
	 * Creates the exporter.
	 */
	public C_2(UbiViewer viewer, JFrame frame, AZ.F_2 report, int fromPage, int toPage, double paperWidth,
			double paperHeight, double rightMargin, double bottomMargin, double left, double top, double scale,
			String exportType) {
		super(viewer, frame, report, fromPage, toPage, paperWidth, paperHeight, rightMargin, bottomMargin, left, top,
				scale, exportType);
	}

	/**
	 * Writes the export to viewer.z.
	 */
	public void I() throws O.A_2, IOException {
		try (XWPFDocument doc = new XWPFDocument(); OutputStream out = new FileOutputStream(viewer.z)) {
			P_2 page;
			boolean first = true;
			while ((page = nextPage()) != null) {
				if (!first) doc.createParagraph().createRun().addBreak(BreakType.PAGE);
				first = false;
				for (Object o : ordered(page)) {
					E_2 item = (E_2) o;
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
			throw new O.A_2("DOCX export failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Gives a page's labels and images in reading order: by y, then by x.
	 *
	 * @param page the page
	 * @return the items (EZ.E_2)
	 */
	protected static Vector ordered(P_2 page) {
		Vector items = new Vector();
		for (Object o : page.items) {
			if (!"LINE".equals(((E_2) o).type)) items.addElement(o);
		}
		items.sort((a, b) -> ((E_2) a).y != ((E_2) b).y ? ((E_2) a).y - ((E_2) b).y : ((E_2) a).x - ((E_2) b).x);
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
