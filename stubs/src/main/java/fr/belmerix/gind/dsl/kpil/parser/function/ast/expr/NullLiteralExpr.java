// Stand-in for the platform's KPIL AST class NullLiteralExpr: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.expr;

/** {@code null}. */
public class NullLiteralExpr extends Expression {

	public NullLiteralExpr() {
		super("null");
	}
}
