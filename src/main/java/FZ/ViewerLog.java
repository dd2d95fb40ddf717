package FZ;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The viewer's log: the service log once the service has opened it, else standard output.
 */
public class ViewerLog {
	/** the service log, once opened */
	public static com.quadebex.service.ServiceLogger logger;

	/**
	 * Gives the line prefix "[time][module][logId]".
	 *
	 * @param logId the log id
	 * @param module the module
	 * @return the prefix
	 */
	public static String format(String logId, String module) {
		if (logger != null) return logger.format(logId, module);
		String s = "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "][" + module + "]";
		return logId == null || logId.equals("") ? s : s + "[" + logId + "]";
	}

	/**
	 * Writes the buffer.
	 *
	 * @param sb the lines
	 */
	public static void log(StringBuffer sb) {
		if (logger != null) logger.info(sb);
		else System.out.println(sb);
	}
}
