// Stand-in for the platform's KPIL AST class ExpressionStmt: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.stmt;

import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.Expression;

/** {@code expression;} (also a local variable declaration). */
public class ExpressionStmt extends Statement {

	private final Expression expression;

	public ExpressionStmt(String text, Expression expression) {
		super(text);
		this.expression = expression;
	}

	public Expression getExpression() {
		return expression;
	}
}
