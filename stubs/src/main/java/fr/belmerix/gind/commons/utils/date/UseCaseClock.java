// Stand-in for the platform's UseCaseClock (common utilities): only the members this library calls.
package fr.belmerix.gind.commons.utils.date;

import java.time.LocalDateTime;

public class UseCaseClock {

	/**
	 * The current date-time of the use case of the given collaboration and knowledge space. This
	 * stand-in has no simulated clocks, so every use case runs on the system clock.
	 */
	public static LocalDateTime localDateTime(String collaborationName, String knowledgeSpaceName) {
		return LocalDateTime.now();
	}
}
