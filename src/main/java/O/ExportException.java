package O;

/**
 * Export failure.
 */
public class ExportException extends Exception {
	/**
	 * Creates the failure with its message.
	 *
	 * @param message the message
	 */
	public ExportException(String message) {
		super(message);
	}

	/**
	 * Creates the failure from its cause.
	 *
	 * @param message the message
	 * @param cause the cause
	 */
	public ExportException(String message, Throwable cause) {
		super(message, cause);
	}
}
