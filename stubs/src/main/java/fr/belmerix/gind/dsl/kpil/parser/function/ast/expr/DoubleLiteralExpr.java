// Stand-in for the platform's KPIL AST class DoubleLiteralExpr: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.expr;

/** A decimal literal; getValue() is its text, e.g. "4.5f" or "1e3". */
public class DoubleLiteralExpr extends Expression {

	private final String value;

	public DoubleLiteralExpr(String text, String value) {
		super(text);
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
