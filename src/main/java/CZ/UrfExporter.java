package CZ;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPOutputStream;

import javax.swing.JFrame;

import com.quadebex.viewer.report.export.urf.UbiPage;
import com.quadebex.viewer.report.export.urf.UbiDocument;
import com.quadebex.viewer.report.preview.UbiViewer;

import EZ.ReportElement;

/**
 * URF exporter: writes the pages as URF XML beside viewer.exportPath, with its info file ("P" in
 * the type) and gzip pages ("G"), or builds them into a document in memory.
 */
public class UrfExporter extends Exporter {
	/**
	 * Creates the exporter.
	 */
	public UrfExporter(UbiViewer viewer, JFrame frame, AZ.Report report, int fromPage, int toPage, double paperWidth,
			double paperHeight, double rightMargin, double bottomMargin, double left, double top, double scale,
			String exportType) {
		super(viewer, frame, report, fromPage, toPage, paperWidth, paperHeight, rightMargin, bottomMargin, left, top,
				scale, exportType);
	}

	/** a document holding the setup */
	private UbiDocument setup() {
		LI.PageSetup s = report.getSetup();
		return new UbiDocument(left, top, paperWidth, paperHeight, rightMargin, bottomMargin, s.printOption(), s.orientation(),
				s.paper(), s.viewMode);
	}

	/**
	 * Writes the URF of the whole report.
	 */
	public void export() throws O.ExportException, IOException {
		write(1, 0, 0);
	}

	/**
	 * Builds the pages into a document in memory.
	 *
	 * @return the document
	 */
	public UbiDocument makeDocument() {
		UbiDocument doc = setup();
		UbiPage page;
		while ((page = nextPage()) != null) doc.pages.addElement(page);
		return doc;
	}

	/**
	 * Appends one report of a multi-report URF.
	 *
	 * @param reportlet the report
	 * @param total the number of reports
	 * @param idx the report's index
	 * @param start the pages written before it
	 * @throws O.ExportException when writing fails
	 */
	public void append(AZ.Report reportlet, int total, int idx, int start) throws O.ExportException {
		this.report = reportlet;
		try {
			write(total, idx, start);
		} catch (IOException e) {
			throw new O.ExportException(e.getMessage(), e);
		}
	}

	/**
	 * Writes or appends the pages and keeps the info file up to date.
	 */
	private void write(int total, int idx, int start) throws IOException {
		String type = exportType.toUpperCase();
		boolean gzip = type.indexOf('G') >= 0, info = type.indexOf('P') >= 0;
		String xml = viewer.exportPath.substring(0, viewer.exportPath.lastIndexOf(".")) + ".xml";
		File dir = new File(xml).getAbsoluteFile().getParentFile();
		dir.mkdirs();
		UbiDocument doc = setup();
		String header = doc.header(start + toPage - fromPage + 1);
		RandomAccessFile out = new RandomAccessFile(xml, "rw");
		RandomAccessFile inf = info ? new RandomAccessFile(xml + "info", "rw") : null;
		try {
			if (idx == 0) {
				out.setLength(0);
				if (inf != null) inf.setLength(0);
				if (!gzip) out.write(header.getBytes(StandardCharsets.UTF_8));
			} else {
				out.seek(out.length());
			}
			int written = start;
			UbiPage page;
			while ((page = nextPage()) != null) {
				page.no = start + page.no;
				page.report = idx;
				for (int i = 0; i < page.items.size(); i++) {
					ReportElement e = (ReportElement) page.items.elementAt(i);
					File src = new File(e.src);
					if (e.getType().equals("IMAGE") && src.isFile() && !new File(dir, src.getName()).equals(src.getAbsoluteFile())) {
						Files.copy(src.toPath(), new File(dir, src.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
				byte[] bytes = UbiDocument.page(page).getBytes(StandardCharsets.UTF_8);
				if (gzip) {
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					GZIPOutputStream z = new GZIPOutputStream(b);
					z.write((header + new String(bytes, StandardCharsets.UTF_8) + "</Doc>").getBytes(StandardCharsets.UTF_8));
					z.close();
					bytes = b.toByteArray();
				}
				out.write(bytes);
				written++;
				if (inf != null) {
					inf.seek(0);
					inf.writeInt(written);
					inf.writeInt(1);
					inf.writeInt(start + toPage - fromPage + 1);
					inf.seek(40 + 8 * (written - 1));
					inf.writeLong(out.getFilePointer());
				}
				if (written == 1) {
					long end = out.getFilePointer();
					byte[] first = new byte[(int) end];
					out.seek(0);
					out.readFully(first);
					viewer.sendFirstPage(doc, page, first, gzip);
				}
			}
			if (idx == total - 1) {
				if (!gzip) out.write("</Doc>".getBytes(StandardCharsets.UTF_8));
				if (inf != null) {
					inf.seek(0);
					inf.writeInt(written);
					inf.writeInt(0);
					inf.writeInt(written);
				}
			}
		} finally {
			out.close();
			if (inf != null) inf.close();
		}
	}
}
