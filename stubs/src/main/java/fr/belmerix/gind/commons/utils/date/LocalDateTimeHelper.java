// Stand-in for the platform's LocalDateTimeHelper (common utilities): only the members this library calls.
package fr.belmerix.gind.commons.utils.date;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class LocalDateTimeHelper {

	/** ISO-8601 text (e.g. "2024-05-01T10:15:30") that LocalDateTime.parse reads back; null gives null. */
	public static String isoString(LocalDateTime dateTime) {
		return dateTime == null ? null : DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(dateTime);
	}
}
