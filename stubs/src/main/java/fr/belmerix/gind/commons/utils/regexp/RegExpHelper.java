// Stand-in for the platform's RegExpHelper (common utilities): only the members this library calls.
package fr.belmerix.gind.commons.utils.regexp;

public class RegExpHelper {

	/**
	 * Label-safe form of a name: every character outside [A-Za-z0-9_] becomes '_'.
	 * For example "My collab-1" gives "My_collab_1". Null stays null.
	 */
	public static String toRegexFriendlyName(String name) {
		if (name == null) {
			return null;
		}
		return name.replaceAll("[^A-Za-z0-9_]", "_");
	}
}
