/*
 * Checks the Excel exports in two ways. Through the service, a job makes the URF with REQTYPE 0,
 * exports it with REQTYPE 93 and a REQSUBTYPE, then downloads the named file with REQTYPE 94.
 * Through the viewer, UbiViewer.loadReport is called directly on a report file. Both paths end in
 * a POI Workbook, so cells, sheet names and print setup can be asserted. boot writes two report
 * files that sit beside sample.jrf. Tests that export a made URF call make first with the same jrf
 * and seq.
 */
package com.quadebex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.quadebex.viewer.report.preview.UbiViewer;

/**
 * The Excel exports, through the service and through the viewer.
 */
class ExcelExportTest extends ServiceTestBase {
    /**
     * Runs once for the class: it calls start from the base class, then writes the two report
     * files the tests below need.
     */
    @BeforeAll
    static void boot() throws Exception {
        start();
        // system_range(1, 100) gives 100 detail rows, so n runs from 1 to 100 and v is n times 10.
        // Only the n field has border="true", which optionsShowInTheFile checks as a THIN border
        // against NONE.
        write("jrf/many.jrf", "<Report><DataSet id=\"d\" query=\"select x as n, x * 10 as v from system_range(1, 100)\"/>"
                + "<Section id=\"MP\"><Label x=\"0\" y=\"0\" width=\"300\" height=\"24\" text=\"Many\"/><Row id=\"detail\" dataset=\"d\" height=\"20\">"
                + "<Field x=\"0\" y=\"0\" width=\"100\" height=\"20\" column=\"n\" border=\"true\"/>"
                + "<Field x=\"100\" y=\"0\" width=\"100\" height=\"20\" column=\"v\"/></Row></Section></Report>");
        // mod(x, 3) gives three row keys and 'c' || x gives 30 column keys c1 to c30, each cell
        // holding x. Thirty cells of width 60 come to 1800, far wider than the crosstab's 535.
        write("jrf/cross.jrf", "<Report><DataSet id=\"c\" query=\"select mod(x, 3) as r, 'c' || x as c, x as v from system_range(1, 30)\"/>"
                + "<Section id=\"MP\"><Crosstab x=\"0\" y=\"0\" width=\"535\" height=\"300\" dataset=\"c\" row=\"r\" column=\"c\" value=\"v\""
                + " cellWidth=\"60\" cellHeight=\"18\"/></Section></Report>");
    }

    /** a followed by b */
    static String[] cat(String[] a, String... b) {
        // Copies a into a longer array, then fills the tail from b; for example cat({"A", "1"},
        // "B", "2") gives {"A", "1", "B", "2"}.
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** the values of a job on jrf and seq, then more */
    static String[] params(String jrf, String seq, String... more) {
        // The values are key-value pairs in one flat array. Each test passes its own seq (12, 19,
        // x, o, r, c), which keeps its jobs apart from other tests' jobs.
        return cat(new String[] {"RESID", "sample", "JRFFILE", jrf, "KEY", "k", "EXPORTSEQ", seq, "ARG", "dept#sales#", "ISSTREAMING", "false"}, more);
    }

    /** makes the URF (REQTYPE 0) */
    static void make(String jrf, String seq) throws Exception {
        // The answer to REQTYPE 0 must contain a <Doc element, the URF's root, before any export
        // of that job is tried.
        assertTrue(text(params(jrf, seq, "REQTYPE", "0")).contains("<Doc"));
    }

    /** exports (REQTYPE 93 with REQSUBTYPE sub and more), downloads (94) and opens the file */
    static Workbook export(String jrf, String seq, String sub, String... more) throws Exception {
        // A good answer starts with a NUL character and ^filename#, which is 11 characters in all.
        // substring(11) therefore leaves just the file name for the REQTYPE 94 download.
        String answer = text(cat(params(jrf, seq, more), "REQTYPE", "93", "REQSUBTYPE", sub));
        assertTrue(answer.startsWith("\0^filename#"), answer);
        // WorkbookFactory tells the format from the bytes, so this one helper opens both xls and
        // xlsx results.
        return WorkbookFactory.create(new ByteArrayInputStream(request(params(jrf, seq, "REQTYPE", "94", "EXPORTFILENAME", answer.substring(11)))));
    }

    /** exports a report file through the viewer */
    static Workbook viewer(String type, String jrf) throws Exception {
        // loadReport reads jrfFileDir + jrfFileName as a local file, because the directory does
        // not start with http. rowdim is empty, so arg goes to the report whole.
        UbiViewer v = new UbiViewer(false, false);
        v.jrfFileDir = location + "/jrf/";
        v.jrfFileName = jrf;
        v.arg = "dept#sales#";
        // This is an in-memory H2 URL whose INIT runs data/sample.sql, so a connection starts out
        // with the sample data.
        v.dataSource = "jdbc:h2:mem:;INIT=RUNSCRIPT FROM '" + location + "/data/sample.sql'";
        // The output is named .xls for every type, since WorkbookFactory goes by the content and
        // not the name.
        String out = location + "/" + type + ".xls";
        v.setExportParams(type, out);
        v.loadReport();
        // loadReport catches every Throwable into lastError rather than throwing, so an empty
        // string is the only sign of success.
        assertEquals("", v.getLastError());
        return WorkbookFactory.create(new java.io.File(out));
    }

    /**
     * Subtype 12 must give an XSSFWorkbook and 19 must not. Both must put the title in A1, and the
     * first employee with a numeric pay of 3500 in row 2, on the sheet named by SHEETNAME.
     */
    @ParameterizedTest
    @ValueSource(strings = {"12", "19"})
    void urfToExcelHasCellsNumbersAndSheetName(String sub) throws Exception {
        make("sample.jrf", sub);
        Workbook wb = export("sample.jrf", sub, sub, "SHEETNAME", "Staff");
        assertEquals(sub.equals("12"), wb instanceof XSSFWorkbook);
        Sheet s = wb.getSheet("Staff");
        assertEquals("Staff of sales", s.getRow(0).getCell(0).getStringCellValue());
        assertEquals("Choi", s.getRow(1).getCell(0).getStringCellValue());
        assertEquals(3500, s.getRow(1).getCell(1).getNumericCellValue());
    }

    @Test
    void xlsxFromReportFileIsOneLongPageWithoutMasterItemsWhenSkipped() throws Exception {
        // Subtype 13 runs here without make. All 100 detail rows land on one sheet, so n = 100
        // sits at row index 100, below the title at index 0.
        Sheet s = export("many.jrf", "x", "13").getSheetAt(0);
        assertEquals("Many", s.getRow(0).getCell(0).getStringCellValue());
        assertEquals(100, s.getRow(100).getCell(0).getNumericCellValue());
        // With EXCELSKIPMASTERITEM the title row is gone, n = 1 moves to row 0, and the last row
        // index becomes 99.
        s = export("many.jrf", "x", "13", "EXCELSKIPMASTERITEM", "true").getSheetAt(0);
        assertEquals(1, s.getRow(0).getCell(0).getNumericCellValue());
        assertEquals(99, s.getLastRowNum());
        // 409.5 points is the largest row height Excel allows.
        for (Row r : export("sample.jrf", "x", "13").getSheetAt(0)) assertTrue(r.getHeightInPoints() <= 409.5f, "" + r.getHeightInPoints());
    }

    @Test
    void optionsShowInTheFile() throws Exception {
        make("many.jrf", "o");
        // The test expects three sheets when each sheet holds one page, and two sheets when each
        // master page gets a sheet.
        assertEquals(3, export("many.jrf", "o", "19", "EXCELSHEETPERPAGE", "true", "EXCELSHEETPERPAGECOUNT", "1").getNumberOfSheets());
        assertEquals(2, export("many.jrf", "o", "19", "EXCELSHEETPERMASTERPAGE", "true").getNumberOfSheets());
        Workbook wb = export("many.jrf", "o", "12", "EXCELPRINTPAPERSIZE", "A4", "EXCELPRINTFITWIDTH", "2",
                "EXCELPRINTFITHEIGHT", "3", "EXCELEXPORTLINEITEM", "true");
        Sheet s = wb.getSheetAt(0);
        PrintSetup ps = s.getPrintSetup();
        assertEquals(1, wb.getNumberOfSheets());
        assertEquals(PrintSetup.A4_PAPERSIZE, ps.getPaperSize());
        assertEquals(2, ps.getFitWidth());
        assertEquals(3, ps.getFitHeight());
        // Only the n field is bordered in many.jrf, so with EXCELEXPORTLINEITEM the first data row
        // shows a border on the n cell and none on the v cell.
        assertEquals(BorderStyle.THIN, s.getRow(1).getCell(0).getCellStyle().getBorderLeft());
        assertEquals(BorderStyle.NONE, s.getRow(1).getCell(1).getCellStyle().getBorderLeft());
        // EXCELADJUSTPAGE must turn on fit-to-page with one page across.
        s = export("many.jrf", "o", "19", "EXCELADJUSTPAGE", "true").getSheetAt(0);
        assertTrue(s.getFitToPage());
        assertEquals(1, s.getPrintSetup().getFitWidth());
        // A comma-separated JRFFILE is split into two reports. With EXCELSHEETPERREPORT each
        // report gets its own sheet.
        make("sample.jrf,many.jrf", "r");
        assertEquals(2, export("sample.jrf,many.jrf", "r", "12", "EXCELSHEETPERREPORT", "true").getNumberOfSheets());
    }

    @Test
    void wideCrosstabComesOutAsOneWideSheet() throws Exception {
        // The service and the viewer must give the same grid. Headers run along row 0 with c30 at
        // column 30, and there is one data row for each of the three keys. The test expects x =
        // 30, whose key mod(30, 3) is 0, in row 3.
        for (Workbook wb : new Workbook[] {export("cross.jrf", "c", "13"), viewer("Excel", "cross.jrf")}) {
            Sheet s = wb.getSheetAt(0);
            assertEquals("c30", s.getRow(0).getCell(30).getStringCellValue());
            assertEquals(30, s.getRow(3).getCell(30).getNumericCellValue());
            assertEquals(3, s.getLastRowNum());
        }
    }

    @Test
    void viewerLibraryTypes() throws Exception {
        for (String t : new String[] {"EXCEL_NO", "Excel_NO_FOR", "EXCEL_NO_OMIT", "EXCEL_NO_OMIT_FOR", "Excel"}) {
            Sheet s = viewer(t, "sample.jrf").getSheetAt(0);
            // Without OMIT the title takes row 0 and the data start at row 1, so that choice picks
            // the row to check. FOR types must write pay as a string; the others write it as a
            // number.
            boolean omit = t.contains("OMIT");
            assertEquals(omit ? "Choi" : "Staff of sales", s.getRow(0).getCell(0).getStringCellValue(), t);
            assertEquals(t.contains("FOR") ? CellType.STRING : CellType.NUMERIC, s.getRow(omit ? 0 : 1).getCell(1).getCellType(), t);
        }
    }
}
