// Stand-in for the platform's LL AST class FieldAccessExpr: only the members this library calls.
package fr.belmerix.gind.ll.parser.ast.expr;

import fr.belmerix.gind.ll.parser.Range;

/** {@code scope.name}, e.g. {@code source.priority}: a property of the flow's source or target node. */
public class FieldAccessExpr extends Expression {

	private final Expression scope;
	private final SimpleName name;

	public FieldAccessExpr(Range range, Expression scope, SimpleName name) {
		super(range);
		this.scope = adopt(scope);
		this.name = adopt(name);
	}

	public Expression getScope() {
		return scope;
	}

	public String getNameAsString() {
		return name.getIdentifier();
	}

	@Override
	int precedence() {
		return POSTFIX;
	}

	@Override
	public String toString() {
		return print(scope, POSTFIX) + "." + name;
	}
}
