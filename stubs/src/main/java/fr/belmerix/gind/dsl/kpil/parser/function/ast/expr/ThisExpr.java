// Stand-in for the platform's KPIL AST class ThisExpr: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.expr;

/** {@code this}: the current task. */
public class ThisExpr extends Expression {

	public ThisExpr() {
		super("this");
	}
}
