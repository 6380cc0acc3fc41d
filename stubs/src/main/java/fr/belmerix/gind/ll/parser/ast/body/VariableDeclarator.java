// Stand-in for the platform's LL AST VariableDeclarator: only the members this library calls.
package fr.belmerix.gind.ll.parser.ast.body;

import java.util.Optional;

import fr.belmerix.gind.ll.parser.Range;
import fr.belmerix.gind.ll.parser.ast.Node;
import fr.belmerix.gind.ll.parser.ast.expr.Expression;
import fr.belmerix.gind.ll.parser.ast.expr.SimpleName;

/** One declared variable, {@code name [= initializer]}; its name is a SimpleName child. */
public class VariableDeclarator extends Node {

	private final SimpleName name;
	private final Expression initializer;

	public VariableDeclarator(Range range, SimpleName name, Expression initializer) {
		super(range);
		this.name = adopt(name);
		this.initializer = adopt(initializer);
	}

	public String getNameAsString() {
		return name.getIdentifier();
	}

	public Optional<Expression> getInitializer() {
		return Optional.ofNullable(initializer);
	}

	@Override
	public String toString() {
		return initializer == null ? name.toString() : name + " = " + initializer;
	}
}
