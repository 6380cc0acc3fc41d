// Stand-in for the platform's KPIL AST class EmptyStmt: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.stmt;

/** A lone {@code ;}. */
public class EmptyStmt extends Statement {

	public EmptyStmt(String text) {
		super(text);
	}
}
