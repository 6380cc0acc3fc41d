// Stand-in for the platform's KPIL AST class BlockStmt: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.stmt;

import fr.belmerix.gind.dsl.kpil.parser.function.ast.NodeList;

/** {@code { statements }}. */
public class BlockStmt extends Statement {

	private final NodeList<Statement> statements;

	public BlockStmt(String text, NodeList<Statement> statements) {
		super(text);
		this.statements = statements;
	}

	public NodeList<Statement> getStatements() {
		return statements;
	}
}
