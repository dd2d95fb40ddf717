package AZ;

import java.awt.Graphics2D;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import EZ.DataSet;
import EZ.ReportElement;

/**
 * The form of a report: its sections, and the layout of its pages.
 */
public class Form {
	/** export codes that put everything on one page */
	private static final int[] ONE_PAGE = {5, 6, 8, 10, 11, 13, 14, 16, 21, 27, 28};
	/** export codes that leave out MP's own elements */
	private static final int[] OMIT = {10, 11, 14, 16, 28};

	/** top-level sections */
	private Vector sections = new Vector();
	/** body height set by setBodyHeight, or -1 */
	private int bodyHeight = -1;
	/** crosstab pivots by element */
	private Hashtable pivots = new Hashtable();
	/** next record of the current row */
	private int record;
	/** crosstab slice and chunk on show */
	private int slice, chunk;

	/**
	 * Creates the form from the report's Section elements.
	 *
	 * @param list the Section elements
	 */
	public Form(List list) {
		for (int i = 0; i < list.size(); i++) {
			sections.addElement(new Section((org.jdom.Element) list.get(i)));
		}
	}

	/**
	 * @param id the section id
	 * @return the section, or null
	 */
	public Section getSection(String id) {
		for (int i = 0; i < sections.size(); i++) {
			if (((Section) sections.elementAt(i)).getId().equals(id)) return (Section) sections.elementAt(i);
		}
		return null;
	}

	/**
	 * @param n the 1-based number
	 * @return the section
	 */
	public Section getSection(int n) {
		return (Section) sections.elementAt(n - 1);
	}

	/**
	 * Adds the dataset ids that the form's rows and elements use.
	 *
	 * @param names the ids
	 */
	public void addDatasetIds(Vector names) {
		for (int i = 0; i < sections.size(); i++) {
			datasets((Section) sections.elementAt(i), names);
		}
	}

	/** adds the dataset ids of a section */
	private void datasets(Section section, Vector names) {
		Vector all = new Vector(section.elements);
		for (int i = 0; i < section.getRowCount(); i++) {
			add(names, section.getRow(i).dataset);
			all.addAll(section.getRow(i).elements);
		}
		for (int i = 0; i < all.size(); i++) {
			ReportElement e = (ReportElement) all.elementAt(i);
			add(names, e.dataset);
			if (e instanceof EZ.Container) {
				for (int b = 0; b < ((EZ.Container) e).getBodyCount(); b++) datasets(((EZ.Container) e).getBody(b), names);
			}
		}
	}

	/** adds a name once */
	private static void add(Vector names, String name) {
		if (name != null && !name.equals("") && !names.contains(name)) names.addElement(name);
	}

	/**
	 * Binds the loaded data: builds the crosstabs' pivots.
	 *
	 * @param report the report
	 */
	public void bindData(Report report) {
		pivots.clear();
		for (int i = 0; i < sections.size(); i++) {
			pivot((Section) sections.elementAt(i), report);
		}
	}

	/** builds the pivots of a section's crosstabs */
	private void pivot(Section section, Report report) {
		Vector all = new Vector(section.elements);
		for (int i = 0; i < section.getRowCount(); i++) all.addAll(section.getRow(i).elements);
		for (int i = 0; i < all.size(); i++) {
			ReportElement e = (ReportElement) all.elementAt(i);
			if (e instanceof EZ.Container) {
				for (int b = 0; b < ((EZ.Container) e).getBodyCount(); b++) pivot(((EZ.Container) e).getBody(b), report);
			} else if (e.getType().equals("CROSSTAB")) {
				LinkedHashMap rows = new LinkedHashMap(), cols = new LinkedHashMap();
				Hashtable sums = new Hashtable();
				DataSet ds = (DataSet) report.data.get(e.dataset);
				for (int r = 0; ds != null && r < ds.rows.size(); r++) {
					String rv = ds.get(r, e.row), cv = ds.get(r, e.column);
					rows.put(rv, rv);
					cols.put(cv, cv);
					String key = rv + "\u001f" + cv;
					Double sum = (Double) sums.get(key);
					sums.put(key, Double.valueOf((sum == null ? 0 : sum.doubleValue()) + number(ds.get(r, e.value))));
				}
				pivots.put(e, new Object[] {new Vector(rows.keySet()), new Vector(cols.keySet()), sums});
			}
		}
	}

	/** parses a number, 0 when it is none */
	private static double number(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Starts the layout again from page 1.
	 *
	 * @param report the report
	 */
	public void restart(Report report) {
		for (int i = 0; i < sections.size(); i++) ((Section) sections.elementAt(i)).position = 1;
		record = 0;
		slice = 0;
		chunk = 0;
		report.finished = false;
		report.chunkPage = false;
	}

	/**
	 * Sets the body height.
	 *
	 * @param height the height
	 */
	public void setBodyHeight(int height) {
		bodyHeight = height;
	}

	/** whether the code is in the list */
	private static boolean in(int code, int[] list) {
		for (int i = 0; i < list.length; i++) if (list[i] == code) return true;
		return false;
	}

	/**
	 * Lays out the next page, paints it and returns its items.
	 *
	 * @param report the report
	 * @param g the graphics, or null
	 * @param page the page number
	 * @param print unused
	 * @param scale the scale of the painting
	 * @param dx x offset of the painting
	 * @param dy y offset of the painting
	 * @return the page's items
	 */
	public Vector drawPage(Report report, Graphics2D g, int page, boolean print, double scale, int dx, int dy) {
		Vector items = new Vector();
		report.chunkPage = false;
		if (sections.isEmpty()) {
			report.finished = true;
			return items;
		}
		Section mp = getSection(1);
		LI.PageSetup setup = report.getSetup();
		boolean one = in(report.exportCode, ONE_PAGE);
		double body = one ? Double.MAX_VALUE : bodyHeight > 0 ? bodyHeight : setup.bodyHeight();
		int left = (int) setup.left(), top = (int) setup.top();
		double y = 0;
		if (mp.position == 1) {
			boolean omit = in(report.exportCode, OMIT);
			int[] most = {1, 1};
			for (int i = 0; i < mp.getElementCount(); i++) {
				ReportElement e = mp.getElement(i);
				if (!omit) {
					place(e, report, items, left, top, null, 0, Integer.MAX_VALUE, one, most);
					y = Math.max(y, e.y + e.height);
				}
			}
			if (slice < most[1] - 1 || chunk < most[0] - 1) {
				report.chunkPage = chunk < most[0] - 1;
				if (++chunk >= most[0]) {
					chunk = 0;
					slice++;
				}
				paint(items, g, scale, dx, dy);
				return items;
			}
			mp.position = 2;
			record = 0;
		}
		while (mp.position - 2 < mp.getRowCount()) {
			Row row = mp.getRow(mp.position - 2);
			DataSet ds = (DataSet) report.data.get(row.dataset);
			int count = row.dataset.equals("") ? 1 : ds == null ? 0 : ds.rows.size();
			while (record < count) {
				if (y + row.height > body && !items.isEmpty()) {
					paint(items, g, scale, dx, dy);
					return items;
				}
				for (int i = 0; i < row.getElementCount(); i++) {
					place(row.getElement(i), report, items, left, top + (int) y, ds, record, Integer.MAX_VALUE, one, null);
				}
				y += row.height;
				record++;
			}
			mp.position++;
			record = 0;
		}
		report.finished = true;
		paint(items, g, scale, dx, dy);
		return items;
	}

	/** paints the items */
	private static void paint(Vector items, Graphics2D g, double scale, int dx, int dy) {
		for (int i = 0; g != null && i < items.size(); i++) ((ReportElement) items.elementAt(i)).draw(g, scale, dx, dy);
	}

	/**
	 * Places an element's items.
	 *
	 * @param e the element
	 * @param report the report
	 * @param items the items
	 * @param ox x of the element's origin on the page
	 * @param oy y of the element's origin on the page
	 * @param ds the dataset of the row being drawn, or null
	 * @param record the record of that row
	 * @param bottom items lower than this are clipped
	 * @param one everything on one page
	 * @param most chunk and slice counts of the crosstabs, or null outside MP's own elements
	 */
	private void place(ReportElement e, Report report, Vector items, int ox, int oy, DataSet ds, int record, int bottom,
			boolean one, int[] most) {
		String type = e.getType();
		Vector out = new Vector();
		if (type.equals("LABEL")) {
			ReportElement item = e.item("LABEL", ox, oy);
			for (Enumeration en = report.args.keys(); en.hasMoreElements();) {
				String name = (String) en.nextElement();
				item.text = item.text.replace("#" + name + "#", String.valueOf(report.args.get(name)));
			}
			out.addElement(item);
		} else if (type.equals("FIELD")) {
			ReportElement item = e.item("LABEL", ox, oy);
			DataSet own = (DataSet) report.data.get(e.dataset);
			item.text = ds != null && (e.dataset.equals("") || e.dataset.equals(ds.id)) ? ds.get(record, e.column)
					: own == null ? "" : own.get(0, e.column);
			out.addElement(item);
		} else if (type.equals("LINE")) {
			out.addElement(e.item("LINE", ox, oy));
		} else if (type.equals("IMAGE")) {
			ReportElement item = e.item("IMAGE", ox, oy);
			if (!new java.io.File(item.src).isAbsolute()) item.src = new java.io.File(report.baseDir, item.src).getPath();
			out.addElement(item);
		} else if (type.equals("CROSSTAB")) {
			crosstab(e, out, ox, oy, one, most);
		} else if (type.equals("MDC")) {
			EZ.Container box = (EZ.Container) e;
			int boxBottom = Math.min(bottom, oy + box.y + box.height);
			int y = 0;
			for (int a = 0; a < box.getBodyCount(); a++) {
				Section body = box.getBody(a);
				int low = 0;
				for (int i = 0; i < body.getElementCount(); i++) {
					place(body.getElement(i), report, out, ox + box.x, oy + box.y + y, null, 0, boxBottom, one, null);
					low = Math.max(low, body.getElement(i).y + body.getElement(i).height);
				}
				y += low;
				for (int r = 0; r < body.getRowCount(); r++) {
					Row row = body.getRow(r);
					DataSet rds = (DataSet) report.data.get(row.dataset);
					int count = row.dataset.equals("") ? 1 : rds == null ? 0 : rds.rows.size();
					for (int k = 0; k < count; k++) {
						for (int i = 0; i < row.getElementCount(); i++) {
							place(row.getElement(i), report, out, ox + box.x, oy + box.y + y, rds, k, boxBottom, one, null);
						}
						y += row.height;
					}
				}
			}
		}
		for (int i = 0; i < out.size(); i++) {
			ReportElement item = (ReportElement) out.elementAt(i);
			if (item.y + item.height <= bottom) items.addElement(item);
		}
	}

	/**
	 * Places a crosstab's cells: the slice and chunk on show in MP's own elements, else all
	 * that fit.
	 */
	private void crosstab(ReportElement e, Vector out, int ox, int oy, boolean one, int[] most) {
		Object[] pivot = (Object[]) pivots.get(e);
		if (pivot == null) return;
		Vector rows = (Vector) pivot[0], cols = (Vector) pivot[1];
		Hashtable sums = (Hashtable) pivot[2];
		int perChunk = one ? cols.size() : Math.max(1, e.width / e.cellWidth - 1);
		int perSlice = one ? rows.size() : Math.max(1, e.height / e.cellHeight - 1);
		int chunks = Math.max(1, (cols.size() + perChunk - 1) / perChunk);
		int slices = Math.max(1, (rows.size() + perSlice - 1) / perSlice);
		int c0 = 0, r0 = 0;
		if (most != null) {
			most[0] = Math.max(most[0], chunks);
			most[1] = Math.max(most[1], slices);
			c0 = chunk * perChunk;
			r0 = slice * perSlice;
		}
		int x = ox + e.x, y = oy + e.y;
		for (int j = c0; j < Math.min(cols.size(), c0 + perChunk); j++) {
			out.addElement(cell(e, x + e.cellWidth * (j - c0 + 1), y, (String) cols.elementAt(j), "center"));
		}
		for (int i = r0; i < Math.min(rows.size(), r0 + perSlice); i++) {
			int cy = y + e.cellHeight * (i - r0 + 1);
			out.addElement(cell(e, x, cy, (String) rows.elementAt(i), "left"));
			for (int j = c0; j < Math.min(cols.size(), c0 + perChunk); j++) {
				Double sum = (Double) sums.get(rows.elementAt(i) + "\u001f" + cols.elementAt(j));
				out.addElement(cell(e, x + e.cellWidth * (j - c0 + 1), cy, sum == null ? "" : format(sum.doubleValue()), "right"));
			}
		}
	}

	/** makes a crosstab cell */
	private static ReportElement cell(ReportElement e, int x, int y, String text, String align) {
		ReportElement item = e.item("LABEL", 0, 0);
		item.x = x;
		item.y = y;
		item.width = e.cellWidth;
		item.height = e.cellHeight;
		item.text = text;
		item.align = align;
		item.border = true;
		return item;
	}

	/**
	 * Formats a number: whole numbers without a fraction.
	 *
	 * @param d the number
	 * @return the text
	 */
	public static String format(double d) {
		return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
	}
}
