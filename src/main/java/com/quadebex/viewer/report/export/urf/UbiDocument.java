package com.quadebex.viewer.report.export.urf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import EZ.ReportElement;

/**
 * A URF document: the page setup and the pages of items. Reads and writes the URF XML.
 */
public class UbiDocument {
    /** setup */
    private double left, top, width, height, right, bottom;
    /** print option, orientation, paper */
    private String printOption = "", orientation = "portrait", paper = "A4";
    /** view mode */
    private int viewMode;
    /** pages (UbiPage) */
    public Vector pages = new Vector();

    /**
     * Creates an empty document.
     */
    public UbiDocument(double left, double top, double width, double height, double right, double bottom,
            String printOption, String orientation, String paper, int viewMode) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.right = right;
        this.bottom = bottom;
        this.printOption = printOption == null ? "" : printOption;
        this.orientation = orientation;
        this.paper = paper;
        this.viewMode = viewMode;
    }

    /** @return the left margin */
    public double getLeft() { return left; }
    /** @return the top margin */
    public double getTop() { return top; }
    /** @return the paper width */
    public double getWidth() { return width; }
    /** @return the paper height */
    public double getHeight() { return height; }
    /** @return the right margin */
    public double getRight() { return right; }
    /** @return the bottom margin */
    public double getBottom() { return bottom; }
    /** @return the print option */
    public String getPrintOption() { return printOption; }
    /** @return the orientation */
    public String getOrientation() { return orientation; }
    /** @return the paper name */
    public String getPaper() { return paper; }
    /** @return the page count */
    public int getPageCount() { return pages.size(); }
    /** @return the view mode */
    public int getViewMode() { return viewMode; }
    /** @param v the print option */
    public void setPrintOption(String v) { printOption = v == null ? "" : v; }

    /**
     * Gives a page.
     *
     * @param n the 1-based index
     * @return the page
     */
    public UbiPage page(int n) {
        return (UbiPage) pages.elementAt(n - 1);
    }

    /**
     * Gives the two header lines, with the page count padded to 20 bytes.
     *
     * @param pageCount the page count
     * @return the header
     */
    public String header(int pageCount) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Doc pagecount="
                + com.quadebex.common.util.StrUtil.rpad("\"" + pageCount + "\"", 10) + " left=\"" + left
                + "\" top=\"" + top + "\" width=\"" + width + "\" height=\"" + height + "\" right=\"" + right
                + "\" bottom=\"" + bottom + "\" printoption=\"" + esc(printOption) + "\" orientation=\""
                + esc(orientation) + "\" paper=\"" + esc(paper) + "\" viewmode=\"" + viewMode + "\">\n";
    }

    /**
     * Gives a page's line of XML; an image's src is its file name.
     *
     * @param page the page
     * @return the XML line
     */
    public static String page(UbiPage page) {
        StringBuffer sb = new StringBuffer("<Page no=\"" + page.no + "\"");
        if (page.section != null) sb.append(" section=\"" + esc(page.section) + "\"");
        sb.append(" report=\"" + page.report + "\">");
        for (int i = 0; i < page.items.size(); i++) {
            ReportElement e = (ReportElement) page.items.elementAt(i);
            String box = " x=\"" + e.x + "\" y=\"" + e.y + "\" w=\"" + e.width + "\" h=\"" + e.height + "\"";
            if (e.getType().equals("LABEL")) {
                sb.append("<Label" + box + " font=\"" + esc(e.font) + "\" size=\"" + e.size + "\" bold=\"" + e.bold
                        + "\" align=\"" + esc(e.align) + "\" border=\"" + e.border + "\">" + esc(e.text) + "</Label>");
            } else if (e.getType().equals("LINE")) {
                sb.append("<Line" + box + "/>");
            } else if (e.getType().equals("IMAGE")) {
                sb.append("<Image" + box + " src=\"" + esc(new File(e.src).getName()) + "\"/>");
            }
        }
        return sb.append("</Page>\n").toString();
    }

    /**
     * Gives the whole document as plain URF XML.
     *
     * @return the XML
     */
    public String toXml() {
        StringBuffer sb = new StringBuffer(header(getPageCount()));
        for (int i = 1; i <= getPageCount(); i++) sb.append(page(page(i)));
        return sb.append("</Doc>").toString();
    }

    /**
     * Escapes XML text.
     *
     * @param s the text, or null
     * @return the escaped text
     */
    public static String esc(String s) {
        if (s == null) return "";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '&') sb.append("&amp;");
            else if (c == '"') sb.append("&quot;");
            else if (c < 0x20 && c != '\n' && c != '\t' && c != '\r') sb.append(' ');
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Reads a URF file, plain or gzip; image sources resolve beside it.
     *
     * @param path the file
     * @return the document
     * @throws Exception when it cannot be read
     */
    public static UbiDocument read(String path) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        String text = new String(gunzip(bytes), StandardCharsets.UTF_8);
        String dir = new File(path).getAbsoluteFile().getParent();
        UbiDocument doc = null;
        int at = text.indexOf("<?xml");
        do {
            int next = text.indexOf("<?xml", at + 1);
            String part = next < 0 ? text.substring(at) : text.substring(at, next);
            doc = parse(part, dir, doc);
            at = next;
        } while (at >= 0);
        return doc;
    }

    /**
     * Reads one page of a URF file that may still be being made, by its info file.
     *
     * @param xml the URF file
     * @param info the info file
     * @param n the page number
     * @return a document holding that page
     * @throws Exception when the page cannot be read
     */
    public static UbiDocument readPage(String xml, String info, int n) throws Exception {
        long start, end;
        RandomAccessFile in = new RandomAccessFile(info, "r");
        try {
            while (true) {
                in.seek(0);
                int written = in.readInt();
                boolean making = in.readInt() == 1;
                if (written >= n) break;
                if (!making) throw new Exception("page " + n + " not found");
                Thread.sleep(100);
            }
            in.seek(n == 1 ? 40 : 40 + 8 * (n - 2));
            start = n == 1 ? 0 : in.readLong();
            end = in.readLong();
        } finally {
            in.close();
        }
        RandomAccessFile file = new RandomAccessFile(xml, "r");
        byte[] bytes = new byte[(int) (end - start)];
        byte[] first;
        try {
            file.seek(start);
            file.readFully(bytes);
            file.seek(0);
            first = new byte[2];
            file.readFully(first);
        } finally {
            file.close();
        }
        String dir = new File(xml).getAbsoluteFile().getParent();
        if ((first[0] & 0xff) == 0x1f && (first[1] & 0xff) == 0x8b) {
            return parse(new String(gunzip(bytes), StandardCharsets.UTF_8), dir, null);
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (n > 1) {
            byte[] head = new byte[4096];
            FileInputStream fin = new FileInputStream(xml);
            int len = fin.read(head);
            fin.close();
            String h = new String(head, 0, Math.max(len, 0), StandardCharsets.UTF_8);
            text = h.substring(0, h.indexOf('\n', h.indexOf("<Doc")) + 1) + text;
        }
        return parse(text + "</Doc>", dir, null);
    }

    /** gunzips every member of gzip bytes; plain bytes are given back */
    static byte[] gunzip(byte[] bytes) throws Exception {
        if (bytes.length < 2 || (bytes[0] & 0xff) != 0x1f || (bytes[1] & 0xff) != 0x8b) return bytes;
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buff = new byte[8192];
        int size;
        while ((size = in.read(buff)) > 0) out.write(buff, 0, size);
        return out.toByteArray();
    }

    /** parses one document's text, adding its pages to doc (a new one when null) */
    private static UbiDocument parse(String text, String dir, UbiDocument doc) throws Exception {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        Element root = builder.build(new StringReader(text.trim())).getRootElement();
        if (doc == null) {
            doc = new UbiDocument(num(root, "left"), num(root, "top"), num(root, "width"), num(root, "height"),
                    num(root, "right"), num(root, "bottom"), root.getAttributeValue("printoption", ""),
                    root.getAttributeValue("orientation", "portrait"), root.getAttributeValue("paper", ""),
                    (int) num(root, "viewmode"));
        }
        List list = root.getChildren("Page");
        for (int i = 0; i < list.size(); i++) {
            Element p = (Element) list.get(i);
            Vector items = new Vector();
            List children = p.getChildren();
            for (int k = 0; k < children.size(); k++) {
                Element c = (Element) children.get(k);
                ReportElement e = new ReportElement(c.getName().toUpperCase());
                e.x = (int) num(c, "x");
                e.y = (int) num(c, "y");
                e.width = (int) num(c, "w");
                e.height = (int) num(c, "h");
                e.text = c.getText();
                e.font = c.getAttributeValue("font", e.font);
                e.size = (int) Math.max(1, num(c, "size"));
                e.bold = "true".equals(c.getAttributeValue("bold"));
                e.align = c.getAttributeValue("align", e.align);
                e.border = "true".equals(c.getAttributeValue("border"));
                if (c.getAttributeValue("src") != null) e.src = new File(dir, c.getAttributeValue("src")).getPath();
                items.addElement(e);
            }
            doc.pages.addElement(new UbiPage((int) num(p, "no"), p.getAttributeValue("section"),
                    (int) num(p, "report"), items));
        }
        return doc;
    }

    /** reads a number attribute, 0 when absent */
    private static double num(Element e, String name) {
        String v = e.getAttributeValue(name);
        return v == null || v.trim().equals("") ? 0 : Double.parseDouble(v.trim());
    }
}
