package LI;

/**
 * A report script: its source text.
 */
public class Script {
	/** source text */
	private String source;

	/**
	 * Creates the script.
	 *
	 * @param source the source
	 */
	public Script(String source) {
		this.source = source;
	}

	/**
	 * Gives the source text.
	 *
	 * @return the source
	 */
	public String getSource() {
		return source;
	}
}
