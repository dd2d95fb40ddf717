package AZ;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * A report: its setup, scripts, datasets, form and the state of a run.
 */
public class Report implements Cloneable {
	/** export type code */
	public int exportCode;
	/** page being laid out */
	public int currentPage;
	/** total pages */
	public int totalPages;
	/** runs of flagged (positive) and other (negative) pages */
	public int[] pageRuns = new int[0];
	/** pages where a section position starts */
	public ArrayList sectionPages;
	/** names of the sections that start at sectionPages' pages */
	public ArrayList sectionNames;
	/** true once everything has been drawn */
	public boolean finished;
	/** true on a crosstab chunk page that is not its slice's last */
	public boolean chunkPage;
	/** per-page table */
	public Hashtable pageTable = new Hashtable();

	/** arguments, name to value */
	public Hashtable args = new Hashtable();
	/** loaded datasets, id to EZ.DataSet */
	public Hashtable data = new Hashtable();
	/** JDBC URL, or the stream data text when isLocalData */
	public String dataSource = "";
	/** data comes in the request */
	public boolean isLocalData = false;
	/** folder of the report file, for images */
	public String baseDir;

	/** report text */
	private String source;
	/** setup */
	private LI.PageSetup setup;
	/** scripts by type */
	private Hashtable scripts = new Hashtable();
	/** queries by dataset id */
	private Hashtable queries = new Hashtable();
	/** the form */
	private Form form;

	/**
	 * Reads a report file's text; its scripts are compiled to find errors early.
	 *
	 * @param source the report XML
	 * @param baseDir the folder of the report file
	 * @throws Exception when the report or a script cannot be read
	 */
	public Report(String source, String baseDir) throws Exception {
		this.source = source;
		this.baseDir = baseDir;
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		Element root = builder.build(new StringReader(source)).getRootElement();
		setup = new LI.PageSetup(root.getChild("Setup"));
		List list = root.getChildren("DataSet");
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			queries.put(e.getAttributeValue("id"), e.getAttributeValue("query", ""));
		}
		list = root.getChildren("Script");
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			LI.Script script = new LI.Script(e.getText());
			new KZ.ScriptInterpreter(this, script.getSource() + "\n/**/").CompilationUnit();
			scripts.put(e.getAttributeValue("type"), script);
		}
		form = new Form(root.getChildren("Section"));
	}

	/**
	 * Sets the arguments from "name#value#name#value#".
	 *
	 * @param arg the argument string
	 * @param coldim the separator, "#" when empty
	 */
	public void setArgs(String arg, String coldim) {
		if (arg == null || arg.equals("")) return;
		String sep = coldim == null || coldim.equals("") ? "#" : coldim;
		String[] parts = arg.split(java.util.regex.Pattern.quote(sep), -1);
		for (int i = 0; i + 1 < parts.length; i += 2) {
			if (!parts[i].equals("")) args.put(parts[i], parts[i + 1]);
		}
	}

	/** @return the scripts by type */
	public Hashtable getScripts() { return scripts; }
	/** @return the queries by dataset id */
	public Hashtable getQueries() { return queries; }
	/** @return the form */
	public Form getForm() { return form; }
	/** @return the setup */
	public LI.PageSetup getSetup() { return setup; }

	/**
	 * Gives a fresh copy of the report with the same arguments and data.
	 *
	 * @return the copy
	 */
	public Object clone() {
		try {
			Report copy = new Report(source, baseDir);
			copy.args = (Hashtable) args.clone();
			copy.data = (Hashtable) data.clone();
			copy.dataSource = dataSource;
			copy.isLocalData = isLocalData;
			copy.exportCode = exportCode;
			return copy;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
