// Stand-in for the platform's KPIL AST class Type: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.type;

import fr.belmerix.gind.dsl.kpil.parser.function.ast.Node;

/** The declared type of a variable, e.g. {@code float}; KPIL never checks it. */
public class Type extends Node {

	public Type(String text) {
		super(text);
	}
}
