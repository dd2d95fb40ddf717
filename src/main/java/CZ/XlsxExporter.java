package CZ;

import javax.swing.JFrame;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.quadebex.viewer.report.preview.UbiViewer;

/**
 * Excel .xlsx exporter (POI XSSF), through ExcelExporter's code: only the workbook differs.
 */
public class XlsxExporter extends ExcelExporter {
	/**
	 * Creates the exporter; the sheet fits one page wide when viewer.adjustpage is set.
	 */
	public XlsxExporter(UbiViewer viewer, JFrame frame, AZ.Report report, int fromPage, int toPage, double paperWidth,
			double paperHeight, double rightMargin, double bottomMargin, double left, double top, double scale,
			String exportType) {
		super(viewer, frame, report, fromPage, toPage, paperWidth, paperHeight, rightMargin, bottomMargin, left, top,
				scale, exportType, viewer.adjustpage);
	}

	/**
	 * Gives the workbook to fill.
	 *
	 * @return an XSSF workbook
	 */
	protected Workbook workbook() {
		return new XSSFWorkbook();
	}
}
