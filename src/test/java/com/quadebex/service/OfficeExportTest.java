/*
 * Checks that the service's Word, PowerPoint and RTF exports of one 50-row stream-data report keep
 * its text, images and page breaks. Each test goes through export, which makes the URF with
 * REQTYPE 0, asks for the export with REQTYPE 93 and a subtype, then downloads the named file with
 * REQTYPE 94. The three tests share the key "office" but each passes its own EXPORTSEQ.
 */
package com.quadebex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFConnectorShape;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Word, PowerPoint and RTF exports through the service, on two pages of stream data.
 */
class OfficeExportTest extends ServiceTestBase {
    @BeforeAll
    static void boot() throws Exception {
        start();
    }

    /** Makes the URF of 50 rows (Greek and Korean names first), exports it as subType and downloads it. */
    static byte[] export(String seq, String subType) throws Exception {
        // The first record names the dataset and its columns, and the Greek and Korean names come
        // first. The loop below adds Row10 to Row57, 48 more records, which makes 50 in all.
        StringBuilder data = new StringBuilder("emp\u001ename\u001fdept\u001fpay\u001e\u0391\u03b8\u03b7\u03bd\u03ac\u001fsales\u001f1\u001e\uae40\u001fsales\u001f2");
        for (int i = 10; i < 58; i++) data.append("\u001eRow").append(i).append("\u001fsales\u001f").append(i);
        // The job parameters are sent on all three requests, so each step refers to the same
        // report, key and sequence.
        String[] job = {"RESID", "sample", "JRFFILE", "sample.jrf", "KEY", "office", "EXPORTSEQ", seq};
        request(with(job, "REQTYPE", "0", "ARG", "dept#sales#", "STREAMDATA", data.toString()));
        String answer = text(with(job, "REQTYPE", "93", "REQSUBTYPE", subType));
        // The answer is "\0^filename#" and then a name. That prefix is 11 characters, so
        // substring(11) leaves only the file name.
        assertTrue(answer.startsWith("\0^filename#"), answer);
        return request(with(job, "REQTYPE", "94", "EXPORTFILENAME", answer.substring(11)));
    }

    /** Gives the job's parameters followed by more. */
    static String[] with(String[] job, String... more) {
        // copyOf pads the array with nulls up to the combined length, and arraycopy then fills
        // those slots with the extra pairs.
        String[] all = java.util.Arrays.copyOf(job, job.length + more.length);
        System.arraycopy(more, 0, all, job.length, more.length);
        return all;
    }

    @Test
    void docxHoldsTextsInReadingOrderImagesAndPageBreaks() throws Exception {
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(export("1", "18")))) {
            List<String> texts = doc.getParagraphs().stream().map(XWPFParagraph::getText).collect(Collectors.toList());
            assertEquals("Staff of sales", texts.get(0));
            // The Greek row comes before the last row, so the records keep their data order in the
            // document.
            assertTrue(texts.indexOf("\u0391\u03b8\u03b7\u03bd\u03ac") < texts.indexOf("Row57"), texts.toString());
            // The paragraph right after "Row57" holds its pay value "57". So each row's fields
            // come out one paragraph apart, in reading order.
            assertEquals(texts.indexOf("Row57") + 1, texts.indexOf("57"), texts.toString());
            assertEquals(1, doc.getAllPictures().size());
            // This scans for the first paragraph whose XML holds a page break. If there is none,
            // get throws and the test fails.
            int pageBreak = 0;
            while (!doc.getParagraphs().get(pageBreak).getCTP().xmlText().contains("w:type=\"page\"")) pageBreak++;
            assertTrue(texts.indexOf("Row10") < pageBreak && pageBreak < texts.indexOf("Row57"), texts.toString());
        }
    }

    @Test
    void pptxHasSlidesAtPaperSizeWithShapesInPlace() throws Exception {
        try (XMLSlideShow show = new XMLSlideShow(new ByteArrayInputStream(export("2", "16")))) {
            // 595 by 842 is A4 portrait in points, so the slides take the report's paper size.
            assertEquals(595, show.getPageSize().width);
            assertEquals(842, show.getPageSize().height);
            assertTrue(show.getSlides().size() >= 2);
            List<XSLFShape> shapes = show.getSlides().get(0).getShapes();
            // The first text box on the first slide has to be the report title.
            XSLFTextBox title = (XSLFTextBox) shapes.stream().filter(s -> s instanceof XSLFTextBox).findFirst().get();
            assertEquals("Staff of sales", title.getText());
            // These anchors check that the title, a connector line and the picture stay at their
            // report positions.
            assertEquals(30, title.getAnchor().getX(), 0.01);
            assertTrue(shapes.stream().anyMatch(s -> s instanceof XSLFConnectorShape && s.getAnchor().getY() == 56));
            assertTrue(shapes.stream().anyMatch(s -> s instanceof XSLFPictureShape && s.getAnchor().getX() == 505));
        }
    }

    @Test
    void rtfEscapesNonAsciiAndBreaksPages() throws Exception {
        // RTF is pure ASCII, so decoding as US-ASCII is enough. Non-ASCII characters appear only
        // as escapes.
        String rtf = new String(export("3", "14"), StandardCharsets.US_ASCII);
        assertTrue(rtf.startsWith("{\\rtf1") && rtf.contains("Staff of sales") && rtf.contains("Row57"), rtf);
        assertTrue(rtf.contains("\\u913?\\u952?\\u951?\\u957?\\u940?") && rtf.contains("\\u-20928?"), rtf);
        // The first \page must fall between Row10 and Row57, so the rows span two pages.
        assertTrue(rtf.indexOf("\\page") > rtf.indexOf("Row10") && rtf.indexOf("\\page") < rtf.indexOf("Row57"), rtf);
    }
}
