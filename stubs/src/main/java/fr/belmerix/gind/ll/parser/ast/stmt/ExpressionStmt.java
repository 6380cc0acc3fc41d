// Stand-in for the platform's LL AST class ExpressionStmt: only the members this library calls.
package fr.belmerix.gind.ll.parser.ast.stmt;

import fr.belmerix.gind.ll.parser.Range;
import fr.belmerix.gind.ll.parser.ast.expr.Expression;

/** {@code expression;}; its range starts at the expression's first character and ends at the ';'. */
public class ExpressionStmt extends Statement {

	private final Expression expression;

	public ExpressionStmt(Range range, Expression expression) {
		super(range);
		this.expression = adopt(expression);
	}

	public Expression getExpression() {
		return expression;
	}

	@Override
	public String toString() {
		return expression + ";";
	}
}
