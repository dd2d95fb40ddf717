/*
 * Checks the image exports through the service and the HTML, text and data exports through
 * UbiViewer, all fed by the stream data DATA rather than a database. boot makes a URF of
 * sample.jrf from DATA once. images exports that URF as a zip and reads each entry back with
 * ImageIO, giving its frame count and width. The viewer test runs one export per case with
 * isLocalData set. It then checks the output for the texts it must hold and one text it must not.
 */
package com.quadebex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quadebex.viewer.report.preview.UbiViewer;

/**
 * Image export through the service; HTML, text and data exports through the viewer.
 */
class ImageHtmlTextExportTest extends ServiceTestBase {
    /** stream data: the emp dataset with 60 rows (two pages), the first with a comma, quotes and a tag */
    static final String DATA;
    static {
        StringBuilder sb = new StringBuilder("emp\u001ename\u001fdept\u001fpay\u001eKim, \"Jr\" <b>\u001fsales\u001f1");
        // i runs from 1 to 59, so with the first row there are 60 rows in all, and P59 with pay 59
        // comes last.
        for (int i = 1; i < 60; i++) sb.append("\u001eP" + i + "\u001fsales\u001f" + i);
        DATA = sb.toString();
    }
    static final String[] JOB = {"RESID", "sample", "JRFFILE", "sample.jrf", "KEY", "img", "EXPORTSEQ", "1", "ISSTREAMING", "false"};

    @BeforeAll
    static void boot() throws Exception {
        start();
        // This crosstab of emp has one column per name, about 60 of them at width 60. The HTML_NO
        // case that uses it expects a page wider than 595px.
        write("jrf/cross.jrf", "<Report><DataSet id=\"emp\"/><Section id=\"MP\"><Crosstab x=\"0\" y=\"0\" width=\"535\" height=\"60\""
                + " dataset=\"emp\" row=\"dept\" column=\"name\" value=\"pay\" cellWidth=\"60\" cellHeight=\"18\"/></Section></Report>");
        // Makes the URF once for every image export below.
        text(job("REQTYPE", "0", "ARG", "dept#sales#", "STREAMDATA", DATA));
    }

    static String[] job(String... more) {
        String[] all = java.util.Arrays.copyOf(JOB, JOB.length + more.length);
        System.arraycopy(more, 0, all, JOB.length, more.length);
        return all;
    }

    /** exports the URF as images and gives each file of the zip as "pages x width" */
    static TreeMap<String, String> images(String... params) throws Exception {
        // The export answer must name sample.zip, which is then downloaded with REQTYPE 94.
        assertEquals("\0^filename#sample.zip", text(job(params)));
        TreeMap<String, String> files = new TreeMap<>();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(request(job("REQTYPE", "94", "EXPORTFILENAME", "sample.zip"))));
        for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
            // readAllBytes on a ZipInputStream stops at the end of the current entry, so each
            // image is read on its own.
            ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(zip.readAllBytes()));
            ImageReader r = ImageIO.getImageReaders(in).next();
            r.setInput(in);
            // getNumImages(true) counts every frame, so a TIFF holding both pages shows 2. The
            // width reflects the scale: 595 by default, 298 at IMAGESCALE 50, 1190 at 200.
            files.put(e.getName(), r.getNumImages(true) + "x" + r.getWidth(0));
        }
        return files;
    }

    @Test
    void imagesArePagesZippedAtTheirScale() throws Exception {
        assertEquals("{sample_1.png=1x595, sample_2.png=1x595}", images("REQTYPE", "93", "REQSUBTYPE", "10", "REQIMAGETYPE", "png").toString());
        assertEquals("{sample_1.jpg=1x298, sample_2.jpg=1x298}",
                images("REQTYPE", "93", "REQSUBTYPE", "10", "REQIMAGETYPE", "jpg", "IMAGESCALE", "50").toString());
        // Without TIFFPERPAGE both pages go into one TIFF; TIFFPERPAGE true writes one file per
        // page.
        assertEquals("{sample.tif=2x1190}", images("REQTYPE", "93", "REQSUBTYPE", "10", "REQIMAGETYPE", "tif",
                "IMAGESCALE", "200", "TIFFTYPE", "LZW").toString());
        assertEquals("{sample_1.tif=1x595, sample_2.tif=1x595}", images("REQTYPE", "93", "REQSUBTYPE", "10",
                "REQIMAGETYPE", "tif", "TIFFTYPE", "CCITT T.6", "TIFFPERPAGE", "true").toString());
        // An unknown TIFFTYPE must give an answer that carries the ER0201# code.
        assertTrue(text(job("REQTYPE", "93", "REQSUBTYPE", "10", "REQIMAGETYPE", "tif", "TIFFTYPE", "bogus")).contains("ER0201#"));
    }

    @Test
    void viewerWritesHtmlTextAndData() throws Exception {
        // Each case is the type, the texts it must hold joined by |, one text it must not hold,
        // and an optional report file. \f is a form feed, expected between the pages of Text and
        // absent from the NO types.
        String[][] cases = { // type, texts it holds, text it must not hold
            {"HTML", "Kim, &quot;Jr&quot; &lt;b&gt;|data:image/png;base64,|<hr |</div>\n<div class=\"p\"", "\f"},
            {"HTML_NO", "P59|class=\"p\"", "</div>\n<div class=\"p\""},
            {"HTML_HANDY", "P59|class=\"p\"", "</div>\n<div class=\"p\""},
            {"HTML_NO", "left:3630px|class=\"p\" style=\"width:3720px", "width:595px;", "cross.jrf"},
            {"Text", "Staff of sales\nKim, \"Jr\" <b> 1\nP1 1\n|\fP", "\t"},
            {"TEXT_NO", "Staff of sales\n|P59 59\nEnd of report\n", "\f"},
            {"TEXT_NO_OMIT", "P59 59\n", "Staff"},
            {"EXCEL_TEXT_NO", "Staff of sales\n|P59\t59\n", "\f"},
            {"EXCEL_TEXT_NO_OMIT", "P59\t59\n", "Staff"},
            {"TEXT_DATA", "name,dept,pay\n\"Kim, \"\"Jr\"\" <b>\",sales,1\nP1,sales,1\n", "\t"},
            {"DATA", "name,dept,pay\n", "\t"},
            {"EXCEL_DATA", "name\tdept\tpay\n\"Kim, \"\"Jr\"\" <b>\"\tsales\t1\n", "name,"}};
        for (String[] c : cases) {
            Path out = location.resolve("out." + c[0]);
            UbiViewer v = new UbiViewer(false, false);
            v.jrfFileDir = location.resolve("jrf") + "/";
            v.jrfFileName = c.length > 3 ? c[3] : "sample.jrf";
            v.arg = "dept#sales#";
            v.dataSource = DATA;
            // isLocalData is passed to each report read, together with DATA as its dataSource.
            v.isLocalData = true;
            v.setExportParams(c[0], out.toString());
            v.loadReport();
            assertEquals("", v.getLastError(), c[0]);
            String s = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
            // split takes a regular expression, so the | separator must be escaped.
            for (String want : c[1].split("\\|")) assertTrue(s.contains(want), c[0] + " lacks " + want + ":\n" + s);
            assertTrue(!s.contains(c[2]), c[0] + " holds " + c[2]);
        }
    }
}
