package O;

/**
 * Export failure.
 */
public class A_2 extends Exception {
	/**
	 * Creates the failure with its message.
	 *
	 * @param message the message
	 */
	public A_2(String message) {
		super(message);
	}

	/**
	 * Creates the failure from its cause.
	 *
	 * @param message the message
	 * @param cause the cause
	 */
	public A_2(String message, Throwable cause) {
		super(message, cause);
	}
}
