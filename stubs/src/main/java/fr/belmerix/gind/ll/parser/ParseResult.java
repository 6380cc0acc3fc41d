// Stand-in for the platform's LL ParseResult: only the members this library calls.
package fr.belmerix.gind.ll.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** The outcome of a parse: the tree, or the problems (e.g. "line 1, column 4: expected ';'") when the text does not parse. */
public class ParseResult<T> {

	private final T result;
	private final List<String> problems;

	ParseResult(T result, List<String> problems) {
		this.result = result;
		this.problems = new ArrayList<String>(problems);
	}

	/** Empty when the text parsed. */
	public List<String> getProblems() {
		return problems;
	}

	public Optional<T> getResult() {
		return Optional.ofNullable(result);
	}

	@Override
	public String toString() {
		return problems.isEmpty() ? "parsing successful" : "parsing failed: " + problems;
	}
}
