// Stand-in for the platform's LL AST class NameExpr: only the members this library calls.
package fr.belmerix.gind.ll.parser.ast.expr;

import fr.belmerix.gind.ll.parser.Range;

/** A variable used in an expression; holds its SimpleName. */
public class NameExpr extends Expression {

	private final SimpleName name;

	public NameExpr(Range range, SimpleName name) {
		super(range);
		this.name = adopt(name);
	}

	public String getNameAsString() {
		return name.getIdentifier();
	}

	@Override
	public String toString() {
		return name.toString();
	}
}
