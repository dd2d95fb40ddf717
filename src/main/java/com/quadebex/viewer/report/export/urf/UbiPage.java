package com.quadebex.viewer.report.export.urf;

import java.util.Vector;

/**
 * A page of a URF document: its number, the section that starts on it, its report and
 * its items.
 */
public class UbiPage {
    /** page number */
    public int no;
    /** section name, or null */
    public String section;
    /** multi-report index */
    public int report;
    /** items (EZ.ReportElement) */
    public Vector items;

    /**
     * Creates a page.
     *
     * @param no the number
     * @param section the section name or null
     * @param report the report index
     * @param items the items
     */
    public UbiPage(int no, String section, int report, Vector items) {
        this.no = no;
        this.section = section;
        this.report = report;
        this.items = items;
    }
}
