// Stand-in for the platform's LLManager (LL condition helpers): only the member this library calls.
package fr.belmerix.gind.ll;

public class LLManager {

	/**
	 * The condition as a statement list that LLParser reads: the text itself, with a ';' added
	 * right after its last token when that token is not already a ';' (e.g.
	 * {@code @transport[Choose transport] == "Truck"} gets a final ';'). Nothing is added in front,
	 * so positions in the result are those of the input. Idempotent; null or blank gives "".
	 */
	public static String toConditionBlock(String condition) {
		if (condition == null || condition.isBlank()) {
			return "";
		}
		int lastEnd = -1; // index after the last character of the last token
		char lastChar = 0;
		int i = 0;
		int n = condition.length();
		while (i < n) {
			char c = condition.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '/' && i + 1 < n && condition.charAt(i + 1) == '/') {
				while (i < n && condition.charAt(i) != '\n') {
					i++;
				}
			} else if (c == '/' && i + 1 < n && condition.charAt(i + 1) == '*') {
				int close = condition.indexOf("*/", i + 2);
				i = close < 0 ? n : close + 2;
			} else if (c == '"') {
				i++;
				while (i < n && condition.charAt(i) != '"' && condition.charAt(i) != '\n') {
					i += condition.charAt(i) == '\\' ? 2 : 1;
				}
				i = Math.min(i + 1, n);
				lastEnd = i;
				lastChar = c;
			} else if (c == '@') {
				int close = condition.indexOf(']', i);
				int newline = condition.indexOf('\n', i);
				i = close < 0 || (newline >= 0 && newline < close) ? i + 1 : close + 1;
				lastEnd = i;
				lastChar = c;
			} else {
				i++;
				lastEnd = i;
				lastChar = c;
			}
		}
		if (lastEnd < 0 || lastChar == ';') {
			return condition;
		}
		return condition.substring(0, lastEnd) + ";" + condition.substring(lastEnd);
	}
}
