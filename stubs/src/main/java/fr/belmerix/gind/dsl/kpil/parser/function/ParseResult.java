// Stand-in for the platform's KPIL ParseResult: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** The outcome of a parse: the tree when the text parsed, nothing otherwise (toString() lists the problems). */
public class ParseResult<T> {

	private final T result;
	private final List<String> problems;

	ParseResult(T result, List<String> problems) {
		this.result = result;
		this.problems = new ArrayList<String>(problems);
	}

	public Optional<T> getResult() {
		return Optional.ofNullable(result);
	}

	@Override
	public String toString() {
		return result != null ? "parsing successful" : "parsing failed: " + String.join("; ", problems);
	}
}
