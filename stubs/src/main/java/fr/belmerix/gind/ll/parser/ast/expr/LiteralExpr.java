// Stand-in for the platform's LL AST class LiteralExpr: only the members this library calls.
package fr.belmerix.gind.ll.parser.ast.expr;

import fr.belmerix.gind.ll.parser.Range;

/** Base class of the string, number, boolean and null literals. */
public abstract class LiteralExpr extends Expression {

	protected LiteralExpr(Range range) {
		super(range);
	}
}
