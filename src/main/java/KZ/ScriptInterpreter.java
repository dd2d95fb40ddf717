package KZ;

import java.util.Vector;

/**
 * Interpreter of report scripts. A script is statements "name = expression;" whose
 * expressions join string literals, numbers and argument names with "+"; a statement
 * sets the report argument. Comments are // and /* *&#47;.
 */
public class ScriptInterpreter {
	/** the report */
	private AZ.Report report;
	/** the source */
	private String source;
	/** read position */
	private int pos;
	/** parsed statements: the name, then the terms */
	private Vector statements = new Vector();

	/**
	 * Creates the interpreter.
	 *
	 * @param report the report whose arguments the script sets
	 * @param source the source
	 */
	public ScriptInterpreter(AZ.Report report, String source) {
		this.report = report;
		this.source = source;
	}

	/**
	 * Parses the source.
	 *
	 * @throws Exception with the place and cause of a parse error
	 */
	public void CompilationUnit() throws Exception {
		pos = 0;
		statements.clear();
		while (skip() < source.length()) {
			Vector statement = new Vector();
			statement.addElement(name());
			expect('=');
			do {
				skip();
				char c = peek();
				if (c == '"' || c == '\'') {
					statement.addElement(string(c));
				} else if (Character.isDigit(c) || c == '.' || c == '-') {
					statement.addElement(number());
				} else {
					statement.addElement(new StringBuffer(name()));
				}
				skip();
			} while (accept('+'));
			expect(';');
			statements.addElement(statement);
		}
	}

	/**
	 * Runs the parsed statements.
	 */
	public void run() {
		for (int i = 0; i < statements.size(); i++) {
			Vector statement = (Vector) statements.elementAt(i);
			Object value = null;
			for (int t = 1; t < statement.size(); t++) {
				Object term = statement.elementAt(t);
				if (term instanceof StringBuffer) term = argument(term.toString());
				if (value == null) value = term;
				else if (value instanceof Double && term instanceof Double) {
					value = Double.valueOf(((Double) value).doubleValue() + ((Double) term).doubleValue());
				} else value = text(value) + text(term);
			}
			report.args.put(statement.elementAt(0), text(value));
		}
	}

	/** gives an argument's value, as text */
	private String argument(String name) {
		Object v = report.args.get(name);
		return v == null ? "" : v.toString();
	}

	/** the text of a value */
	private static String text(Object v) {
		return v instanceof Double ? AZ.Form.format(((Double) v).doubleValue()) : String.valueOf(v);
	}

	/** skips blanks and comments; gives the position */
	private int skip() throws Exception {
		while (pos < source.length()) {
			if (Character.isWhitespace(source.charAt(pos))) pos++;
			else if (source.startsWith("//", pos)) {
				while (pos < source.length() && source.charAt(pos) != '\n') pos++;
			} else if (source.startsWith("/*", pos)) {
				int end = source.indexOf("*/", pos + 2);
				if (end < 0) throw error("unclosed comment");
				pos = end + 2;
			} else break;
		}
		return pos;
	}

	/** the next character */
	private char peek() throws Exception {
		if (pos >= source.length()) throw error("unexpected end");
		return source.charAt(pos);
	}

	/** consumes c when it is next */
	private boolean accept(char c) throws Exception {
		if (skip() < source.length() && source.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	/** consumes c or fails */
	private void expect(char c) throws Exception {
		if (!accept(c)) throw error("'" + c + "' expected");
	}

	/** reads a name */
	private String name() throws Exception {
		skip();
		int start = pos;
		while (pos < source.length() && (Character.isLetterOrDigit(source.charAt(pos)) || source.charAt(pos) == '_')) pos++;
		if (start == pos || Character.isDigit(source.charAt(start))) throw error("name expected");
		return source.substring(start, pos);
	}

	/** reads a string literal */
	private String string(char quote) throws Exception {
		int end = source.indexOf(quote, pos + 1);
		if (end < 0) throw error("unclosed string");
		String s = source.substring(pos + 1, end);
		pos = end + 1;
		return s;
	}

	/** reads a number */
	private Double number() throws Exception {
		int start = pos++;
		while (pos < source.length() && (Character.isDigit(source.charAt(pos)) || source.charAt(pos) == '.')) pos++;
		try {
			return Double.valueOf(source.substring(start, pos));
		} catch (NumberFormatException e) {
			throw error("bad number");
		}
	}

	/** a parse error at the current line */
	private Exception error(String what) {
		int line = 1;
		for (int i = 0; i < pos && i < source.length(); i++) if (source.charAt(i) == '\n') line++;
		return new Exception("Script error at line " + line + ": " + what);
	}
}
