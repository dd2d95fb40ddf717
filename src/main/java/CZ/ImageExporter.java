/*
 * Paints each page into a BufferedImage and writes it with the ImageIO writer chosen by the output
 * file's extension. TIFF goes into one multi-page sequence unless viewer.isTiffPerPage is set. A
 * single page always goes to the named file. In the other cases each page gets name_N.ext next to
 * it. All pages are collected before writing, and with viewer.isZipExportFile the written files
 * are zipped into name.zip and then removed.
 */
package CZ;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JFrame;

import com.quadebex.viewer.report.export.urf.UbiPage;
import com.quadebex.viewer.report.preview.UbiViewer;

/**
 * Image exporter (ImageIO): each page painted at the image scale in the format of the
 * output file's extension; TIFF pages go into one multi-page file unless per page; the
 * files are zipped with viewer.isZipExportFile.
 */
public class ImageExporter extends Exporter {
	/**
	 * Creates the exporter.
	 */
	public ImageExporter(UbiViewer viewer, JFrame frame, AZ.Report report, int fromPage, int toPage, double paperWidth,
			double paperHeight, double rightMargin, double bottomMargin, double left, double top, double scale,
			String exportType) {
		super(viewer, frame, report, fromPage, toPage, paperWidth, paperHeight, rightMargin, bottomMargin, left, top,
				scale, exportType);
	}

	/**
	 * Writes the export to viewer.exportPath.
	 */
	public void export() throws O.ExportException, IOException {
		File out = new File(viewer.exportPath);
		String name = out.getName(), ext = "";
		// A dot at index 0, as in ".png", is not treated as an extension: the whole name is kept
		// and ext stays empty.
		if (name.lastIndexOf('.') > 0) {
			ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
			name = name.substring(0, name.lastIndexOf('.'));
		}
		boolean tiff = ext.equals("tif") || ext.equals("tiff");
		Iterator it = ImageIO.getImageWritersBySuffix(ext);
		// Fails before any page is laid out when no writer is registered for the extension.
		if (!it.hasNext()) throw new O.ExportException("no image writer for '" + ext + "'");
		ImageWriter writer = (ImageWriter) it.next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		boolean binary = false;
		// A null or empty tiffType leaves the writer's default compression.
		if (tiff && viewer.tiffType != null && !viewer.tiffType.equals("")) {
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			String type = null;
			String[] types = param.getCompressionTypes();
			// The type is matched ignoring case, but the writer's own spelling is passed on, and
			// the last match wins.
			for (int i = 0; i < types.length; i++) if (types[i].equalsIgnoreCase(viewer.tiffType.trim())) type = types[i];
			if (type == null) throw new O.ExportException("unknown TIFF type '" + viewer.tiffType + "'");
			param.setCompressionType(type);
			// CCITT compression types get one-bit images, so painting switches to
			// TYPE_BYTE_BINARY.
			binary = type.startsWith("CCITT");
		}
		Vector pages = pages();
		if (pages.isEmpty()) throw new O.ExportException("no page to export");
		// && binds tighter than ||, so one file is written for a TIFF not split per page or for
		// any single page. For example, 3 PNG pages give name_1.png to name_3.png, while 3 TIFF
		// pages give one file.
		boolean single = tiff && !viewer.isTiffPerPage || pages.size() == 1;
		Vector files = new Vector();
		ImageOutputStream stream = null;
		try {
			for (int i = 0; i < pages.size(); i++) {
				// A stream is opened for the first page, and for every page when output is not
				// single. Each new stream replaces the one before it.
				if (stream == null || !single) {
					if (stream != null) stream.close();
					File f = single ? out : new File(out.getParentFile(), name + "_" + (i + 1) + "." + ext);
					// Any existing file is removed first, since a stream opened on a File writes
					// over it without truncating.
					f.delete();
					files.addElement(f);
					stream = ImageIO.createImageOutputStream(f);
					writer.setOutput(stream);
					// A multi-page TIFF is written through a sequence that is opened once and
					// ended after the last page.
					if (tiff && single) writer.prepareWriteSequence(null);
				}
				IIOImage image = new IIOImage(paint((UbiPage) pages.elementAt(i), binary), null, null);
				if (tiff && single) writer.writeToSequence(image, param);
				else writer.write(null, image, param);
			}
			if (tiff && single) writer.endWriteSequence();
		} catch (IllegalArgumentException | IllegalStateException e) {
			throw new O.ExportException("image export failed: " + e.getMessage(), e);
		} finally {
			if (stream != null) stream.close();
			writer.dispose();
		}
		// The zip is made only after every image stream has been closed.
		if (viewer.isZipExportFile) zip(files, new File(out.getParentFile(), name + ".zip"));
	}

	/**
	 * Paints a page at the image scale.
	 *
	 * @param page the page
	 * @param binary a black and white image (CCITT compressions)
	 * @return the image
	 */
	private BufferedImage paint(UbiPage page, boolean binary) {
		// imageScale is a percentage, and zero or less means 100. For example, 150 on a 595 by 842
		// paper gives an 893 by 1263 image.
		double s = (viewer.imageScale > 0 ? viewer.imageScale : 100) / 100.0;
		// Each side is at least 1 pixel, so a zero paper size still makes a valid image.
		BufferedImage image = new BufferedImage(Math.max(1, (int) Math.round(paperWidth * s)),
				Math.max(1, (int) Math.round(paperHeight * s)),
				binary ? BufferedImage.TYPE_BYTE_BINARY : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// Text antialiasing is off for binary images, which cannot hold gray edge pixels.
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, binary ? RenderingHints.VALUE_TEXT_ANTIALIAS_OFF
				: RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// The page is filled white first, since a new RGB image starts black.
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		// Items draw themselves with the scale and no offset, in list order, so later items paint
		// over earlier ones.
		for (int i = 0; i < page.items.size(); i++) ((EZ.ReportElement) page.items.elementAt(i)).draw(g, s, 0, 0);
		g.dispose();
		return image;
	}

	/**
	 * Puts the files into a zip and removes them.
	 *
	 * @param files the files
	 * @param zip the zip file
	 */
	private static void zip(Vector files, File zip) throws IOException {
		// Each entry is named by the file's name alone, without its folder.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < files.size(); i++) {
				File f = (File) files.elementAt(i);
				out.putNextEntry(new ZipEntry(f.getName()));
				Files.copy(f.toPath(), out);
				out.closeEntry();
			}
		}
		// The files are removed only after the zip has been written and closed. If zipping throws,
		// they stay.
		for (int i = 0; i < files.size(); i++) ((File) files.elementAt(i)).delete();
	}
}
