// Stand-in for the platform's LL AST class NumberLiteralExpr: only the members this library calls.
package fr.belmerix.gind.ll.parser.ast.expr;

import fr.belmerix.gind.ll.parser.Range;

/** A number as written, e.g. {@code 1000} or {@code 2.5}. */
public class NumberLiteralExpr extends LiteralExpr {

	private final String value;

	public NumberLiteralExpr(Range range, String value) {
		super(range);
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
