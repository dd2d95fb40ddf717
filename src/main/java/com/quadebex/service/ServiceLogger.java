package com.quadebex.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * The service log: ubiservice.log in the log folder, rolled by size ("file") or by date ("date").
 */
public class ServiceLogger {
    /** the service */
    private UbiService service;
    /** log folder */
    private String logPath;
    /** "file" or "date" */
    private String backupStyle;
    /** size limit ("10MB", "500KB") or date pattern */
    private String backupPattern;
    /** old files kept */
    private int backupSize;
    /** size limit in bytes */
    private long limit;
    /** the open file */
    private Writer out;
    /** bytes written to it */
    private long written;
    /** the date of the open file, for "date" */
    private String date = "";

    /**
     * Creates the log of the service.
     *
     * @param service the service
     */
    public ServiceLogger(UbiService service) {
        this.service = service;
    }

    /**
     * Opens the log.
     *
     * @param logPath the folder
     * @param backupStyle "file" or "date"
     * @param backupPattern the size limit or the date pattern
     * @param backupSize the old files kept
     * @throws Exception when it cannot be opened
     */
    public synchronized void init(String logPath, String backupStyle, String backupPattern, int backupSize) throws Exception {
        this.logPath = logPath;
        this.backupStyle = backupStyle;
        this.backupPattern = backupPattern;
        this.backupSize = backupSize;
        if (backupStyle.equals("file")) {
            String p = backupPattern.trim().toUpperCase(), u = p.replaceAll("[0-9\\s]", "");
            long unit = u.startsWith("G") ? 1L << 30 : u.startsWith("M") ? 1L << 20 : u.startsWith("K") ? 1L << 10 : 1;
            limit = Long.parseLong(p.replaceAll("[^0-9]", "")) * unit;
        }
        new File(logPath).mkdirs();
        open();
        FZ.ViewerLog.logger = this;
    }

    /** the current file's name */
    private File current() {
        if (backupStyle.equals("date")) {
            return new File(logPath, "ubiservice." + date + ".log");
        }
        return new File(logPath, "ubiservice.log");
    }

    /** opens the current file for appending; for "date", keeps only the backupSize newest files */
    private void open() throws Exception {
        if (backupStyle.equals("date")) date = new SimpleDateFormat(backupPattern).format(new Date());
        File file = current();
        written = file.length();
        out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
        if (!backupStyle.equals("date")) return;
        File[] old = new File(logPath).listFiles((d, n) -> n.matches("ubiservice\\..+\\.log"));
        Arrays.sort(old, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (int i = Math.max(backupSize, 1); i < old.length; i++) {
            if (!old[i].equals(file)) old[i].delete();
        }
    }

    /** rolls the file when it is due */
    private void roll() throws Exception {
        if (backupStyle.equals("date")) {
            if (new SimpleDateFormat(backupPattern).format(new Date()).equals(date)) return;
            out.close();
            open();
        } else if (written >= limit) {
            out.close();
            new File(logPath, "ubiservice.log." + backupSize).delete();
            for (int i = backupSize - 1; i >= 1; i--) {
                new File(logPath, "ubiservice.log." + i).renameTo(new File(logPath, "ubiservice.log." + (i + 1)));
            }
            if (backupSize > 0) current().renameTo(new File(logPath, "ubiservice.log.1"));
            else current().delete();
            open();
        }
    }

    /**
     * Gives the line prefix "[yyyy-MM-dd HH:mm:ss][MODULE]".
     *
     * @param module the module
     * @return the prefix
     */
    public String format(String module) {
        return "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "][" + module + "]";
    }

    /**
     * Gives the line prefix, with "[logId]" when it is not empty.
     *
     * @param logId the log id
     * @param module the module
     * @return the prefix
     */
    public String format(String logId, String module) {
        return logId == null || logId.equals("") ? format(module) : format(module) + "[" + logId + "]";
    }

    /**
     * Writes the buffer as lines.
     *
     * @param buffer the lines
     */
    public synchronized void info(StringBuffer buffer) {
        try {
            if (out == null) {
                System.out.println(buffer);
                return;
            }
            roll();
            String text = buffer + UbiService.getLineSeparator(service);
            out.write(text);
            out.flush();
            written += text.getBytes(StandardCharsets.UTF_8).length;
        } catch (Exception e) {
            System.out.println(buffer);
        }
    }
}
