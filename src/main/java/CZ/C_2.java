package CZ;

import java.io.IOException;

import javax.swing.JFrame;

import com.quadebex.viewer.report.preview.UbiViewer;

/**
 * DOCX exporter (POI XWPF).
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
		throw new O.A_2("not done");
	}
}
