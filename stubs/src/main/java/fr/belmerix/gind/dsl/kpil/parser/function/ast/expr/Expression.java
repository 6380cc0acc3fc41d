// Stand-in for the platform's KPIL AST class Expression: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.expr;

import fr.belmerix.gind.dsl.kpil.parser.function.ast.Node;

/** Base class of the KPIL expressions. */
public abstract class Expression extends Node {

	protected Expression(String text) {
		super(text);
	}
}
