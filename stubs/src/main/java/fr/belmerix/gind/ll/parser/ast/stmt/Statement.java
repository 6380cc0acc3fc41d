// Stand-in for the platform's LL AST class Statement: only the members this library calls.
package fr.belmerix.gind.ll.parser.ast.stmt;

import fr.belmerix.gind.ll.parser.Range;
import fr.belmerix.gind.ll.parser.ast.Node;

/** Base class of the LL statements. */
public abstract class Statement extends Node {

	protected Statement(Range range) {
		super(range);
	}
}
