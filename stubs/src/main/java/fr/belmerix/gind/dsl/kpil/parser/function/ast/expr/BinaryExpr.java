// Stand-in for the platform's KPIL AST class BinaryExpr: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.expr;

/** {@code left operator right}. */
public class BinaryExpr extends Expression {

	/** The binary operators of KPIL. */
	public enum Operator {
		OR("||"), AND("&&"), EQUALS("=="), NOT_EQUALS("!="), LESS("<"), GREATER(">"), LESS_EQUALS("<="), GREATER_EQUALS(">="),
		PLUS("+"), MINUS("-"), MULTIPLY("*"), DIVIDE("/");

		private final String symbol;

		Operator(String symbol) {
			this.symbol = symbol;
		}

		public String asString() {
			return symbol;
		}
	}

	private final Expression left;
	private final Expression right;
	private final Operator operator;

	public BinaryExpr(String text, Expression left, Expression right, Operator operator) {
		super(text);
		this.left = left;
		this.right = right;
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
}
