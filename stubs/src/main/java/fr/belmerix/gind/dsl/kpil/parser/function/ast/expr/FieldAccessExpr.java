// Stand-in for the platform's KPIL AST class FieldAccessExpr: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.expr;

/** {@code scope.name}. */
public class FieldAccessExpr extends Expression {

	private final Expression scope;
	private final String name;

	public FieldAccessExpr(String text, Expression scope, String name) {
		super(text);
		this.scope = scope;
		this.name = name;
	}

	public Expression getScope() {
		return scope;
	}

	public String getNameAsString() {
		return name;
	}
}
