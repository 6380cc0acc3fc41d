// Stand-in for the platform's KPIL AST class VariableDeclarationExpr: only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.expr;

import fr.belmerix.gind.dsl.kpil.parser.function.ast.NodeList;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.body.VariableDeclarator;

/** {@code Type a = …, b = …}. */
public class VariableDeclarationExpr extends Expression {

	private final NodeList<VariableDeclarator> variables;

	public VariableDeclarationExpr(String text, NodeList<VariableDeclarator> variables) {
		super(text);
		this.variables = variables;
	}

	public NodeList<VariableDeclarator> getVariables() {
		return variables;
	}
}
