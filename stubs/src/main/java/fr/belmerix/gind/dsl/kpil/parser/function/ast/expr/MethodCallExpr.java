// Stand-in for the platform's KPIL AST class MethodCallExpr: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.expr;

import java.util.Optional;

import fr.belmerix.gind.dsl.kpil.parser.function.ast.NodeList;

/** {@code [scope.]name(arguments)}. */
public class MethodCallExpr extends Expression {

	private final Expression scope;
	private final String name;
	private final NodeList<Expression> arguments;

	public MethodCallExpr(String text, Expression scope, String name, NodeList<Expression> arguments) {
		super(text);
		this.scope = scope;
		this.name = name;
		this.arguments = arguments;
	}

	public String getNameAsString() {
		return name;
	}

	public Optional<Expression> getScope() {
		return Optional.ofNullable(scope);
	}

	public Expression getArgument(int i) {
		return arguments.get(i);
	}

	public NodeList<Expression> getArguments() {
		return arguments;
	}
}
