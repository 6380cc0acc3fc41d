// Stand-in for the platform's KPIL AST class IfStmt: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.stmt;

import java.util.Optional;

import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.Expression;

/** {@code if (condition) then [else otherwise]}. */
public class IfStmt extends Statement {

	private final Expression condition;
	private final Statement thenStmt;
	private final Statement elseStmt;

	public IfStmt(String text, Expression condition, Statement thenStmt, Statement elseStmt) {
		super(text);
		this.condition = condition;
		this.thenStmt = thenStmt;
		this.elseStmt = elseStmt;
	}

	public Expression getCondition() {
		return condition;
	}

	public Statement getThenStmt() {
		return thenStmt;
	}

	public Optional<Statement> getElseStmt() {
		return Optional.ofNullable(elseStmt);
	}
}
