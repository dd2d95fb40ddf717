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

import com.quadebex.viewer.report.export.urf.P_2;
import com.quadebex.viewer.report.export.urf.UbiDocument;
import com.quadebex.viewer.report.preview.UbiViewer;

import EZ.E_2;

/**
 * URF exporter: writes the pages as URF XML beside viewer.z, with its info file ("P" in
 * the type) and gzip pages ("G"), or builds them into a document in memory.
 */
public class W_2 extends F_2 {
	/**
	 * Creates the exporter.
	 */
	public W_2(UbiViewer viewer, JFrame frame, AZ.F_2 report, int fromPage, int toPage, double paperWidth,
			double paperHeight, double rightMargin, double bottomMargin, double left, double top, double scale,
			String exportType) {
		super(viewer, frame, report, fromPage, toPage, paperWidth, paperHeight, rightMargin, bottomMargin, left, top,
				scale, exportType);
	}

	/** a document holding the setup */
	private UbiDocument setup() {
		LI.G_2 s = report.C();
		return new UbiDocument(left, top, paperWidth, paperHeight, rightMargin, bottomMargin, s.P(), s.orientation(),
				s.paper(), s.viewMode);
	}

	/**
	 * Writes the URF of the whole report.
	 */
	public void I() throws O.A_2, IOException {
		write(1, 0, 0);
	}

	/**
	 * Builds the pages into a document in memory.
	 *
	 * @return the document
	 */
	public UbiDocument makeDocument() {
		UbiDocument doc = setup();
		P_2 page;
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
	 * @throws O.A_2 when writing fails
	 */
	public void I(AZ.F_2 reportlet, int total, int idx, int start) throws O.A_2 {
		this.report = reportlet;
		try {
			write(total, idx, start);
		} catch (IOException e) {
			throw new O.A_2(e.getMessage(), e);
		}
	}

	/**
	 * Writes or appends the pages and keeps the info file up to date.
	 */
	private void write(int total, int idx, int start) throws IOException {
		String type = exportType.toUpperCase();
		boolean gzip = type.indexOf('G') >= 0, info = type.indexOf('P') >= 0;
		String xml = viewer.z.substring(0, viewer.z.lastIndexOf(".")) + ".xml";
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
			P_2 page;
			while ((page = nextPage()) != null) {
				page.no = start + page.no;
				page.report = idx;
				for (int i = 0; i < page.items.size(); i++) {
					E_2 e = (E_2) page.items.elementAt(i);
					File src = new File(e.src);
					if (e.R().equals("IMAGE") && src.isFile() && !new File(dir, src.getName()).equals(src.getAbsoluteFile())) {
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
