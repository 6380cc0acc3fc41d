// Stand-in for the platform's LL AST class NullLiteralExpr: only the members this library calls.
package fr.belmerix.gind.ll.parser.ast.expr;

import fr.belmerix.gind.ll.parser.Range;

/** {@code null}. */
public class NullLiteralExpr extends LiteralExpr {

	public NullLiteralExpr(Range range) {
		super(range);
	}

	@Override
	public String toString() {
		return "null";
	}
}
