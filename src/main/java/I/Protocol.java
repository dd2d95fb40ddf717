package I;

/**
 * Protocol constants shared by the service and its clients.
 */
public class Protocol {
	/** Request terminator: ESC $ GS. */
	public static final String REQUEST_END = "\u001b$\u001d";
}
