// Stand-in for the platform's KPIL AST class VariableDeclarator: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.body;

import java.util.Optional;

import fr.belmerix.gind.dsl.kpil.parser.function.ast.Node;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.Expression;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.SimpleName;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.type.Type;

/** One variable of a declaration: {@code name = initializer}. */
public class VariableDeclarator extends Node {

	private final SimpleName name;
	private final Type type;
	private final Expression initializer;

	public VariableDeclarator(String text, SimpleName name, Type type, Expression initializer) {
		super(text);
		this.name = name;
		this.type = type;
		this.initializer = initializer;
	}

	public SimpleName getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	public Optional<Expression> getInitializer() {
		return Optional.ofNullable(initializer);
	}
}
