// Stand-in for the platform's KPIL AST class UnaryExpr: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.expr;

/** {@code operator expression}. */
public class UnaryExpr extends Expression {

	/** The unary operators of KPIL. */
	public enum Operator {
		PLUS, MINUS, LOGICAL_COMPLEMENT
	}

	private final Expression expression;
	private final Operator operator;

	public UnaryExpr(String text, Expression expression, Operator operator) {
		super(text);
		this.expression = expression;
		this.operator = operator;
	}

	public Expression getExpression() {
		return expression;
	}

	public Operator getOperator() {
		return operator;
	}
}
