// Stand-in for the platform's KPIL AST class StringLiteralExpr: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.expr;

/** A string literal; getValue() is the unescaped string. */
public class StringLiteralExpr extends Expression {

	private final String value;

	public StringLiteralExpr(String text, String value) {
		super(text);
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
