/*
 * Checks the HML and HWP exports. A shortened copy of sample.jrf is made into a URF, exported as
 * subtype 17 or 15, and downloaded. The HML result is parsed with the DOM and the HWP result is
 * read back with hwplib. One more test exports HWP straight from sample.jrf through UbiViewer,
 * with the data source taken from the service's configuration file. hwpText counts page breaks as
 * well as pulling out the text, so each text check also confirms the number of pages.
 */
package com.quadebex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.quadebex.viewer.report.preview.UbiViewer;

import kr.dogfoot.hwplib.object.bodytext.paragraph.Paragraph;
import kr.dogfoot.hwplib.reader.HWPReader;
import kr.dogfoot.hwplib.tool.textextractor.TextExtractMethod;
import kr.dogfoot.hwplib.tool.textextractor.TextExtractor;

/**
 * The HML and HWP exports, through the service on a two-page report and through the viewer.
 */
class HwpExportTest extends ServiceTestBase {
    @BeforeAll
    static void boot() throws Exception {
        start();
        // small.jrf is sample.jrf with every 842 replaced by 130, and the service tests expect two
        // pages from it.
        write("jrf/small.jrf", Files.readString(location.resolve("jrf/sample.jrf")).replace("842", "130"));
    }

    /** Makes the URF of small.jrf, exports it as subType with the extra values and downloads it. */
    static byte[] export(String subType, String... extra) throws Exception {
        // EXPORTSEQ is set to the subtype, so the HML and HWP runs use separate jobs. REQTYPE 0
        // makes the URF, 93 exports it, and 94 downloads the file named after the 11-character
        // answer prefix.
        String[] job = {"RESID", "sample", "JRFFILE", "small.jrf", "KEY", "hwp", "EXPORTSEQ", subType};
        text(with(job, "REQTYPE", "0", "ARG", "dept#sales#", "ISSTREAMING", "false"));
        String answer = text(with(with(job, "REQTYPE", "93", "REQSUBTYPE", subType), extra));
        assertTrue(answer.startsWith("\0^filename#"), answer);
        return request(with(job, "REQTYPE", "94", "EXPORTFILENAME", answer.substring(11)));
    }

    @Test
    void hmlTablesHoldPagesWithWrapAndProtection() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new ByteArrayInputStream(export("17", "HMLTEXTWRAP", "BehindText", "HMLTABLEPROTECT", "true")));
        NodeList tables = doc.getElementsByTagName("TABLE");
        // Two TABLE elements are expected, the title in the first and End of report in the second,
        // matching the two pages.
        assertEquals(2, tables.getLength());
        assertTrue(tables.item(0).getTextContent().contains("Staff of sales"));
        assertTrue(tables.item(1).getTextContent().contains("End of report"));
        NodeList wraps = doc.getElementsByTagName("SHAPEOBJECT"), cells = doc.getElementsByTagName("CELL");
        // Only the first two SHAPEOBJECT elements are checked for the wrap value, but every CELL
        // must carry Protect="true".
        for (int i = 0; i < 2; i++) assertEquals("BehindText", ((org.w3c.dom.Element) wraps.item(i)).getAttribute("TextWrap"));
        for (int i = 0; i < cells.getLength(); i++) assertEquals("true", ((org.w3c.dom.Element) cells.item(i)).getAttribute("Protect"));
    }

    @Test
    void hwpReadsBackWithPagesTexts() throws Exception {
        Path out = Files.createTempFile("hwp", ".hwp");
        Files.write(out, export("15"));
        String text = hwpText(out, 2);
        assertTrue(text.indexOf("Staff of sales") < text.indexOf("Kim") && text.indexOf("Kim") < text.indexOf("End of report"), text);
    }

    @Test
    void viewerExportsHwpFromReport() throws Exception {
        String xml = Files.readString(Paths.get("service/ubiservice.xml"));
        Path out = location.resolve("direct.hwp");
        UbiViewer v = new UbiViewer(false, false);
        v.jrfFileDir = location.resolve("jrf") + "/";
        v.jrfFileName = "sample.jrf";
        v.arg = "dept#sales#";
        // The leading greedy .* makes this capture the last dataSource attribute in the file. If
        // there is none, replaceAll returns the whole file unchanged.
        v.dataSource = xml.replaceAll("(?s).*dataSource=\"([^\"]*)\".*", "$1");
        v.setExportParams("Hwp", out.toString());
        v.loadReport();
        assertEquals("", v.getLastError());
        String text = hwpText(out, 1);
        // The viewer's whole-report export must be a single page that holds Lee and leaves out
        // Park.
        assertTrue(text.contains("Staff of sales") && text.contains("Lee") && !text.contains("Park"), text);
    }

    /** Reads an HWP file's text, checking it has a page break between every two of its pages. */
    static String hwpText(Path file, int pages) throws Exception {
        var hwp = HWPReader.fromFile(file.toString());
        int breaks = 0;
        // Counts paragraphs in the last section whose header marks a page break; n pages must give
        // n - 1 breaks.
        for (Paragraph p : hwp.getBodyText().getLastSection().getParagraphs()) if (p.getHeader().getDivideSort().isDividePage()) breaks++;
        assertEquals(pages - 1, breaks);
        // This extraction method puts control text between paragraph texts, so text held in
        // controls is part of the result.
        return TextExtractor.extract(hwp, TextExtractMethod.InsertControlTextBetweenParagraphText);
    }

    static String[] with(String[] job, String... more) {
        // Appends more after job in a new array, the same way cat does in the Excel test.
        String[] all = Arrays.copyOf(job, job.length + more.length);
        System.arraycopy(more, 0, all, job.length, more.length);
        return all;
    }
}
