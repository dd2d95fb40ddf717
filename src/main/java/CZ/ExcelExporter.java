package CZ;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JFrame;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;

import com.quadebex.viewer.report.export.urf.UbiPage;
import com.quadebex.viewer.report.preview.UbiViewer;

import EZ.ReportElement;

/**
 * Excel .xls exporter (POI HSSF): the labels of the pages become cells, in columns from their
 * distinct x and rows from their distinct y, each page below the last.
 */
public class ExcelExporter extends Exporter {
	/** fit the sheet to one page wide */
	protected boolean adjustPage;
	/** cell styles by look */
	private Hashtable styles = new Hashtable();

	/**
	 * Creates the exporter.
	 */
	public ExcelExporter(UbiViewer viewer, JFrame frame, AZ.Report report, int fromPage, int toPage, double paperWidth,
			double paperHeight, double rightMargin, double bottomMargin, double left, double top, double scale,
			String exportType, boolean adjustPage) {
		super(viewer, frame, report, fromPage, toPage, paperWidth, paperHeight, rightMargin, bottomMargin, left, top,
				scale, exportType);
		this.adjustPage = adjustPage;
	}

	/**
	 * Gives the workbook to fill.
	 *
	 * @return an HSSF workbook
	 */
	protected Workbook workbook() {
		return new HSSFWorkbook();
	}

	/**
	 * Writes the export to viewer.exportPath.
	 */
	public void export() throws O.ExportException, IOException {
		Vector pages = pages();
		TreeMap widest = new TreeMap();
		for (int p = 0; p < pages.size(); p++) {
			Vector items = ((UbiPage) pages.elementAt(p)).items;
			for (int i = 0; i < items.size(); i++) {
				ReportElement e = (ReportElement) items.elementAt(i);
				Integer w = (Integer) widest.get(Integer.valueOf(e.x));
				if (e.getType().equals("LABEL") && (w == null || w.intValue() < e.width)) widest.put(Integer.valueOf(e.x), Integer.valueOf(e.width));
			}
		}
		Vector xs = new Vector(widest.keySet());
		boolean numbers = report.exportCode != 6 && report.exportCode != 11;
		try (Workbook wb = workbook()) {
			Sheet sheet = null;
			int base = 0, onSheet = 0, sheets = 0, reportIdx = -1;
			for (int p = 0; p < pages.size(); p++) {
				UbiPage page = (UbiPage) pages.elementAt(p);
				if (sheet == null || viewer.excelSheetPerPage && onSheet >= viewer.excelSheetPerPageCount
						|| viewer.excelSheetPerMasterPage && page.section != null
						|| viewer.excelSheetPerReport && page.report != reportIdx) {
					sheet = sheet(wb, ++sheets, xs, widest);
					base = 0;
					onSheet = 0;
				}
				reportIdx = page.report;
				onSheet++;
				TreeSet ys = new TreeSet();
				for (int i = 0; i < page.items.size(); i++) {
					ReportElement e = (ReportElement) page.items.elementAt(i);
					if (e.getType().equals("LABEL")) ys.add(Integer.valueOf(e.y));
				}
				Vector yv = new Vector(ys);
				for (int i = 0; i < page.items.size(); i++) {
					ReportElement e = (ReportElement) page.items.elementAt(i);
					if (!e.getType().equals("LABEL")) continue;
					int r = base + yv.indexOf(Integer.valueOf(e.y));
					Row row = sheet.getRow(r) == null ? sheet.createRow(r) : sheet.getRow(r);
					row.setHeightInPoints(Math.min(409.5f, Math.max(row.getHeightInPoints(), e.height)));
					Cell cell = row.createCell(xs.indexOf(Integer.valueOf(e.x)));
					String t = e.text.trim();
					if (numbers && t.matches("-?(0|[1-9]\\d{0,2}(,\\d{3})+|[1-9]\\d*)(\\.\\d+)?")) {
						cell.setCellValue(Double.parseDouble(t.replace(",", "")));
					} else {
						cell.setCellValue(e.text);
					}
					cell.setCellStyle(style(wb, e));
				}
				base += yv.size();
			}
			if (sheet == null) sheet(wb, 1, xs, widest);
			File file = new File(viewer.exportPath).getAbsoluteFile();
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				wb.write(out);
			}
		} catch (Exception e) {
			throw new O.ExportException("Excel export failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Adds a sheet with its name, column widths and print setup.
	 *
	 * @param wb the workbook
	 * @param n the sheet's number, from 1
	 * @param xs the distinct x of the labels, ascending
	 * @param widest the widest label at each x
	 * @return the sheet
	 * @throws Exception when the paper size is unknown
	 */
	private Sheet sheet(Workbook wb, int n, Vector xs, TreeMap widest) throws Exception {
		String name = viewer.sheetName == null || viewer.sheetName.equals("") ? "Sheet" + n
				: n == 1 ? WorkbookUtil.createSafeSheetName(viewer.sheetName)
				: WorkbookUtil.createSafeSheetName(viewer.sheetName.substring(0, Math.min(25, viewer.sheetName.length()))) + "_" + n;
		Sheet s = wb.createSheet(name);
		for (int c = 0; c < xs.size(); c++) {
			int w = c + 1 < xs.size() ? ((Integer) xs.elementAt(c + 1)).intValue() - ((Integer) xs.elementAt(c)).intValue()
					: ((Integer) widest.get(xs.elementAt(c))).intValue();
			s.setColumnWidth(c, Math.min(255 * 256, (int) (w * 256 / 5.25)));
		}
		PrintSetup ps = s.getPrintSetup();
		String paper = viewer.excelPrintPaperSize == null ? "" : viewer.excelPrintPaperSize.trim();
		if (!paper.equals("")) {
			ps.setPaperSize(paper.matches("\\d+") ? Short.parseShort(paper)
					: PrintSetup.class.getField(paper.toUpperCase() + "_PAPERSIZE").getShort(null));
		}
		if (adjustPage || viewer.excelPrintfitWidth > 0 || viewer.excelPrintfitHeight > 0) {
			s.setFitToPage(true);
			ps.setFitWidth((short) (viewer.excelPrintfitWidth > 0 ? viewer.excelPrintfitWidth : adjustPage ? 1 : 0));
			ps.setFitHeight((short) viewer.excelPrintfitHeight);
		}
		return s;
	}

	/**
	 * Gives the cell style of a label: its boldness, size and alignment, and a thin border
	 * when it is bordered and line items are exported.
	 *
	 * @param wb the workbook
	 * @param e the label
	 * @return the style, shared by labels that look alike
	 */
	private CellStyle style(Workbook wb, ReportElement e) {
		boolean line = viewer.excelExportLineItem && e.border;
		String key = e.bold + "|" + e.size + "|" + e.align + "|" + line;
		CellStyle s = (CellStyle) styles.get(key);
		if (s == null) {
			s = wb.createCellStyle();
			Font f = wb.createFont();
			f.setBold(e.bold);
			f.setFontHeightInPoints((short) e.size);
			s.setFont(f);
			s.setAlignment("center".equalsIgnoreCase(e.align) ? HorizontalAlignment.CENTER
					: "right".equalsIgnoreCase(e.align) ? HorizontalAlignment.RIGHT : HorizontalAlignment.GENERAL);
			if (line) {
				s.setBorderTop(BorderStyle.THIN);
				s.setBorderBottom(BorderStyle.THIN);
				s.setBorderLeft(BorderStyle.THIN);
				s.setBorderRight(BorderStyle.THIN);
			}
			styles.put(key, s);
		}
		return s;
	}
}
