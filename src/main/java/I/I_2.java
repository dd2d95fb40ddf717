package I;

/**
 * Protocol constants shared by the service and its clients.
 */
public class I_2 {
	/** Request terminator: ESC $ GS. */
	public static final String I = "\u001b$\u001d";
}
