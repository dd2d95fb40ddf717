package CZ;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Vector;

import javax.swing.JFrame;

import com.quadebex.viewer.report.export.urf.UbiPage;
import com.quadebex.viewer.report.preview.UbiViewer;

/**
 * Base of the exporters: the export's values and its pages, read from the viewer's URF
 * document or laid out again.
 */
public abstract class Exporter {
	/** viewer */
	protected UbiViewer viewer;
	/** parent frame */
	protected JFrame frame;
	/** report */
	protected AZ.Report report;
	/** page range */
	protected int fromPage, toPage;
	/** paper and margins */
	protected double paperWidth, paperHeight, rightMargin, bottomMargin, left, top;
	/** scale */
	protected double scale;
	/** export type */
	protected String exportType;
	/** pages laid out or read so far */
	private int done = 0;

	/**
	 * Creates the exporter.
	 */
	public Exporter(UbiViewer viewer, JFrame frame, AZ.Report report, int fromPage, int toPage, double paperWidth,
			double paperHeight, double rightMargin, double bottomMargin, double left, double top, double scale,
			String exportType) {
		this.viewer = viewer;
		this.frame = frame;
		this.report = report;
		this.fromPage = fromPage;
		this.toPage = toPage;
		this.paperWidth = paperWidth;
		this.paperHeight = paperHeight;
		this.rightMargin = rightMargin;
		this.bottomMargin = bottomMargin;
		this.left = left;
		this.top = top;
		this.scale = scale;
		this.exportType = exportType;
	}

	/**
	 * Writes the export.
	 *
	 * @throws O.ExportException when the export fails
	 * @throws IOException when writing fails
	 * @throws InterruptedException when interrupted
	 */
	public abstract void export() throws O.ExportException, IOException, InterruptedException;

	/**
	 * Gives the next page of the range, or null after the last.
	 *
	 * @return the page
	 */
	protected UbiPage nextPage() {
		if (viewer.isURF && viewer.urfDocument != null) {
			while (++done <= Math.min(toPage, viewer.urfDocument.getPageCount())) {
				if (done >= fromPage) return viewer.urfDocument.page(done);
			}
			return null;
		}
		while (!report.finished && done < toPage) {
			done++;
			Vector items = report.getForm().drawPage(report, null, done, false, 1, 0, 0);
			if (done >= fromPage) {
				String section = null;
				int at = report.sectionPages == null ? -1 : report.sectionPages.indexOf(Integer.valueOf(done));
				if (at >= 0 && at < report.sectionNames.size()) section = (String) report.sectionNames.get(at);
				return new UbiPage(done, section, 0, items);
			}
		}
		return null;
	}

	/**
	 * Gives all pages of the range.
	 *
	 * @return the pages (UbiPage)
	 */
	protected Vector pages() {
		Vector pages = new Vector();
		UbiPage page;
		while ((page = nextPage()) != null) pages.addElement(page);
		return pages;
	}

	/**
	 * Gives an image file as a data URI.
	 *
	 * @param src the file
	 * @return the data URI, or "" when it cannot be read
	 */
	public static String dataUri(String src) {
		try {
			String ext = src.substring(src.lastIndexOf('.') + 1).toLowerCase();
			String mime = ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg" : ext.equals("svg") ? "image/svg+xml" : "image/" + ext;
			return "data:" + mime + ";base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(new File(src).toPath()));
		} catch (Exception e) {
			return "";
		}
	}
}
