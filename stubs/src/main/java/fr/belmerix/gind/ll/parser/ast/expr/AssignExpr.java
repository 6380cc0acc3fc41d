// Stand-in for the platform's LL AST class AssignExpr: only the members this library calls.
package fr.belmerix.gind.ll.parser.ast.expr;

import fr.belmerix.gind.ll.parser.Range;

/** {@code target = value}. */
public class AssignExpr extends Expression {

	private final Expression target;
	private final Expression value;

	public AssignExpr(Range range, Expression target, Expression value) {
		super(range);
		this.target = adopt(target);
		this.value = adopt(value);
	}

	public Expression getTarget() {
		return target;
	}

	public Expression getValue() {
		return value;
	}

	@Override
	int precedence() {
		return ASSIGN;
	}

	@Override
	public String toString() {
		return print(target, ASSIGN + 1) + " = " + print(value, ASSIGN);
	}
}
