/*
 * Runs the service against a local s3rver so that results are kept in a bucket. boot starts s3rver
 * on a free port and points s3.endpoint at it. It then starts three services in turn: one with a
 * bucket that does not exist, one with empty keys, and the real one. Each log is captured before
 * the next start, because log() always reads the location of the latest start. The tests check the
 * start logs, the uploads after URF and export jobs, that jobs fetch results again from the bucket
 * after the local folder is deleted, and that the clean-up task deletes only old objects.
 */
package com.quadebex.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.InflaterInputStream;

import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quadebex.common.aws.S3ClientUtil;

/**
 * Results kept in S3: the service against s3rver (env S3RVER, default node_modules/.bin/s3rver).
 */
class S3Test extends ServiceTestBase {
    /**
     * OFF is the S3 attribute text in the sample config, and start() swaps it for ON or a variant
     * of ON.
     */
    static final String OFF = "useS3=\"false\" bucketName=\"\" accessKey=\"\" secretKey=\"\"";
    static final String ON = "useS3=\"true\" bucketName=\"b\" accessKey=\"S3RVER\" secretKey=\"S3RVER\"";
    static Process s3rver;
    static Path data;
    static UbiService service;
    static S3ClientUtil s3;
    static String missingLog, noKeysLog, noKeysUrf;

    @BeforeAll
    static void boot() throws Exception {
        File exe = new File(System.getenv().getOrDefault("S3RVER", "node_modules/.bin/s3rver"));
        // If the s3rver program is missing, the whole class is skipped rather than failed.
        assumeTrue(exe.canExecute(), "s3rver is not installed: " + exe);
        int p;
        // The socket is closed at once so s3rver can bind the free port it found.
        try (ServerSocket s = new ServerSocket(0)) {
            p = s.getLocalPort();
        }
        data = Files.createTempDirectory("s3rver");
        s3rver = new ProcessBuilder(exe.getPath(), "-d", data.toString(), "-a", "127.0.0.1", "-p", "" + p, "-s",
                "--configure-bucket", "b").inheritIO().start();
        // This polls until s3rver accepts connections: after more than 150 failed tries of 100 ms,
        // about 15 seconds, the last error is thrown.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", p)) {
                break;
            } catch (Exception e) {
                if (i > 150) throw e;
                Thread.sleep(100);
            }
        }
        System.setProperty("s3.endpoint", "http://127.0.0.1:" + p);
        s3 = new S3ClientUtil("S3RVER", "S3RVER");
        // Renaming the bucket to "nope" makes the service run without S3.
        assertFalse(UbiService.usesS3(start(OFF, ON.replace("\"b\"", "\"nope\""))));
        missingLog = log();
        // Both keys become empty strings here. The service started this way must still make a URF,
        // which is made right after it starts.
        start(OFF, ON.replace("S3RVER", ""));
        noKeysLog = log();
        noKeysUrf = text(req("0", "nokeys", "ISSTREAMING", "false"));
        // The last start is the real one, and location and port stay on it for the tests.
        service = start(OFF, ON);
    }

    @AfterAll
    static void stop() {
        if (s3rver != null) s3rver.destroy();
        System.clearProperty("s3.endpoint");
    }

    /** the log of the last started service */
    static String log() throws Exception {
        // location changes on every start(), so this reads only the log of the service started
        // last.
        return Files.readString(location.resolve("logs/ubiservice.log"));
    }

    /** a request on the sample report under the key */
    static String[] req(String type, String key, String... more) {
        String[] base = {"REQTYPE", type, "RESID", "sample", "JRFFILE", "sample.jrf", "KEY", key, "EXPORTSEQ", "1",
            "ARG", "dept#sales#"};
        return Stream.concat(Stream.of(base), Stream.of(more)).toArray(String[]::new);
    }

    /** deletes the key's local result folder */
    static void clear(String key) throws Exception {
        // Reverse order visits children before their folders, so each folder is empty by the time
        // it is deleted. A missing folder makes Files.walk throw.
        try (Stream<Path> files = Files.walk(location.resolve("results/sample/" + key))) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    @Test
    void startChecksBucketOrGoesOnWithoutS3() throws Exception {
        String log = log();
        assertTrue(log.contains("[AWS S3 CONNECT START]") && log.contains("> CONNECTION SUCCESS.") && !log.contains("IS NOT EXISTS"), log);
        assertTrue(missingLog.contains("> BUCKET [nope] IS NOT EXISTS."), missingLog);
        assertTrue(!noKeysLog.contains("[AWS S3 CONNECT START]") && noKeysUrf.contains(">Staff of sales<"), noKeysLog);
    }

    @Test
    void urfAndExportAreUploaded() throws Exception {
        text(req("0", "up", "ISSTREAMING", "false"));
        assertTrue(text(req("93", "up", "REQSUBTYPE", "11")).endsWith("^filename#sample.pdf"));
        // Results are stored under results/RESID/KEY/sample/EXPORTSEQ, with urf and export
        // subfolders, in bucket "b".
        String dir = "results/sample/up/sample/1/";
        assertTrue(s3.doesObjectExist("b", dir + "urf/sample.xml") && s3.doesObjectExist("b", dir + "urf/logo.png"));
        assertTrue(s3.doesObjectExist("b", dir + "export/sample.pdf"));
    }

    @Test
    void jobsFetchResultsFromBucket() throws Exception {
        text(req("0", "get", "ISSTREAMING", "false"));
        text(req("93", "get", "REQSUBTYPE", "11"));
        // After each clear the local result folder is gone, so the next answer has to come from
        // the bucket.
        clear("get");
        byte[] urf = request(req("1", "get", "ISSTREAMING", "false"));
        // The REQTYPE 1 non-streaming answer is zlib-deflated XML.
        assertTrue(new String(new InflaterInputStream(new ByteArrayInputStream(urf)).readAllBytes()).contains(">Staff of sales<"));
        clear("get");
        // REQTYPE 2 puts a 4-byte length before the PDF, so "%PDF" is checked from offset 4.
        assertTrue(new String(request(req("2", "get"))).startsWith("%PDF", 4));
        clear("get");
        assertTrue(text(req("3", "get", "IMAGEID", "logo.png")).startsWith("%IMAGE"));
        clear("get");
        assertTrue(text(req("93", "get", "REQSUBTYPE", "11")).endsWith("^filename#sample.pdf"));
        clear("get");
        assertTrue(text(req("94", "get", "EXPORTFILENAME", "sample.pdf")).startsWith("%PDF"));
        assertTrue(text(req("93", "get", "REQSUBTYPE", "10", "REQIMAGETYPE", "png")).endsWith("^filename#sample.zip"));
        clear("get");
        // "PK" is the start of a ZIP file. Subtype 10 with REQIMAGETYPE png gives sample.zip.
        assertTrue(text(req("94", "get", "EXPORTFILENAME", "sample.zip")).startsWith("PK"));
    }

    @Test
    void cleanUpDeletesOldResultObjectsOnly() throws Exception {
        text(req("0", "old", "ISSTREAMING", "false"));
        text(req("0", "new", "ISSTREAMING", "false"));
        // Two days ago is 2 × 86,400,000 ms, which is past the 1 DAY limit passed to the task
        // below.
        FileTime old = FileTime.fromMillis(System.currentTimeMillis() - 2 * 86400000L);
        // s3rver keeps objects as files under its data folder, so changing their modified time
        // ages the objects of key "old".
        try (Stream<Path> files = Files.walk(data.resolve("b/results/sample/old"))) {
            for (Path f : (Iterable<Path>) files::iterator) Files.setLastModifiedTime(f, old);
        }
        // The task runs once, directly, with the config's root element, a period of 1 DAY and the
        // service logger.
        new ResultCleanTask(service, new SAXBuilder().build(location.resolve("ubiservice.xml").toFile()).getRootElement(), 1, "DAY", FZ.ViewerLog.logger).run();
        assertFalse(s3.doesObjectExist("b", "results/sample/old/sample/1/urf/sample.xml"));
        assertTrue(s3.doesObjectExist("b", "results/sample/new/sample/1/urf/sample.xml"));
        assertTrue(log().contains("> S3 DELETED : results/sample/old/sample/1/urf/sample.xml"), log());
    }
}
