// Stand-in for the platform's LL AST class BooleanLiteralExpr: only the members this library calls.
package fr.belmerix.gind.ll.parser.ast.expr;

import fr.belmerix.gind.ll.parser.Range;

/** {@code true} or {@code false}. */
public class BooleanLiteralExpr extends LiteralExpr {

	private final boolean value;

	public BooleanLiteralExpr(Range range, boolean value) {
		super(range);
		this.value = value;
	}

	public boolean getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
