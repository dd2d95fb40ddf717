/*
 * Checks the PDF jobs of the service on the sample report with 50 stream rows. The pdf helper
 * makes the URF with REQTYPE 0, fetches its PDF with REQTYPE 2, removes the 4-byte length prefix
 * and loads the rest with PDFBox. The tests then check the page size and count, the text and the
 * drawing operators, the password export through REQTYPE 93 and 94, bookmarks against the URF's
 * sections, and the effect of the font path property on Greek text.
 */
package com.quadebex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The PDF jobs through the service.
 */
class PdfExportTest extends ServiceTestBase {
    /** 50 rows as stream data: two pages */
    static final String DATA;
    static {
        // The header record names the dataset and its columns. Then come 50 records: the Greek
        // name first, then Kim1 to Kim49, all in dept "sales".
        StringBuilder sb = new StringBuilder("emp\u001ename\u001fdept\u001fpay");
        for (int i = 0; i < 50; i++) sb.append("\u001e").append(i == 0 ? "Αθηνά" : "Kim" + i).append("\u001fsales\u001f").append(i);
        DATA = sb.toString();
    }

    @BeforeAll
    static void boot() throws Exception {
        start();
    }

    /** The request's parameters: the sample report for this key, then the extra ones. */
    static String[] params(String type, String key, String... extra) {
        // Every request carries the same report, ARG and stream data. The extras are appended, and
        // the key keeps each test's results apart.
        List<String> p = new ArrayList<>(Arrays.asList("REQTYPE", type, "RESID", "sample", "JRFFILE", "sample.jrf",
                "KEY", key, "EXPORTSEQ", "1", "ARG", "dept#sales#", "STREAMDATA", DATA));
        p.addAll(Arrays.asList(extra));
        return p.toArray(new String[0]);
    }

    /** Makes the URF, then reads its PDF through REQTYPE 2. */
    static PDDocument pdf(String key, String... extra) throws Exception {
        request(params("0", key, extra));
        byte[] a = request(params("2", key, extra));
        // ByteBuffer reads big-endian by default, so the first 4 bytes must equal the count of PDF
        // bytes that follow.
        assertEquals(a.length - 4, ByteBuffer.wrap(a).getInt());
        return Loader.loadPDF(Arrays.copyOfRange(a, 4, a.length));
    }

    @Test
    void pdfOfUrfHasPagesTextBordersLinesImages() throws Exception {
        // This covers all four pairs of streaming or not with plain or gzip URF. Each pair gets
        // its own key, p0 to p3.
        String[][] kinds = {{"ISSTREAMING", "true"}, {"ISSTREAMING", "false"},
            {"ISSTREAMING", "true", "URFTYPE", "gzip"}, {"ISSTREAMING", "false", "URFTYPE", "gzip"}};
        for (int k = 0; k < kinds.length; k++) {
            try (PDDocument doc = pdf("p" + k, kinds[k])) {
                // The 50 rows must fill exactly 2 A4 pages of 595 by 842 points.
                assertEquals(2, doc.getNumberOfPages());
                PDPage page = doc.getPage(0);
                assertEquals(595, page.getMediaBox().getWidth(), 0.01);
                assertEquals(842, page.getMediaBox().getHeight(), 0.01);
                String text = new PDFTextStripper().getText(doc);
                assertTrue(text.contains("Staff of sales") && text.contains("Kim49") && text.contains("End of report"), text);
                List<String> ops = new ArrayList<>();
                // Only operators are collected, not their operands. In PDF, "re" draws a
                // rectangle, "l" draws a line segment and "Do" paints an XObject such as an image.
                for (Object t : new PDFStreamParser(page).parse()) if (t instanceof Operator) ops.add(((Operator) t).getName());
                assertTrue(ops.contains("re") && ops.contains("l") && ops.contains("Do"), ops.toString());
                assertTrue(page.getResources().getXObjectNames().iterator().hasNext());
            }
        }
    }

    @Test
    void exportWithPasswordDownloadsEncryptedPdf() throws Exception {
        request(params("0", "e", "ISSTREAMING", "false"));
        // Subtype 11 asks for a PDF. With PASSWORD set, the file can only be opened with that
        // password.
        assertEquals("\0^filename#sample.pdf", text(params("93", "e", "REQSUBTYPE", "11", "PASSWORD", "pw")));
        byte[] file = request(params("94", "e", "EXPORTFILENAME", "sample.pdf"));
        // Loading without the password must fail, which shows the downloaded file is encrypted.
        assertThrows(InvalidPasswordException.class, () -> Loader.loadPDF(file));
        try (PDDocument doc = Loader.loadPDF(file, "pw")) {
            assertTrue(doc.isEncrypted() && new PDFTextStripper().getText(doc).contains("Kim1"));
        }
    }

    @Test
    void bookmarksAtSectionStarts() throws Exception {
        // The non-streaming URF lists each page's number and section. These pairs become the
        // expected bookmarks.
        String urf = text(params("0", "b", "ISSTREAMING", "false"));
        List<String> want = new ArrayList<>(), got = new ArrayList<>();
        Matcher m = Pattern.compile("<Page no=\"(\\d+)\" section=\"([^\"]*)\"").matcher(urf);
        while (m.find()) want.add(m.group(1) + ":" + m.group(2));
        try (PDDocument doc = pdf("b", "ISSTREAMING", "false")) {
            // Each outline item becomes its 1-based page index and its title, in the same
            // "page:section" form, and then the list is compared in order.
            for (PDOutlineItem i : doc.getDocumentCatalog().getDocumentOutline().children())
                got.add(doc.getPages().indexOf(i.findDestinationPage(doc)) + 1 + ":" + i.getTitle());
        }
        // The isEmpty check keeps the test from passing when neither list has any entries.
        assertTrue(!want.isEmpty() && want.equals(got), want + " " + got);
    }

    @Test
    void greekTextWithFontPathAndExportWithoutFonts() throws Exception {
        try {
            // The font path points at the DejaVu folder, whose fonts draw the Greek name.
            System.setProperty("sun.java2d.fontpath", "/usr/share/fonts/truetype/dejavu");
            try (PDDocument doc = pdf("g")) {
                assertTrue(new PDFTextStripper().getText(doc).contains("Αθηνά"));
            }
            // An empty temp folder leaves no fonts. Then the ASCII rows still export, but the
            // Greek name is missing from the text.
            System.setProperty("sun.java2d.fontpath", Files.createTempDirectory("nofonts").toString());
            try (PDDocument doc = pdf("n")) {
                String text = new PDFTextStripper().getText(doc);
                assertTrue(text.contains("Kim1") && !text.contains("Αθηνά"), text);
            }
        } finally {
            // The property is cleared even on failure, so later tests do not see this font path.
            System.clearProperty("sun.java2d.fontpath");
        }
    }
}
