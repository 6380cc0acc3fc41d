// Stand-in for the platform's LL AST Node: only the members this library calls.
package fr.belmerix.gind.ll.parser.ast;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import fr.belmerix.gind.ll.parser.Range;

/**
 * A node of a parsed LL text: its range in the text, its parent and its children.
 * toString() is a deterministic print of the node (it does not depend on the original layout).
 */
public abstract class Node {

	private final Range range;
	private Node parent;
	private final List<Node> children = new ArrayList<Node>();

	protected Node(Range range) {
		this.range = range;
	}

	/** Registers a child node (null is ignored) and returns it. */
	protected <N extends Node> N adopt(N child) {
		if (child != null) {
			Node node = child;
			node.parent = this;
			children.add(node);
		}
		return child;
	}

	public Optional<Range> getRange() {
		return Optional.ofNullable(range);
	}

	public Optional<Node> getParentNode() {
		return Optional.ofNullable(parent);
	}

	/** The nodes of this subtree that are instances of {@code type}, in pre-order, this node included. */
	public <T extends Node> List<T> findAll(Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(type, found);
		return found;
	}

	private <T extends Node> void collect(Class<T> type, List<T> found) {
		if (type.isInstance(this)) {
			found.add(type.cast(this));
		}
		for (Node child : children) {
			child.collect(type, found);
		}
	}

	@Override
	public abstract String toString();
}
