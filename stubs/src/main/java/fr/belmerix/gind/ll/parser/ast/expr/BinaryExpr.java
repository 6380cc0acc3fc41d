// Stand-in for the platform's LL AST class BinaryExpr: only the members this library calls.
package fr.belmerix.gind.ll.parser.ast.expr;

import fr.belmerix.gind.ll.parser.Range;

/** {@code left operator right}, left-associative. */
public class BinaryExpr extends Expression {

	/** The binary operators of LL, with their symbol and precedence. */
	public enum Operator {
		OR("||", Expression.OR), AND("&&", Expression.AND), EQUALS("==", EQUALITY), NOT_EQUALS("!=", EQUALITY),
		LESS("<", RELATIONAL), LESS_EQUALS("<=", RELATIONAL), GREATER(">", RELATIONAL), GREATER_EQUALS(">=", RELATIONAL);

		private final String symbol;
		private final int precedence;

		Operator(String symbol, int precedence) {
			this.symbol = symbol;
			this.precedence = precedence;
		}
	}

	private final Expression left;
	private final Expression right;
	private final Operator operator;

	public BinaryExpr(Range range, Expression left, Expression right, Operator operator) {
		super(range);
		this.left = adopt(left);
		this.right = adopt(right);
		this.operator = operator;
	}

	public Expression getLeft() {
		return left;
	}

	public Expression getRight() {
		return right;
	}

	public Operator getOperator() {
		return operator;
	}

	@Override
	int precedence() {
		return operator.precedence;
	}

	@Override
	public String toString() {
		return print(left, operator.precedence) + " " + operator.symbol + " " + print(right, operator.precedence + 1);
	}
}
