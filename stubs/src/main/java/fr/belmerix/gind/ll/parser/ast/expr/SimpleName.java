// Stand-in for the platform's LL AST class SimpleName: only the members this library calls.
package fr.belmerix.gind.ll.parser.ast.expr;

import fr.belmerix.gind.ll.parser.Range;
import fr.belmerix.gind.ll.parser.ast.Node;

/** An identifier; its parent tells its role (NameExpr, VariableDeclarator or FieldAccessExpr). */
public class SimpleName extends Node {

	private final String identifier;

	public SimpleName(Range range, String identifier) {
		super(range);
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	@Override
	public String toString() {
		return identifier;
	}
}
