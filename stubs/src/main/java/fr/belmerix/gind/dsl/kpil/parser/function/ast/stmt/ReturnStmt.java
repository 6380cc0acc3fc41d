// Stand-in for the platform's KPIL AST class ReturnStmt: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.stmt;

import java.util.Optional;

import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.Expression;

/** {@code return [expression];}. */
public class ReturnStmt extends Statement {

	private final Expression expression;
	private final String tokenRange;

	/** @param tokenRange the statement's source text, as written */
	public ReturnStmt(String text, Expression expression, String tokenRange) {
		super(text);
		this.expression = expression;
		this.tokenRange = tokenRange;
	}

	public Optional<Expression> getExpression() {
		return Optional.ofNullable(expression);
	}

	/** The statement's source text as written (always present). */
	public Optional<String> getTokenRange() {
		return Optional.of(tokenRange != null ? tokenRange : toString());
	}
}
