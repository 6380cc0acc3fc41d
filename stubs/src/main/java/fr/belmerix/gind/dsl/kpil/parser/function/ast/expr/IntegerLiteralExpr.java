// Stand-in for the platform's KPIL AST class IntegerLiteralExpr: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.expr;

/** An integer literal; getValue() is its digits, e.g. "8". */
public class IntegerLiteralExpr extends Expression {

	private final String value;

	public IntegerLiteralExpr(String text, String value) {
		super(text);
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
