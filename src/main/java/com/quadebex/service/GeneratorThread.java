package com.quadebex.service;

import com.quadebex.viewer.report.preview.UbiViewer;

/**
 * The generator thread: makes or exports a report with the viewer.
 */
public class GeneratorThread extends Thread {
    /** the service */
    private UbiService service;
    /** the viewer */
    private UbiViewer viewer;
    /** export a gzip URF in place of loadReport */
    private boolean gzip = false;
    /** the gzip URF and its info file */
    private String xml, info;
    /** what the run threw */
    private String error = "";

    /**
     * Creates the thread.
     *
     * @param service the service
     * @param viewer the viewer
     */
    public GeneratorThread(UbiService service, UbiViewer viewer) {
        this.service = service;
        this.viewer = viewer;
    }

    /** @param gen the thread @param flag export a gzip URF */
    static void setGzip(GeneratorThread gen, boolean flag) { gen.gzip = flag; }
    /** @param gen the thread @param path the gzip URF */
    static void setXml(GeneratorThread gen, String path) { gen.xml = path; }
    /** @param gen the thread @param path its info file */
    static void setInfo(GeneratorThread gen, String path) { gen.info = path; }

    /**
     * Runs the viewer.
     */
    public void run() {
        try {
            if (gzip) viewer.RetrieveGZipUrf(xml, info, true);
            else viewer.loadReport();
        } catch (Throwable e) {
            error = String.valueOf(e.getMessage());
        }
    }

    /**
     * @return the viewer's last error, or the message of what the run threw
     */
    public String getError() {
        return !"".equals(error) ? error : viewer.getLastError();
    }
}
