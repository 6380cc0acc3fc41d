// Stand-in for the platform's KPIL AST class SimpleName: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.expr;

import fr.belmerix.gind.dsl.kpil.parser.function.ast.Node;

/** An identifier. */
public class SimpleName extends Node {

	public SimpleName(String identifier) {
		super(identifier);
	}

	public String getIdentifier() {
		return toString();
	}
}
