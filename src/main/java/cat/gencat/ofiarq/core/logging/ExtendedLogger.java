/*
 * Wraps a commons-logging Log and, only when the requested level is enabled, replaces each
 * numbered {n} marker in the message with the matching argument before passing the text on. The
 * level check comes first, so a disabled level costs no formatting work.
 */
package cat.gencat.ofiarq.core.logging;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logger que escriu per commons-logging i omple els marcadors {0}, {1}...
 * del missatge amb els valors donats, deixant els apòstrofs tal com són.
 */
public class ExtendedLogger {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)\\}");

	private final Log log;

	private ExtendedLogger(Log log) {
		this.log = log;
	}

	public static ExtendedLogger getLogger(Class<?> clazz) {
		return new ExtendedLogger(LogFactory.getLog(clazz));
	}

	public void debug(String message, Object... values) {
		// The level is checked before formatting so that no string building happens when debug
		// output is off.
		if (log.isDebugEnabled()) {
			log.debug(format(message, values));
		}
	}

	public void info(String message, Object... values) {
		if (log.isInfoEnabled()) {
			log.info(format(message, values));
		}
	}

	public void error(String message, Object... values) {
		if (log.isErrorEnabled()) {
			log.error(format(message, values));
		}
	}

	/**
	 * Scans for {digits} markers left to right and appends each marker's replacement, then appends
	 * the text after the last marker.
	 */
	private static String format(String message, Object[] values) {
		Matcher matcher = PLACEHOLDER.matcher(message);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			int index = Integer.parseInt(matcher.group(1));
			// An index past the argument count keeps the marker as written: "{0} of {1}" with
			// values ["5"] gives "5 of {1}". A null argument becomes "null".
			String value = index < values.length ? String.valueOf(values[index]) : matcher.group();
			// quoteReplacement is needed because appendReplacement would otherwise read a $ or \
			// in the value as a group reference or an escape.
			matcher.appendReplacement(result, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
