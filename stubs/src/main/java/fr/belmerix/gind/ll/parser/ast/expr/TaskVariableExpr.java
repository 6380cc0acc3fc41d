// Stand-in for the platform's LL AST class TaskVariableExpr: only the members this library calls.
package fr.belmerix.gind.ll.parser.ast.expr;

import fr.belmerix.gind.ll.parser.Range;

/** {@code @variable[Function]}: a variable of the tasks of a function (both names trimmed). */
public class TaskVariableExpr extends Expression {

	private final String variableName;
	private final String functionName;

	public TaskVariableExpr(Range range, String variableName, String functionName) {
		super(range);
		this.variableName = variableName.trim();
		this.functionName = functionName.trim();
	}

	public String getVariableName() {
		return variableName;
	}

	public String getFunctionName() {
		return functionName;
	}

	@Override
	public String toString() {
		return "@" + variableName + "[" + functionName + "]";
	}
}
