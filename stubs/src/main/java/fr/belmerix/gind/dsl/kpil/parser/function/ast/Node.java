// Stand-in for the platform's KPIL AST class Node: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast;

/** A node of a parsed KPIL text. toString() gives the node's source text, pretty-printed. */
public abstract class Node {

	private final String text;

	protected Node(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
