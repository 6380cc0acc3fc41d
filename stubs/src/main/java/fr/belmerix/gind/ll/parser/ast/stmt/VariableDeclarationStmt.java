// Stand-in for the platform's LL AST class VariableDeclarationStmt: only the members this library calls.
package fr.belmerix.gind.ll.parser.ast.stmt;

import java.util.ArrayList;
import java.util.List;

import fr.belmerix.gind.ll.parser.Range;
import fr.belmerix.gind.ll.parser.ast.NodeList;
import fr.belmerix.gind.ll.parser.ast.body.VariableDeclarator;

/** {@code type a [= e], b [= f];}, e.g. {@code boolean heavy = @weight[Weigh load] > 1000;}. */
public class VariableDeclarationStmt extends Statement {

	private final String type;
	private final NodeList<VariableDeclarator> variables;

	public VariableDeclarationStmt(Range range, String type, List<VariableDeclarator> variables) {
		super(range);
		this.type = type;
		List<VariableDeclarator> adopted = new ArrayList<VariableDeclarator>();
		for (VariableDeclarator v : variables) {
			adopted.add(adopt(v));
		}
		this.variables = new NodeList<VariableDeclarator>(adopted);
	}

	public NodeList<VariableDeclarator> getVariables() {
		return variables;
	}

	@Override
	public String toString() {
		StringBuilder res = new StringBuilder(type).append(" ");
		for (int i = 0; i < variables.size(); i++) {
			if (i > 0) {
				res.append(", ");
			}
			res.append(variables.get(i));
		}
		return res.append(";").toString();
	}
}
