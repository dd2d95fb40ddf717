package LI;

/**
 * A report script: its source text.
 */
public class O_2 {
	/** source text */
	private String source;

	/**
	 * Creates the script.
	 *
	 * @param source the source
	 */
	public O_2(String source) {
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
