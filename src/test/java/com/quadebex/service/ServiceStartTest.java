/*
 * Checks the service's start, as a separate JVM and in process, plus its errors on bad requests,
 * re-reading of the config, log rolling and clean-up of old results. child copies the in-process
 * service's config with a new port and optional edits, starts UbiService in a new JVM, waits for
 * boot and clean-up to be logged, and sends one request by pointing the shared port at the child
 * for a moment. Its config paths still point at the in-process location unless an edit changes
 * them.
 */
package com.quadebex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The service's start as the README runs it, its answers to bad requests, its log and its clean-up.
 */
class ServiceStartTest extends ServiceTestBase {
    /** the in-process service */
    static UbiService service;
    /** the class path with the compiled DRM stand-in */
    static String classPath;

    @BeforeAll
    static void boot() throws Exception {
        service = start();
        // The class under stubs is compiled into a temp folder and added to the class path that
        // the child JVMs get.
        Path stubs = Files.createTempDirectory("stubs");
        javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", stubs.toString(),
                "stubs/com/bcqre/lib/EzIssuerJava.java");
        classPath = System.getProperty("java.class.path") + File.pathSeparator + stubs;
    }

    /** Runs the service in a child process on a new location until it has booted; gives its log and first answer. */
    static String[] child(Path loc, String... edits) throws Exception {
        int p;
        try (ServerSocket s = new ServerSocket(0)) {
            p = s.getLocalPort();
        }
        // Only the port changes, plus any edits. Pairs are applied in order, and an odd last
        // element is ignored.
        String xml = Files.readString(location.resolve("ubiservice.xml")).replace("port=\"" + port, "port=\"" + p);
        for (int i = 0; i + 1 < edits.length; i += 2) xml = xml.replace(edits[i], edits[i + 1]);
        Files.writeString(loc.resolve("ubiservice.xml"), xml);
        // Child output is discarded. What the child does is read back from its log file.
        Process proc = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
                "com.quadebex.service.UbiService", loc.toString()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        int saved = port;
        try {
            Path log = loc.resolve("logs/ubiservice.log");
            // This waits up to 300 × 200 ms, 60 seconds, until the log shows both the profile load
            // and the result clean-up finished.
            for (int i = 0; i < 300 && !(Files.exists(log) && Files.readString(log).contains("LOADPROFILE END")
                    && Files.readString(log).contains("RESULT CLEAN END")); i++) Thread.sleep(200);
            // port is the static field that request() uses, so for this one call it points at the
            // child. finally puts it back.
            port = p;
            // A request with an empty RESID only shows that the child answers. The caller checks
            // that it is an error.
            return new String[] {Files.readString(log), text("RESID", "")};
        } finally {
            port = saved;
            proc.destroy();
            proc.waitFor();
        }
    }

    @Test
    void startPrintsUsageOrListensAndLogsBoot() throws Exception {
        Process usage = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
                "com.quadebex.service.UbiService").redirectErrorStream(true).start();
        assertTrue(new String(usage.getInputStream().readAllBytes()).contains("Execution location"));
        // Started with no location argument, the service prints its usage and exits with code 255.
        assertEquals(255, usage.waitFor());
        // The child must still boot with logPath and taskPeriodType removed from its config.
        String[] ok = child(Files.createTempDirectory("ubi"), "logPath=\"\" ", "", " taskPeriodType=\"DAY\"", "");
        assertTrue(ok[1].startsWith("ER0001#Invalid Parameter"), ok[1]);
        for (String s : new String[] {"[UBISERVICE BOOT]", "> java.version=", "[SYSTEM FONT INFO]", "> LOADPROFILE SUCCESS."}) {
            assertTrue(ok[0].contains(s), s + " in " + ok[0]);
        }
        // Replacing redbc.xml with missing.xml must make the profile load fail without any success
        // line.
        String bad = child(Files.createTempDirectory("ubi"), "redbc.xml", "missing.xml")[0];
        assertTrue(bad.contains("> LOADPROFILE EXCEPTION") && !bad.contains("SUCCESS"), bad);
    }

    @Test
    void badRequestsGetErrors() throws Exception {
        assertTrue(text("RESID", "", "JRFFILE", "sample.jrf").startsWith("ER0001#Invalid Parameter"));
        assertTrue(text("RESID", "sample", "JRFFILE", "").startsWith("ER0001#Invalid Parameter"));
        String none = text("REQTYPE", "0", "RESID", "nope", "JRFFILE", "sample.jrf", "KEY", "k", "EXPORTSEQ", "1");
        assertTrue(none.startsWith("ER0001#") && none.endsWith("does not exist!"), none);
        String missing = text("REQTYPE", "0", "RESID", "sample", "JRFFILE", "nope.jrf", "KEY", "k", "EXPORTSEQ", "1",
                "ISSTREAMING", "false");
        assertTrue(missing.startsWith("ER0201#") && missing.endsWith("nope.jrf not found."), missing);
        // An unknown REQTYPE gets an empty answer, not an error.
        assertEquals("", text("REQTYPE", "77", "RESID", "sample", "JRFFILE", "sample.jrf"));
        // The copy is a valid report, so only its path outside the jrf folder can cause the error
        // below.
        write("other/x.jrf", Files.readString(location.resolve("jrf/sample.jrf")));
        String outside = text("REQTYPE", "0", "RESID", "sample", "JRFFILE", "../other/x.jrf", "KEY", "k", "EXPORTSEQ", "1",
                "ISSTREAMING", "false");
        assertTrue(outside.startsWith("ER0001#Invalid Parameter"), outside);
    }

    @Test
    void editedConfigIsReadAtTheNextRequest() throws Exception {
        Path cfg = location.resolve("ubiservice.xml");
        String xml = Files.readString(cfg);
        String[] urf = {"REQTYPE", "0", "RESID", "sample", "JRFFILE", "sample.jrf", "KEY", "c", "EXPORTSEQ", "1", "ISSTREAMING", "false"};
        try {
            // a resource without jrfDir reads the location's jrf folder
            Files.writeString(cfg, xml.replace(" jrfDir=\"" + location + "/jrf\"", ""));
            // Each modified time is pushed further into the future, so every edit has a later
            // timestamp than the last and is picked up at the next request.
            cfg.toFile().setLastModified(System.currentTimeMillis() + 10000);
            assertTrue(text(urf).contains("<Doc pagecount=\"1\""));
            // a config that cannot be read leaves the last one in force
            Files.writeString(cfg, xml.replace("<Resources>", "<Resources"));
            cfg.toFile().setLastModified(System.currentTimeMillis() + 20000);
            assertTrue(text(urf).contains("<Doc pagecount=\"1\""));
        } finally {
            Files.writeString(cfg, xml);
            cfg.toFile().setLastModified(System.currentTimeMillis() + 30000);
        }
    }

    @Test
    void logRollsBySizeAndByDate() throws Exception {
        Path dir = Files.createTempDirectory("log");
        // The logger in FZ.ViewerLog is saved here and put back in finally, so the tests that
        // follow use the same logger they started with.
        ServiceLogger keep = FZ.ViewerLog.logger;
        try {
            ServiceLogger log = new ServiceLogger(service);
            // With "file" and a 1KB limit keeping 2 backups, 100 lines leave 3 files:
            // ubiservice.log, .1 and .2.
            log.init(dir + "/f/", "file", "1KB", 2);
            for (int i = 0; i < 100; i++) log.info(new StringBuffer(log.format("TEST") + " line " + i));
            assertEquals(3, dir.resolve("f").toFile().list().length);
            // A rolled file stays near the 1KB limit, so under 1100 bytes.
            assertTrue(Files.size(dir.resolve("f/ubiservice.log.2")) < 1100);
            assertTrue(Files.readString(dir.resolve("f/ubiservice.log")).endsWith(" line 99" + System.lineSeparator()));
            ServiceLogger date = new ServiceLogger(service);
            // With "date" and a pattern down to seconds, a pause of over a second between lines
            // starts a new file. Three files are made but only 2 are kept.
            date.init(dir + "/d/", "date", "yyyyMMddHHmmss", 2);
            for (int i = 0; i < 3; i++) {
                if (i > 0) Thread.sleep(1100);
                date.info(new StringBuffer("line " + i));
            }
            String[] names = dir.resolve("d").toFile().list();
            assertEquals(2, names.length);
            for (String n : names) assertTrue(n.matches("ubiservice\\.\\d{14}\\.log"), n);
        } finally {
            FZ.ViewerLog.logger = keep;
        }
    }

    @Test
    void cleanUpDeletesOldResultsAtStart() throws Exception {
        Path loc = Files.createTempDirectory("ubi");
        File old = loc.resolve("results/sample/old").toFile(), fresh = loc.resolve("results/sample/new").toFile();
        assertTrue(old.mkdirs() && fresh.mkdirs());
        // The old folder is dated two days back, and the child's clean-up at start must delete it
        // while keeping the fresh one.
        old.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        // The edit points the child's results path at its own temp location, so it cleans that
        // folder and not the shared one.
        String log = child(loc, location + "/results", loc + "/results")[0];
        assertFalse(old.exists());
        assertTrue(fresh.exists());
        assertTrue(log.contains("> DELETED : " + old.getPath()), log);
    }
}
