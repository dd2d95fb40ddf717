package LI;

/**
 * A report script: its type and source text.
 */
public class O_2 {
	/** script type, "sqlPre" or "sqlPost" */
	private String type;
	/** source text */
	private String source;

	/**
	 * Creates the script.
	 *
	 * @param type the type
	 * @param source the source
	 */
	public O_2(String type, String source) {
		this.type = type;
		this.source = source;
	}

	/**
	 * Gives the source text.
	 *
	 * @return the source
	 */
	public String I() {
		return source;
	}
}
