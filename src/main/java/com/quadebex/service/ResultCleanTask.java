package com.quadebex.service;

import java.io.File;
import java.util.List;
import java.util.TimerTask;
import java.util.Vector;

import org.jdom.Element;

/**
 * The result clean-up task: deletes result folders, and with S3 in use the bucket's result objects,
 * older than the task period.
 */
public class ResultCleanTask extends TimerTask {
    /** the service */
    private UbiService service;
    /** the configuration's root */
    private Element root;
    /** the period in milliseconds */
    private long periodMillis;
    /** the log */
    private ServiceLogger logger;

    /**
     * Creates the task.
     *
     * @param service the service
     * @param root the configuration's root
     * @param taskPeriod the period
     * @param taskPeriodType MINUTE, HOUR, DAY, WEEK, MONTH or YEAR
     * @param logger the log
     */
    public ResultCleanTask(UbiService service, Element root, int taskPeriod, String taskPeriodType, ServiceLogger logger) {
        this.service = service;
        this.root = root;
        this.logger = logger;
        long unit = 86400000L;
        if ("MINUTE".equals(taskPeriodType)) unit = 60000L;
        else if ("HOUR".equals(taskPeriodType)) unit = 3600000L;
        else if ("WEEK".equals(taskPeriodType)) unit = 86400000L * 7;
        else if ("MONTH".equals(taskPeriodType)) unit = 86400000L * 30;
        else if ("YEAR".equals(taskPeriodType)) unit = 86400000L * 365;
        this.periodMillis = unit * taskPeriod;
    }

    /**
     * Deletes, under every resource's result folder, the result folders older than the period, and
     * with S3 in use the bucket's objects under results/ older than that.
     */
    public void run() {
        long before = System.currentTimeMillis() - periodMillis;
        StringBuffer logs = new StringBuffer(logger.format("UBISERVICE") + "[RESULT CLEAN START]");
        List resources = root.getChild("Resources").getChildren();
        for (int i = 0; i < resources.size(); i++) {
            Element resource = (Element) resources.get(i);
            String resultDir = resource.getAttributeValue("resultDir");
            if (resultDir == null) continue;
            File[] keys = new File(UbiService.normalizePath(service, resultDir), resource.getAttributeValue("id", "").trim()).listFiles();
            for (int k = 0; keys != null && k < keys.length; k++) {
                if (keys[k].isDirectory() && newest(keys[k]) < before) {
                    delete(keys[k]);
                    logs.append(UbiService.getLineSeparator(service)).append(logger.format("UBISERVICE")).append("> DELETED : " + keys[k].getPath());
                }
            }
        }
        if (UbiService.usesS3(service) && UbiService.getS3Client(service) != null) {
            try {
                Vector deleted = (Vector) UbiService.getS3ClientClass(service).getMethod("deleteOlderThan", String.class, String.class, long.class)
                        .invoke(UbiService.getS3Client(service), UbiService.getBucketName(service), "results/", before);
                for (int i = 0; i < deleted.size(); i++) {
                    logs.append(UbiService.getLineSeparator(service)).append(logger.format("UBISERVICE")).append("> S3 DELETED : " + deleted.get(i));
                }
            } catch (Exception e) {
                logs.append(UbiService.getLineSeparator(service)).append(logger.format("UBISERVICE")).append("> S3 CLEAN EXCEPTION : " + (e.getCause() != null ? e.getCause() : e));
            }
        }
        logs.append(UbiService.getLineSeparator(service)).append(logger.format("UBISERVICE")).append("[RESULT CLEAN END]");
        logger.info(logs);
    }

    /** the newest modification time of a file or of anything in a folder */
    private static long newest(File file) {
        long time = file.lastModified();
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) time = Math.max(time, newest(children[i]));
        return time;
    }

    /** deletes a folder and what it holds */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) delete(children[i]);
        file.delete();
    }
}
