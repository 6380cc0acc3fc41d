// Stand-in for the platform's KPIL AST class NameExpr: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.expr;

/** A variable name. */
public class NameExpr extends Expression {

	public NameExpr(String name) {
		super(name);
	}

	public String getNameAsString() {
		return toString();
	}
}
