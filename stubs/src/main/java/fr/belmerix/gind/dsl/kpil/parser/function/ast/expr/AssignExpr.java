// Stand-in for the platform's KPIL AST class AssignExpr: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.expr;

/** {@code target = value}. */
public class AssignExpr extends Expression {

	private final Expression target;
	private final Expression value;

	public AssignExpr(String text, Expression target, Expression value) {
		super(text);
		this.target = target;
		this.value = value;
	}

	public Expression getTarget() {
		return target;
	}

	public Expression getValue() {
		return value;
	}
}
