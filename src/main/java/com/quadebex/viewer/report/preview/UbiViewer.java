package com.quadebex.viewer.report.preview;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.quadebex.viewer.report.export.urf.UbiPage;
import com.quadebex.viewer.report.export.urf.UbiDocument;

import EZ.ReportElement;

/**
 * The report viewer, used as a library: reads reports or made URFs and exports them.
 */
public class UbiViewer {
    /** log id; "" writes debug messages to standard output */
    public String logId = "";
    /** debug and detail logging */
    public boolean isDebug = false, isDetail = false;
    /** log prefix of the job */
    public String logPrefix = "";
    /** report being exported */
    public AZ.Report report;
    /** made URF being exported */
    public UbiDocument urfDocument;
    /** true for a fresh run */
    public boolean isFreshRun = true;
    /** export type and output path */
    public String exportType = "", exportPath = "";
    /** HML text wrap, "hml" or "hwp", user header, meta data URL, servlet root */
    public String hmlTextWrap = "InFrontOfText", hmlFileType = "hml", userHeader = "", metaUrl = "", servletRoot = "";
    /** whether a made URF is being exported */
    public boolean isURF = false;

    /** report location, arguments and data */
    public String jrfFileDir = "", jrfFileName = "", arg = "", dataSource = "", coldim = "", rowdim = "";
    /** data comes in the request; report files are local */
    public boolean isLocalData = false, isLocalFile = true;
    /** multi-report */
    public boolean isMultiReport = false;
    /** multi-report count */
    public int multiCount = 1;
    /** report text given by the client */
    public boolean isRuntimeReport = false;
    /** report text given by the client */
    public String runtimeReportSrc = "";

    /** streaming: page 1 goes to socketOutput as soon as it is written */
    public boolean isStreaming = false, isSvg = false;
    /** the client's connection */
    public OutputStream socketOutput;

    /** export values */
    public String sheetName = "", excelPrintPaperSize = "";
    /** export values */
    public boolean adjustpage = false, excelExportLineItem = false, excelSheetPerReport = false,
            excelSheetPerMasterPage = false, excelSheetPerPage = false, hml_TableProtect = false,
            isZipExportFile = false, isTiffPerPage = false, isExportChartImage = true;
    /** export values */
    public int excelPrintfitWidth = 0, excelPrintfitHeight = 0, excelSheetPerPageCount = 100;
    /** image scale in percent, TIFF compression, export password, font folder */
    public int imageScale = 100;
    /** export values */
    public String tiffType = "", exportPassword = "", fontPath = "";

    /** values kept for hooks and services of the host */
    public String session = "", sessionid = "", serviceId = "", servletURL1 = "", servletURL2 = "", fileURL = "",
            ubiServerURL = "", resource = "", exectype = "", gatewayProtocolType = "", clientType = "",
            datasetInfos = "", fontElement = "", masterFileDir = "", masterFileName = "", voiceyeClassName = "",
            drmDocNumber = "", drmDocName = "", drmPageNames = "", drmCopyProtectFileName = "", drmBarcodeType = "",
            fileDrmClassName = "", httpConnectionClassName = "";
    /** values kept for hooks and services of the host */
    public boolean isRedbc = false, isEForm = false, isVoiceye = false;
    /** multi-language support */
    public Boolean multiLanguageSupport;

    /** last failure */
    private String lastError = "";
    /** whether page 1 has gone to socketOutput */
    private boolean firstSent = false;

    /**
     * Creates the viewer.
     *
     * @param visible unused
     * @param applet unused
     */
    public UbiViewer(boolean visible, boolean applet) {
    }

    /** @param type the export type @param path the output path */
    public void setExportParams(String type, String path) {
        this.exportType = type;
        this.exportPath = path;
    }

    /** @param type the export type @param path the output path @param tiffType the TIFF compression */
    public void setExportParams(String type, String path, String tiffType) {
        setExportParams(type, path);
        this.tiffType = tiffType == null ? "" : tiffType;
    }

    /** @param s the export password */
    public void setExportPassword(String s) { exportPassword = s == null ? "" : s; }
    /** @param s the file DRM class */
    public void setFileDrmClassName(String s) { fileDrmClassName = s; }
    /** @param s the font folder */
    public void setFontPath(String s) { fontPath = s; }
    /** @param s the HTTP connection class */
    public void setHttpConnectionClassName(String s) { httpConnectionClassName = s; }
    /** @param n the image scale in percent */
    public void setImageScale(int n) { imageScale = n; }
    /** @param s the report file */
    public void setJrfFileName(String s) { jrfFileName = s; }
    /** @param b multi-language support */
    public void setMultiLanguageSupport(Boolean b) { multiLanguageSupport = b; }

    /** @return "" or the last failure's message */
    public String getLastError() {
        return lastError;
    }

    /**
     * Reads the report(s), or the made URF, and exports them as exportType to exportPath.
     */
    public void loadReport() {
        lastError = "";
        firstSent = false;
        try {
            if (jrfFileName.toLowerCase().endsWith(".xml")) {
                exportUrf(jrfFileDir + jrfFileName);
                return;
            }
            isURF = false;
            isFreshRun = true;
            String[] names = jrfFileName.split(",");
            if (names.length == 1 && isMultiReport && multiCount > 1) {
                names = new String[multiCount];
                java.util.Arrays.fill(names, jrfFileName);
            }
            String[] args = rowdim == null || rowdim.equals("") ? new String[] {arg}
                    : arg.split(java.util.regex.Pattern.quote(rowdim), -1);
            CZ.ExportManager manager = new CZ.ExportManager(this, null);
            if (names.length == 1) {
                AZ.Report report = readReport(names[0].trim(), args[0]);
                manager.export(report, report.getSetup().viewMode, exportType);
            } else {
                int start = 0;
                for (int i = 0; i < names.length; i++) {
                    start = manager.writeMultiReport(readReport(names[i].trim(), args[Math.min(i, args.length - 1)]), names.length, i, start);
                }
            }
        } catch (Throwable e) {
            lastError = e.getMessage() == null ? e.toString() : e.getMessage();
        } finally {
            if (isStreaming && socketOutput != null && !firstSent) {
                send(("ER0201#" + (lastError.equals("") ? "no page" : lastError)).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** reads a made URF and exports it */
    private void exportUrf(String path) throws Exception {
        urfDocument = UbiDocument.read(path);
        isURF = true;
        AZ.Report report = new AZ.Report("<Report/>", new File(path).getAbsoluteFile().getParent());
        new CZ.ExportManager(this, null).export(report, urfDocument.getViewMode(), exportType);
    }

    /**
     * Reads a report file and gives it its arguments and data.
     *
     * @param name the file name in jrfFileDir
     * @param args the argument string
     * @return the report
     * @throws Exception when it cannot be read
     */
    public AZ.Report readReport(String name, String args) throws Exception {
        String text;
        String dir = jrfFileDir;
        if (isRuntimeReport) {
            text = runtimeReportSrc;
        } else if (jrfFileDir.toLowerCase().startsWith("http://") || jrfFileDir.toLowerCase().startsWith("https://")) {
            InputStream in = new URL(jrfFileDir + name).openStream();
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            in.close();
        } else {
            File file = new File(jrfFileDir + name);
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            dir = file.getAbsoluteFile().getParent();
        }
        AZ.Report report = new AZ.Report(text, dir);
        report.setArgs(args, coldim);
        report.dataSource = dataSource;
        report.isLocalData = isLocalData;
        return report;
    }

    /**
     * Reads a made URF (gzip pages or plain) and exports it as exportType.
     *
     * @param xml the URF file
     * @param info the info file
     * @param streaming whether it was made streaming
     * @param urfType "normal" or "gzip"
     */
    public void retrieveUrf(String xml, String info, boolean streaming, String urfType) {
        lastError = "";
        try {
            exportUrf(xml);
        } catch (Throwable e) {
            lastError = e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    /**
     * Reads a gzip URF and exports it as exportType.
     *
     * @param xml the URF file
     * @param info the info file
     * @param streaming whether it was made streaming
     */
    public void RetrieveGZipUrf(String xml, String info, boolean streaming) {
        retrieveUrf(xml, info, streaming, "gzip");
    }

    /**
     * Writes the plain URF XML of a gzip URF to out, and closes it.
     *
     * @return whether it succeeded
     */
    public boolean sendGzipUrf(OutputStream out, String xml, String info, boolean streaming) {
        try {
            out.write(UbiDocument.read(xml).toXml().getBytes(StandardCharsets.UTF_8));
            out.close();
            return true;
        } catch (Exception e) {
            lastError = String.valueOf(e.getMessage());
            return false;
        }
    }

    /**
     * Writes a page of a made URF as an SVG document to out, and closes it.
     *
     * @return whether it succeeded
     */
    public boolean sendSvgPage(OutputStream out, String xml, String info, int page) {
        try {
            UbiDocument doc = UbiDocument.readPage(xml, info, page);
            out.write(svg(doc, doc.page(1)).getBytes(StandardCharsets.UTF_8));
            out.close();
            return true;
        } catch (Exception e) {
            lastError = String.valueOf(e.getMessage());
            return false;
        }
    }

    /**
     * Sends page 1 to the client while streaming, once, and closes the connection.
     *
     * @param doc the setup of the report being written
     * @param page the page
     * @param bytes the file's bytes up to the page's end
     * @param gzip whether the bytes are a gzip member
     */
    public void sendFirstPage(UbiDocument doc, UbiPage page, byte[] bytes, boolean gzip) {
        if (!isStreaming || socketOutput == null || firstSent) return;
        if (isSvg) {
            send(svg(urfDocument != null && isURF ? urfDocument : doc, page).getBytes(StandardCharsets.UTF_8));
        } else if (gzip) {
            send(bytes);
        } else {
            byte[] end = "</Doc>".getBytes(StandardCharsets.UTF_8);
            byte[] all = java.util.Arrays.copyOf(bytes, bytes.length + end.length);
            System.arraycopy(end, 0, all, bytes.length, end.length);
            send(all);
        }
    }

    /** writes to the client and closes the connection */
    private void send(byte[] bytes) {
        firstSent = true;
        try {
            socketOutput.write(bytes);
            socketOutput.flush();
            socketOutput.close();
        } catch (Exception e) {
            // the client has gone
        }
    }

    /**
     * Gives a page as an SVG document.
     *
     * @param doc the document's setup
     * @param page the page
     * @return the SVG
     */
    public static String svg(UbiDocument doc, UbiPage page) {
        int w = (int) doc.getWidth(), h = (int) doc.getHeight();
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<svg xmlns=\"http://www.w3.org/2000/svg\" width=\""
                + w + "\" height=\"" + h + "\" viewBox=\"0 0 " + w + " " + h + "\">\n<rect width=\"100%\" height=\"100%\" fill=\"white\"/>\n");
        for (int i = 0; i < page.items.size(); i++) {
            ReportElement e = (ReportElement) page.items.elementAt(i);
            if (e.getType().equals("LINE")) {
                sb.append("<line x1=\"" + e.x + "\" y1=\"" + e.y + "\" x2=\"" + (e.x + e.width) + "\" y2=\"" + (e.y + e.height) + "\" stroke=\"black\"/>\n");
            } else if (e.getType().equals("IMAGE")) {
                sb.append("<image x=\"" + e.x + "\" y=\"" + e.y + "\" width=\"" + e.width + "\" height=\"" + e.height + "\" href=\"" + CZ.Exporter.dataUri(e.src) + "\"/>\n");
            } else if (e.getType().equals("LABEL")) {
                if (e.border) sb.append("<rect x=\"" + e.x + "\" y=\"" + e.y + "\" width=\"" + e.width + "\" height=\"" + e.height + "\" fill=\"none\" stroke=\"black\"/>\n");
                String anchor = "center".equalsIgnoreCase(e.align) ? "middle" : "right".equalsIgnoreCase(e.align) ? "end" : "start";
                int tx = anchor.equals("middle") ? e.x + e.width / 2 : anchor.equals("end") ? e.x + e.width - 2 : e.x + 2;
                sb.append("<text x=\"" + tx + "\" y=\"" + (e.y + e.height / 2 + e.size / 3) + "\" font-family=\"" + UbiDocument.esc(e.font) + "\" font-size=\"" + e.size
                        + "\"" + (e.bold ? " font-weight=\"bold\"" : "") + " text-anchor=\"" + anchor + "\">" + UbiDocument.esc(e.text) + "</text>\n");
            }
        }
        return sb.append("</svg>").toString();
    }

    /**
     * Told when an export ends.
     *
     * @param type the export code
     * @param path the output
     * @param from the first page
     * @param to the last page
     */
    public void exportEnded(int type, String path, int from, int to) {
        if (isDebug) {
            StringBuffer sb = new StringBuffer(FZ.ViewerLog.format(logId, "UBIVIEWLIB"));
            sb.append("[I]" + logPrefix + "[EXPORT END] > TYPE : " + type + ", FILE : " + path + ", PAGES : " + from + "-" + to);
            FZ.ViewerLog.log(sb);
        }
    }
}
