// Stand-in for the platform's LL AST class UnaryExpr: only the members this library calls.
package fr.belmerix.gind.ll.parser.ast.expr;

import fr.belmerix.gind.ll.parser.Range;

/** {@code operator expression}. */
public class UnaryExpr extends Expression {

	/** The unary operators of LL. */
	public enum Operator {
		LOGICAL_COMPLEMENT("!"), MINUS("-"), PLUS("+");

		private final String symbol;

		Operator(String symbol) {
			this.symbol = symbol;
		}
	}

	private final Expression expression;
	private final Operator operator;

	public UnaryExpr(Range range, Expression expression, Operator operator) {
		super(range);
		this.expression = adopt(expression);
		this.operator = operator;
	}

	public Expression getExpression() {
		return expression;
	}

	public Operator getOperator() {
		return operator;
	}

	@Override
	int precedence() {
		return UNARY;
	}

	@Override
	public String toString() {
		return operator.symbol + print(expression, UNARY);
	}
}
