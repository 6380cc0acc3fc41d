// Stand-in for the platform's KPIL AST class TargetExpr: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.expr;

/** {@code target}: KPIL keyword, which yields no node here. */
public class TargetExpr extends Expression {

	public TargetExpr() {
		super("target");
	}
}
