// Stand-in for the platform's LLInterpretor (evaluator of LL branch conditions): only the members this library calls.
package fr.belmerix.gind.ll.interpretor;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.ll.LLManager;
import fr.belmerix.gind.ll.parser.LLParser;
import fr.belmerix.gind.ll.parser.ParseResult;
import fr.belmerix.gind.ll.parser.ast.NodeList;
import fr.belmerix.gind.ll.parser.ast.body.VariableDeclarator;
import fr.belmerix.gind.ll.parser.ast.expr.AssignExpr;
import fr.belmerix.gind.ll.parser.ast.expr.BinaryExpr;
import fr.belmerix.gind.ll.parser.ast.expr.BooleanLiteralExpr;
import fr.belmerix.gind.ll.parser.ast.expr.Expression;
import fr.belmerix.gind.ll.parser.ast.expr.FieldAccessExpr;
import fr.belmerix.gind.ll.parser.ast.expr.NameExpr;
import fr.belmerix.gind.ll.parser.ast.expr.NullLiteralExpr;
import fr.belmerix.gind.ll.parser.ast.expr.NumberLiteralExpr;
import fr.belmerix.gind.ll.parser.ast.expr.StringLiteralExpr;
import fr.belmerix.gind.ll.parser.ast.expr.TaskVariableExpr;
import fr.belmerix.gind.ll.parser.ast.expr.UnaryExpr;
import fr.belmerix.gind.ll.parser.ast.stmt.BlockStmt;
import fr.belmerix.gind.ll.parser.ast.stmt.ExpressionStmt;
import fr.belmerix.gind.ll.parser.ast.stmt.Statement;
import fr.belmerix.gind.ll.parser.ast.stmt.VariableDeclarationStmt;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

/**
 * Evaluates an LL condition ({@link LLManager#toConditionBlock} form): the statements run in
 * order with a fresh variable table, and the value of the last expression statement, taken as a
 * boolean, is the result.
 *
 * Values are strings (task variables, properties, string literals), numbers, booleans or null:
 * <ul>
 * <li>{@code @v[F]}: the first non-null value of output variable v over the tasks of function F,
 * given by the context's resolver; null without resolver or value;</li>
 * <li>{@code == !=}: against a number, the other side is read as a number (unreadable: not equal);
 * against a boolean, both sides are taken as booleans; otherwise the strings are compared; null
 * equals only null;</li>
 * <li>{@code < <= > >=}: both sides read as numbers, false when either is not a number;</li>
 * <li>{@code && || !} and the result: a string is true when it is "true" (any case), a number when
 * it is not 0, null is false;</li>
 * <li>{@code source.p} / {@code target.p}: property p of the flow's source / target node (null
 * when the node or the property is missing).</li>
 * </ul>
 */
public class LLInterpretor {

	/** The core client is not read: conditions read only task variables and the flow's nodes. */
	public LLInterpretor(CoreGov core) {
	}

	/**
	 * The value of the condition for the flow going from {@code source} to {@code target} (either
	 * may be null); never null. Throws when the condition does not parse, holds no expression
	 * statement, or uses an undeclared variable.
	 */
	public boolean evaluateConditionExpression(String condition, GJaxbNode source, GJaxbNode target, LLInterpretorContext context)
			throws Exception {
		String code = LLManager.toConditionBlock(condition);
		ParseResult<BlockStmt> parsed = new LLParser().parse(code);
		if (!parsed.getProblems().isEmpty() || parsed.getResult().isEmpty()) {
			throw new Exception("Syntax error in the condition " + code + ": " + parsed.getProblems());
		}
		Run run = new Run(source, target, context);
		boolean evaluated = false;
		Object last = null;
		NodeList<Statement> statements = parsed.getResult().get().getStatements();
		for (int s = 0; s < statements.size(); s++) {
			Statement statement = statements.get(s);
			if (statement instanceof VariableDeclarationStmt declaration) {
				for (int i = 0; i < declaration.getVariables().size(); i++) {
					VariableDeclarator v = declaration.getVariables().get(i);
					run.variables.put(v.getNameAsString(), v.getInitializer().isPresent() ? run.eval(v.getInitializer().get()) : null);
				}
			} else if (statement instanceof ExpressionStmt expression) {
				last = run.eval(expression.getExpression());
				evaluated = true;
			}
		}
		if (!evaluated) {
			throw new Exception("The condition holds no expression giving its value: " + code);
		}
		return truth(last);
	}

	/** The state of one evaluation. */
	private static class Run {
		final Map<String, Object> variables = new HashMap<String, Object>();
		final GJaxbNode source;
		final GJaxbNode target;
		final LLInterpretorContext context;

		Run(GJaxbNode source, GJaxbNode target, LLInterpretorContext context) {
			this.source = source;
			this.target = target;
			this.context = context;
		}

		Object eval(Expression e) throws Exception {
			if (e instanceof TaskVariableExpr v) {
				return taskVariable(v);
			} else if (e instanceof StringLiteralExpr s) {
				return s.getValue();
			} else if (e instanceof NumberLiteralExpr n) {
				return new BigDecimal(n.getValue());
			} else if (e instanceof BooleanLiteralExpr b) {
				return b.getValue();
			} else if (e instanceof NullLiteralExpr) {
				return null;
			} else if (e instanceof NameExpr name) {
				String n = name.getNameAsString();
				if (variables.containsKey(n)) {
					return variables.get(n);
				}
				if (n.equals("source")) {
					return new Endpoint(source);
				}
				if (n.equals("target")) {
					return new Endpoint(target);
				}
				throw new Exception("Unknown variable '" + n + "'");
			} else if (e instanceof FieldAccessExpr f) {
				Object scope = eval(f.getScope());
				if (scope instanceof Endpoint endpoint) {
					return endpoint.property(f.getNameAsString());
				}
				throw new Exception("'" + f.getScope() + "' has no property " + f.getNameAsString());
			} else if (e instanceof UnaryExpr u) {
				Object v = eval(u.getExpression());
				switch (u.getOperator()) {
				case LOGICAL_COMPLEMENT:
					return !truth(v);
				case MINUS: {
					BigDecimal n = number(v);
					return n == null ? null : n.negate();
				}
				default:
					return number(v);
				}
			} else if (e instanceof BinaryExpr b) {
				return binary(b);
			} else if (e instanceof AssignExpr a) {
				String n = ((NameExpr) a.getTarget()).getNameAsString();
				if (!variables.containsKey(n)) {
					throw new Exception("Unknown variable '" + n + "'");
				}
				Object v = eval(a.getValue());
				variables.put(n, v);
				return v;
			}
			throw new Exception("Not supported in a condition: " + e);
		}

		private Object binary(BinaryExpr b) throws Exception {
			switch (b.getOperator()) {
			case AND:
				return truth(eval(b.getLeft())) && truth(eval(b.getRight()));
			case OR:
				return truth(eval(b.getLeft())) || truth(eval(b.getRight()));
			case EQUALS:
				return same(eval(b.getLeft()), eval(b.getRight()));
			case NOT_EQUALS:
				return !same(eval(b.getLeft()), eval(b.getRight()));
			default:
				BigDecimal l = number(eval(b.getLeft()));
				BigDecimal r = number(eval(b.getRight()));
				if (l == null || r == null) {
					return false;
				}
				int c = l.compareTo(r);
				switch (b.getOperator()) {
				case LESS:
					return c < 0;
				case LESS_EQUALS:
					return c <= 0;
				case GREATER:
					return c > 0;
				default:
					return c >= 0;
				}
			}
		}

		private String taskVariable(TaskVariableExpr v) {
			LLInterpretorContext.TaskVariableResolver resolver = context != null ? context.getTaskVariableResolver() : null;
			if (resolver == null) {
				return null;
			}
			List<GJaxbNode> tasks = resolver.findTasksOfFunction(v.getFunctionName());
			if (tasks == null) {
				return null;
			}
			for (GJaxbNode task : tasks) {
				String value = resolver.resolve(task, LLInterpretorContext.TaskVariableDirection.OUTPUT, v.getVariableName());
				if (value != null) {
					return value;
				}
			}
			return null;
		}
	}

	/** The source or target node of the evaluated flow (possibly absent). */
	private record Endpoint(GJaxbNode node) {
		String property(String name) {
			if (node == null) {
				return null;
			}
			for (GJaxbProperty p : node.getProperty()) {
				if (name.equals(p.getName())) {
					return p.getValue();
				}
			}
			return null;
		}
	}

	private static boolean same(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof BigDecimal || b instanceof BigDecimal) {
			BigDecimal x = number(a);
			BigDecimal y = number(b);
			return x != null && y != null && x.compareTo(y) == 0;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return truth(a) == truth(b);
		}
		return a.equals(b);
	}

	private static BigDecimal number(Object v) {
		if (v instanceof BigDecimal n) {
			return n;
		}
		if (v instanceof String s) {
			try {
				return new BigDecimal(s.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	private static boolean truth(Object v) {
		if (v instanceof Boolean b) {
			return b;
		}
		if (v instanceof String s) {
			return "true".equalsIgnoreCase(s.trim());
		}
		if (v instanceof BigDecimal n) {
			return n.signum() != 0;
		}
		return false;
	}
}
