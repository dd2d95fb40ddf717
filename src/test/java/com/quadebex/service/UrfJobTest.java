package com.quadebex.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The URF jobs through the service.
 */
class UrfJobTest extends ServiceTestBase {
    @BeforeAll
    static void boot() throws Exception {
        start();
    }

    @Test
    void urfNotStreamingHoldsDataAndArguments() throws Exception {
        String urf = text("REQTYPE", "0", "RESID", "sample", "JRFFILE", "sample.jrf", "KEY", "k", "EXPORTSEQ", "1",
                "ARG", "dept#sales#", "ISSTREAMING", "false");
        assertTrue(urf.contains(">Staff of sales</Label>"), urf);
        assertTrue(urf.contains(">Kim</Label>") && !urf.contains(">Park</Label>"), urf);
    }
}
