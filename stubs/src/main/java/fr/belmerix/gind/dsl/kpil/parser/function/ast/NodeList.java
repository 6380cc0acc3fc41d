// Stand-in for the platform's KPIL AST class NodeList: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast;

import java.util.ArrayList;
import java.util.List;

/** An ordered, unmodifiable list of child nodes. */
public class NodeList<N extends Node> {

	private final List<N> nodes;

	public NodeList(List<N> nodes) {
		this.nodes = new ArrayList<N>(nodes);
	}

	public int size() {
		return nodes.size();
	}

	public N get(int index) {
		return nodes.get(index);
	}
}
