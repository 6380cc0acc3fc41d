// Stand-in for the platform's LL AST class BlockStmt: only the members this library calls.
package fr.belmerix.gind.ll.parser.ast.stmt;

import java.util.ArrayList;
import java.util.List;

import fr.belmerix.gind.ll.parser.Range;
import fr.belmerix.gind.ll.parser.ast.NodeList;

/** The statement list of a condition (no braces); prints one statement per line. */
public class BlockStmt extends Statement {

	private final NodeList<Statement> statements;

	public BlockStmt(Range range, List<Statement> statements) {
		super(range);
		List<Statement> adopted = new ArrayList<Statement>();
		for (Statement s : statements) {
			adopted.add(adopt(s));
		}
		this.statements = new NodeList<Statement>(adopted);
	}

	public NodeList<Statement> getStatements() {
		return statements;
	}

	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < statements.size(); i++) {
			if (i > 0) {
				res.append("\n");
			}
			res.append(statements.get(i));
		}
		return res.toString();
	}
}
