// Stand-in for the platform's LL AST NodeList: only the members this library calls.
package fr.belmerix.gind.ll.parser.ast;

import java.util.ArrayList;
import java.util.List;

/** An ordered, unmodifiable list of nodes. */
public class NodeList<N extends Node> {

	private final List<N> nodes;

	public NodeList(List<N> nodes) {
		this.nodes = new ArrayList<N>(nodes);
	}

	public boolean isEmpty() {
		return nodes.isEmpty();
	}

	public int size() {
		return nodes.size();
	}

	public N get(int index) {
		return nodes.get(index);
	}
}
