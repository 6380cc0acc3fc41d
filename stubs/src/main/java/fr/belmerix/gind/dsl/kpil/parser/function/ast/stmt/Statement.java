// Stand-in for the platform's KPIL AST class Statement: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.stmt;

import fr.belmerix.gind.dsl.kpil.parser.function.ast.Node;

/** Base class of the KPIL statements. */
public abstract class Statement extends Node {

	protected Statement(String text) {
		super(text);
	}
}
