/*
 * Checks the URF jobs of the service and the layout rules under them, mostly on long.jrf with 20
 * stream rows. boot starts the service with coldim empty and rowdim "|" and writes three reports:
 * long.jrf, one with a script error and one with an SQL error. The tests cover URF made without
 * streaming and page by page with progress, URF sent again as deflated frames, images by id,
 * several reports in one URF, encoded arguments, errors from queries and scripts, and direct
 * library calls for multi-report output and crosstab and container layout.
 */
package com.quadebex.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quadebex.viewer.report.export.urf.UbiDocument;
import com.quadebex.viewer.report.preview.UbiViewer;

/**
 * The URF jobs through the service, and the layout rules they rest on.
 */
class UrfJobTest extends ServiceTestBase {
    /** a report of a title and one row per record of stream data */
    static final String LONG = "<Report><Setup paperWidth='300' paperHeight='200' left='10' top='10' right='10' bottom='10'/>"
            + "<Script type='sqlPre'>who = 'by ' + author;</Script><Script type='sqlPost'>n = 2 + 3;</Script>"
            + "<Section id='MP'><Label x='0' y='0' width='200' height='20' text='#who# #n#'/>"
            + "<Row id='detail' dataset='emp' height='20'><Field x='0' y='0' width='100' height='20' column='NAME'/></Row>"
            + "<Row id='total' height='20'><Label x='0' y='0' width='100' height='20' text='End'/></Row></Section></Report>";

    @BeforeAll
    static void boot() throws Exception {
        // rowdim "|" is the separator used in the three-report test, where ARG holds
        // "author#A#|author#B#|author#C#".
        start("resource=\"true\"", "resource=\"true\" coldim=\"\" rowdim=\"|\"");
        write("jrf/long.jrf", LONG);
        // "n = ;" does not parse, which makes the script error checked below.
        write("jrf/bad.jrf", LONG.replace("n = 2 + 3;", "n = ;"));
        // The query names a column that the table lacks.
        write("jrf/badsql.jrf", LONG.replace("<Script", "<DataSet id='emp' query='select nope from emp'/><Script"));
    }

    /** stream data of n employees */
    static String rows(int n) {
        StringBuilder sb = new StringBuilder("emp\u001ename\u001fdept\u001fpay");
        // The rows are E1 to En, and each has pay equal to its number.
        for (int i = 1; i <= n; i++) sb.append("\u001eE" + i + "\u001fsales\u001f" + i);
        return sb.toString();
    }

    /** a request for the long report */
    static String[] req(String type, String seq, String... more) {
        // The paper is 300 by 200 with 10 margins, leaving 180 of height. Twenty rows plus the
        // title and the total are 22 bands of 20, 440 in all, which fits in three pages, as the
        // tests expect.
        String[] base = {"REQTYPE", type, "RESID", "sample", "JRFFILE", "long.jrf", "KEY", "k", "EXPORTSEQ", seq,
            "ARG", "author#Ann#", "STREAMDATA", rows(20)};
        String[] all = new String[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    @Test
    void urfNotStreamingHoldsDataArgumentsAndScripts() throws Exception {
        String urf = text("REQTYPE", "0", "RESID", "sample", "JRFFILE", "sample.jrf", "KEY", "k", "EXPORTSEQ", "1",
                "ARG", "dept#sales#", "ISSTREAMING", "false");
        assertTrue(urf.contains(">Staff of sales</Label>") && urf.contains(">Kim</Label>") && !urf.contains(">Park<"), urf);
        // "by Ann 5" comes from the sqlPre script, "by " plus the author argument, and the sqlPost
        // script, 2 + 3.
        String streamed = text(req("0", "2", "ISSTREAMING", "false"));
        assertTrue(streamed.contains("pagecount=\"3\"") && streamed.contains(">by Ann 5</Label>")
                && streamed.contains(">E20</Label>") && streamed.contains("section=\"detail\""), streamed);
        // The second ARG pair is added after the one in req, and its value, 007, is the one the
        // report uses.
        assertTrue(text(req("0", "8", "ISSTREAMING", "false", "ARG", "author#007#")).contains(">by 007 5</Label>"));
        byte[] gz = request(req("0", "3", "ISSTREAMING", "false", "URFTYPE", "gzip"));
        // Splitting on "<Page " gives one more piece than there are pages, so minus 1 gives the
        // page count, 3.
        assertEquals(3, new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes()).split("<Page ").length - 1);
    }

    @Test
    void streamingSendsPageOneThenPagesAndProgress() throws Exception {
        String first = text(req("0", "4"));
        // With streaming on by default, REQTYPE 0 answers with a complete document holding only
        // page 1.
        assertTrue(first.startsWith("<?xml") && first.endsWith("</Page>\n</Doc>") && first.contains(">E1<"), first);
        String progress = text(req("99", "4"));
        assertTrue(progress.startsWith("\0") && progress.endsWith("^3#0#3"), progress);
        String page2 = text(req("91", "4", "PAGENUM", "2"));
        assertTrue(page2.startsWith("<Doc><Page no=\"2\"") && page2.endsWith("</Doc>"), page2);
        assertTrue(text(req("91", "4", "PAGENUM", "3", "ISSVG", "true")).contains(">End</text>"));
        // Page 4 is past the three pages, so it gets the not-found text.
        assertTrue(text(req("91", "4", "PAGENUM", "4")).startsWith("page 4 not found."));
        assertTrue(text(req("0", "5", "ISSVG", "true")).contains("<svg"));
        request(req("0", "6", "URFTYPE", "gzip"));
        // With URFTYPE gzip, each requested page comes back as its own gzip stream.
        byte[] member = request(req("91", "6", "PAGENUM", "2", "URFTYPE", "gzip"));
        assertTrue(new String(new GZIPInputStream(new ByteArrayInputStream(member)).readAllBytes()).contains("<Page no=\"2\""));
    }

    @Test
    void madeUrfIsSentAgainAsFramesOrDeflated() throws Exception {
        for (String type : new String[] {"normal", "gzip"}) {
            String seq = "r" + type;
            request(req("0", seq, "URFTYPE", type));
            // REQTYPE 1 sends an int page count, then for each page its number, its byte length
            // and its deflated XML. This happens with both URF types.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(request(req("1", seq, "URFTYPE", type))));
            assertEquals(3, in.readInt());
            for (int i = 1; i <= 3; i++) {
                assertEquals(i, in.readInt());
                byte[] page = new byte[in.readInt()];
                in.readFully(page);
                assertTrue(new String(new InflaterInputStream(new ByteArrayInputStream(page)).readAllBytes()).contains("<Page no=\"" + i + "\""));
            }
            // Without streaming, the whole document is sent as a single deflated block.
            byte[] whole = request(req("1", seq, "URFTYPE", type, "ISSTREAMING", "false"));
            String xml = new String(new InflaterInputStream(new ByteArrayInputStream(whole)).readAllBytes());
            assertEquals(3, xml.split("<Page ").length - 1, type);
        }
    }

    @Test
    void imageOfMadeUrfIsSentById() throws Exception {
        // Sequence 7 makes a new URF for dept dev, so its images sit in that sequence's result.
        text("REQTYPE", "0", "RESID", "sample", "JRFFILE", "sample.jrf", "KEY", "k", "EXPORTSEQ", "7", "ARG", "dept#dev#");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request("REQTYPE", "3", "RESID", "sample",
                "JRFFILE", "sample.jrf", "KEY", "k", "EXPORTSEQ", "7", "IMAGEID", "logo.png")));
        // The answer is "%IMAGE", then an int length, then the image bytes, which must equal
        // jrf/logo.png.
        byte[] head = new byte[6];
        in.readFully(head);
        assertEquals("%IMAGE", new String(head));
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        assertArrayEquals(java.nio.file.Files.readAllBytes(location.resolve("jrf/logo.png")), png);
    }

    @Test
    void multiReportsShareOneUrf() throws Exception {
        // Two report files separated by a comma share one URF: long.jrf's 3 pages plus
        // sample.jrf's 1 page make 4. The fourth page has report="1", the index of the second
        // report.
        String two = text("REQTYPE", "0", "RESID", "sample", "JRFFILE", "long.jrf,sample.jrf", "KEY", "k", "EXPORTSEQ", "8",
                "ARG", "author#Ann#dept#dev#", "STREAMDATA", rows(20), "ISSTREAMING", "false");
        assertTrue(two.contains("pagecount=\"4\"") && two.contains("<Page no=\"4\" section=\"MP\" report=\"1\">"), two);
        // MULTICOUNT 3 runs long.jrf three times, once per "|"-separated ARG, so 3 × 3 gives 9
        // pages. The third run has report="2".
        String three = text(req("0", "9", "ISSTREAMING", "false", "ISMULTIREPORT", "true", "MULTICOUNT", "3",
                "ARG", "author#A#|author#B#|author#C#"));
        assertTrue(three.contains("pagecount=\"9\"") && three.contains(">by C 5<") && three.contains("report=\"2\""), three);
        // The SVG takes long.jrf's paper size, 300 by 200.
        assertTrue(text(req("0", "m2", "JRFFILE", "long.jrf,long.jrf", "ISSVG", "true")).contains("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"300\" height=\"200\""));
    }

    @Test
    void encryptedArgumentsAreDecoded() throws Exception {
        String arg = "author#Jos\u00e9 & Ann#";
        // Spaces are sent as %20 rather than "+". The & has to come back as &amp; in the URF XML.
        String pct = text(req("0", "10", "ISSTREAMING", "false", "ISENCRYPT", "true",
                "ARG", URLEncoder.encode(arg, StandardCharsets.UTF_8).replace("+", "%20"),
                "STREAMDATA", URLEncoder.encode(rows(1), StandardCharsets.UTF_8)));
        assertTrue(pct.contains(">by Jos\u00e9 &amp; Ann 5<") && pct.contains(">E1<"), pct);
        // With ISENCRYPT64, both ARG and STREAMDATA are Base64 of UTF-8 bytes.
        String b64 = text(req("0", "11", "ISSTREAMING", "false", "ISENCRYPT64", "true",
                "ARG", Base64.getEncoder().encodeToString(arg.getBytes(StandardCharsets.UTF_8)),
                "STREAMDATA", Base64.getEncoder().encodeToString(rows(1).getBytes(StandardCharsets.UTF_8))));
        assertTrue(b64.contains(">by Jos\u00e9 &amp; Ann 5<"), b64);
    }

    @Test
    void failingQueryAndScriptAreAnswered() throws Exception {
        String query = text("REQTYPE", "0", "RESID", "sample", "JRFFILE", "badsql.jrf", "KEY", "k", "EXPORTSEQ", "12", "ISSTREAMING", "false");
        // The error carries the query's own message, which has to name the missing column.
        assertTrue(query.startsWith("ER0201#") && query.contains("NOPE"), query);
        // This request streams (no ISSTREAMING), and the script error must still arrive as an
        // ER0201 answer.
        String script = text("REQTYPE", "0", "RESID", "sample", "JRFFILE", "bad.jrf",
                "KEY", "k", "EXPORTSEQ", "13");
        assertTrue(script.startsWith("ER0201#Script error"), script);
    }

    @Test
    void viewerLibraryCallsGiveDocuments() throws Exception {
        // This uses the library with no service: a report read from the location's jrf folder,
        // filled from the stream data in dataSource.
        UbiViewer viewer = new UbiViewer(false, false);
        viewer.jrfFileDir = location + "/jrf/";
        viewer.isLocalData = true;
        viewer.dataSource = rows(20);
        CZ.ExportManager manager = new CZ.ExportManager(viewer, null);
        UbiDocument doc = manager.makeDocument(viewer.readReport("long.jrf", "author#Ann#"));
        assertEquals(3, doc.getPageCount());
        // Both calls below write into the multi-report file set here, and the result is read back
        // as m.xml.
        viewer.setExportParams("URFIPA", location + "/multi/m.urf");
        // The first call's return value is passed into the second call, which returns the total of
        // 6 pages, 3 from each report.
        int next = manager.writeMultiReport(viewer.readReport("long.jrf", ""), 2, 0, 0);
        assertEquals(6, manager.writeMultiReport(viewer.readReport("long.jrf", ""), 2, 1, next));
        assertEquals(6, UbiDocument.read(location + "/multi/m.xml").getPageCount());
    }

    @Test
    void crosstabChunksAndContainerBodies() throws Exception {
        StringBuilder data = new StringBuilder("sales\u001eregion\u001fmonth\u001famount");
        for (int r = 1; r <= 3; r++) for (int m = 1; m <= 5; m++) data.append("\u001eR" + r + "\u001fM" + m + "\u001f" + (r * m));
        // This extra record repeats R1/M1, so that cell must show 1 + 10 = 11.
        data.append("\u001eR1\u001fM1\u001f10");
        UbiViewer viewer = new UbiViewer(false, false);
        viewer.jrfFileDir = location + "/jrf/";
        viewer.isLocalData = true;
        viewer.dataSource = data.toString();
        // The crosstab is 180 by 54 with 60 by 18 cells, so each page shows 3 columns and 3 rows,
        // the headers included. That leaves 2 months and 2 regions per page. The five months need
        // 3 column chunks and the three regions need 2 row chunks, which makes 6 pages.
        write("jrf/cross.jrf", "<Report><Section id='MP'><Crosstab x='0' y='0' width='180' height='54' dataset='sales' row='region'"
                + " column='month' value='amount' cellWidth='60' cellHeight='18'/><Container x='200' y='0' width='100' height='30'>"
                + "<Section id='a'><Label x='0' y='0' width='90' height='15' text='A'/></Section><Section id='b'>"
                + "<Label x='0' y='0' width='90' height='15' text='B'/><Row id='r' height='15'><Label x='0' y='0' width='90' height='15' text='C'/></Row>"
                + "</Section></Container></Section></Report>");
        AZ.Report report = viewer.readReport("cross.jrf", "");
        UbiDocument doc = new CZ.ExportManager(viewer, null).makeDocument(report);
        assertArrayEquals(new int[] {3, 3}, report.pageRuns);
        assertEquals(6, doc.getPageCount());
        String p1 = UbiDocument.page(doc.page(1)), p3 = UbiDocument.page(doc.page(3)), p6 = UbiDocument.page(doc.page(6));
        // Page 1 has M1 to M2 and R1 to R2, so no M3 or R3.
        assertTrue(p1.contains(">M2<") && !p1.contains(">M3<") && p1.contains(">R2<") && p1.contains(">11<") && !p1.contains(">R3<"), p1);
        // Page 3 reaches M5, so the column chunks come before the next row chunk. Page 6 has R3's
        // M5 cell, 3 × 5 = 15.
        assertTrue(p3.contains(">M5<") && p6.contains(">R3<") && p6.contains(">15<"), p6);
        // The two 15-high section labels fill the container's height of 30, and row "C" is not on
        // page 1.
        assertTrue(p1.contains(">A<") && p1.contains(">B<") && !p1.contains(">C<"), p1);
    }
}
