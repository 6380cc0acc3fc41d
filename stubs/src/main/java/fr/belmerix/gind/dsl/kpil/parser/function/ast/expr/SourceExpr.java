// Stand-in for the platform's KPIL AST class SourceExpr: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.expr;

/** {@code source}: the current task (KPIL keyword). */
public class SourceExpr extends Expression {

	public SourceExpr() {
		super("source");
	}
}
