package CZ;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import com.quadebex.viewer.report.export.urf.UbiPage;
import com.quadebex.viewer.report.preview.UbiViewer;

/**
 * PDF exporter (PDFBox): a page per page at paper size holding the labels as text with their
 * borders, the lines and the images; the export password encrypts it and the pages' sections
 * become bookmarks.
 */
public class PdfExporter extends Exporter {
	/** the .ttf files of the font path, shortest name first */
	private File[] fontFiles;
	/** per font file: its TrueTypeFont */
	private Hashtable parsed = new Hashtable();
	/** per font file: its Unicode CmapLookup, or FALSE when it cannot be read */
	private Hashtable cmaps = new Hashtable();
	/** per font file: its font in the document */
	private Hashtable loaded = new Hashtable();
	/** per image file: its image in the document */
	private Hashtable images = new Hashtable();
	/** standard fonts, plain and bold */
	private PDFont helvetica = new PDType1Font(Standard14Fonts.FontName.HELVETICA),
			helveticaBold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);

	/**
	 * Creates the exporter.
	 */
	public PdfExporter(UbiViewer viewer, JFrame frame, AZ.Report report, int fromPage, int toPage, double paperWidth,
			double paperHeight, double rightMargin, double bottomMargin, double left, double top, double scale,
			String exportType) {
		super(viewer, frame, report, fromPage, toPage, paperWidth, paperHeight, rightMargin, bottomMargin, left, top,
				scale, exportType);
	}

	/**
	 * Writes the export to viewer.exportPath.
	 */
	public void export() throws O.ExportException, IOException {
		try (PDDocument doc = new PDDocument()) {
			PDDocumentOutline outline = new PDDocumentOutline();
			UbiPage page;
			while ((page = nextPage()) != null) {
				PDPage pdfPage = new PDPage(new PDRectangle((float) paperWidth, (float) paperHeight));
				doc.addPage(pdfPage);
				try (PDPageContentStream cs = new PDPageContentStream(doc, pdfPage)) {
					for (int i = 0; i < page.items.size(); i++) draw(doc, cs, (EZ.ReportElement) page.items.elementAt(i));
				}
				if (page.section != null) {
					PDOutlineItem mark = new PDOutlineItem();
					mark.setTitle(page.section);
					mark.setDestination(pdfPage);
					outline.addLast(mark);
				}
			}
			if (outline.hasChildren()) doc.getDocumentCatalog().setDocumentOutline(outline);
			if (viewer.exportPassword != null && viewer.exportPassword.length() > 0) {
				StandardProtectionPolicy policy = new StandardProtectionPolicy(viewer.exportPassword,
						viewer.exportPassword, new AccessPermission());
				policy.setEncryptionKeyLength(256);
				doc.protect(policy);
			}
			doc.save(new File(viewer.exportPath));
		} catch (Exception e) {
			throw new O.ExportException("PDF export failed: " + e.getMessage(), e);
		} finally {
			for (Enumeration e = parsed.elements(); e.hasMoreElements();) ((TrueTypeFont) e.nextElement()).close();
		}
	}

	/**
	 * Draws an item; the PDF's y axis goes up from the paper's bottom.
	 */
	private void draw(PDDocument doc, PDPageContentStream cs, EZ.ReportElement item) throws IOException {
		float s = (float) scale, x = item.x * s, w = item.width * s, h = item.height * s;
		float y = (float) paperHeight - item.y * s;
		if ("LINE".equals(item.type)) {
			cs.moveTo(x, y);
			cs.lineTo(x + w, y - h);
			cs.stroke();
		} else if ("IMAGE".equals(item.type) && new File(item.src).isFile()) {
			PDImageXObject image = (PDImageXObject) images.get(item.src);
			if (image == null) images.put(item.src, image = PDImageXObject.createFromFile(item.src, doc));
			cs.drawImage(image, x, y - h, w, h);
		} else if ("LABEL".equals(item.type)) {
			if (item.border) {
				cs.addRect(x, y - h, w, h);
				cs.stroke();
			}
			String text = item.text == null ? "" : item.text.replaceAll("\\p{Cntrl}", " ");
			if (text.trim().length() == 0) return;
			PDFont font = font(doc, text, item.bold);
			StringBuffer shown = new StringBuffer();
			for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
				String c = new String(Character.toChars(text.codePointAt(i)));
				try {
					font.encode(c);
					shown.append(c);
				} catch (Exception e) {
					// a character the font cannot show is left out
				}
			}
			float size = item.size * s, tw = font.getStringWidth(shown.toString()) / 1000 * size;
			float tx = "center".equalsIgnoreCase(item.align) ? x + (w - tw) / 2
					: "right".equalsIgnoreCase(item.align) ? x + w - tw - 2 : x + 2;
			cs.beginText();
			cs.setFont(font, size);
			cs.newLineAtOffset(tx, y - (h + size * 0.7f) / 2);
			cs.showText(shown.toString());
			cs.endText();
		}
	}

	/**
	 * Gives the first TrueType font of the font path that can show the whole text (files
	 * named bold first for bold text), else Helvetica.
	 */
	private PDFont font(PDDocument doc, String text, boolean bold) throws IOException {
		if (fontFiles == null) {
			Vector files = new Vector();
			String[] dirs = viewer.fontPath == null ? new String[0] : viewer.fontPath.split(File.pathSeparator);
			for (int i = 0; i < dirs.length; i++) {
				File[] list = new File(dirs[i]).listFiles();
				for (int j = 0; list != null && j < list.length; j++)
					if (list[j].getName().toLowerCase().endsWith(".ttf")) files.addElement(list[j]);
			}
			fontFiles = (File[]) files.toArray(new File[0]);
			Arrays.sort(fontFiles, Comparator.comparing((File f) -> f.getName().length()).thenComparing(File::getName));
		}
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < fontFiles.length; i++) {
				File f = fontFiles[i];
				if ((pass == 0) != (f.getName().toLowerCase().contains("bold") == bold)) continue;
				Object cmap = cmaps.get(f);
				if (cmap == null) {
					cmap = Boolean.FALSE;
					try {
						TrueTypeFont ttf = new TTFParser().parse(new RandomAccessReadBufferedFile(f));
						parsed.put(f, ttf);
						cmap = ttf.getUnicodeCmapLookup();
					} catch (Exception e) {
						// a file that cannot be read as a TrueType font is passed over
					}
					cmaps.put(f, cmap);
				}
				if (!(cmap instanceof CmapLookup)) continue;
				CmapLookup lookup = (CmapLookup) cmap;
				if (!text.codePoints().allMatch(c -> lookup.getGlyphId(c) != 0)) continue;
				PDFont font = (PDFont) loaded.get(f);
				if (font == null) loaded.put(f, font = PDType0Font.load(doc, (TrueTypeFont) parsed.get(f), true));
				return font;
			}
		}
		return bold ? helveticaBold : helvetica;
	}
}
