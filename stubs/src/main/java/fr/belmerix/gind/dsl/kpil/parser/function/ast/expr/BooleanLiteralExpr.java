// Stand-in for the platform's KPIL AST class BooleanLiteralExpr: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.expr;

/** {@code true} or {@code false}. */
public class BooleanLiteralExpr extends Expression {

	private final boolean value;

	public BooleanLiteralExpr(String text, boolean value) {
		super(text);
		this.value = value;
	}

	public boolean getValue() {
		return value;
	}
}
