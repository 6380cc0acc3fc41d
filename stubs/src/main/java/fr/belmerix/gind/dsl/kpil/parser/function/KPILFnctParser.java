// Stand-in for the platform's KPILFnctParser (parser of KPIL indicator function code): only the members this library calls.
package fr.belmerix.gind.dsl.kpil.parser.function;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.github.javaparser.JavaParser;
import com.github.javaparser.Problem;

import fr.belmerix.gind.dsl.kpil.parser.function.ast.NodeList;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.body.MethodDeclaration;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.body.VariableDeclarator;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.AssignExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.BinaryExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.BooleanLiteralExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.DoubleLiteralExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.Expression;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.FieldAccessExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.IntegerLiteralExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.MethodCallExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.NameExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.NullLiteralExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.SimpleName;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.SourceExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.StringLiteralExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.TargetExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.ThisExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.UnaryExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.VariableDeclarationExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.stmt.BlockStmt;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.stmt.EmptyStmt;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.stmt.ExpressionStmt;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.stmt.IfStmt;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.stmt.ReturnStmt;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.stmt.Statement;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.type.Type;

/**
 * Parses KPIL, a Java subset: blocks, if/else, expression statements, {@code ;}, {@code return e;},
 * local declarations, assignments, method calls, field accesses, literals, the operators
 * {@code || && == != < > <= >= + - * /}, unary {@code - + !}, and the keywords {@code this},
 * {@code source} and {@code target}. Comments are skipped.
 *
 * The text is parsed by JavaParser and its tree is converted into the KPIL AST: {@code source}
 * and {@code target} become SourceExpr and TargetExpr, and parentheses are dropped (the tree
 * already holds the grouping). Any other Java construct makes the parse fail.
 */
public class KPILFnctParser {

	private static final Logger LOG = LoggerFactory.getLogger(KPILFnctParser.class);

	/** Name given to the function while JavaParser reads it; the real name is kept aside. */
	private static final String PLACEHOLDER_NAME = "kpilFunction";

	/** The header of function code: a name (spaces allowed) followed by an optional "()". */
	private static final Pattern HEADER = Pattern.compile("\\s*(.*?)\\s*(\\(\\s*\\))?\\s*");

	public KPILFnctParser() {
	}

	/** Parses a block {@code { … }}; a text not starting with '{' is read as the block's statements. */
	public ParseResult<BlockStmt> parse(String code) {
		if (code == null) {
			return failed("no code");
		}
		String block = code.strip().startsWith("{") ? code : "{\n" + code + "\n}";
		com.github.javaparser.ParseResult<com.github.javaparser.ast.stmt.BlockStmt> jp = new JavaParser().parseBlock(block);
		if (!jp.isSuccessful() || jp.getResult().isEmpty()) {
			return failed(jp.getProblems());
		}
		try {
			return new ParseResult<BlockStmt>(new Converter().block(jp.getResult().get()), List.of());
		} catch (UnsupportedConstruct e) {
			return failed(e.getMessage());
		}
	}

	/**
	 * Parses function code {@code name(){ … }}: the text up to the first '{' is the function's
	 * name (it has no return type and may hold spaces; a trailing "()" is dropped), the rest is its
	 * body.
	 */
	public ParseResult<MethodDeclaration> parseMethodDeclaration(String code) {
		if (code == null) {
			return failed("no code");
		}
		int brace = code.indexOf('{');
		if (brace < 0) {
			return failed("no '{' opening the function body in: " + code);
		}
		Matcher header = HEADER.matcher(code.substring(0, brace));
		if (!header.matches()) {
			return failed("invalid function header: " + code.substring(0, brace));
		}
		String name = header.group(1);
		String body = code.substring(brace);
		// The header is rewritten so that JavaParser reads a plain Java method.
		com.github.javaparser.ParseResult<com.github.javaparser.ast.body.MethodDeclaration> jp = new JavaParser()
				.parseMethodDeclaration("void " + PLACEHOLDER_NAME + "() " + body);
		if (!jp.isSuccessful() || jp.getResult().isEmpty()) {
			return failed(jp.getProblems());
		}
		try {
			com.github.javaparser.ast.body.MethodDeclaration m = jp.getResult().get();
			BlockStmt converted = m.getBody().isPresent() ? new Converter().block(m.getBody().get()) : null;
			String text = name + "() " + (converted != null ? converted.toString() : ";");
			return new ParseResult<MethodDeclaration>(new MethodDeclaration(text, converted), List.of());
		} catch (UnsupportedConstruct e) {
			return failed(e.getMessage());
		}
	}

	private static <T> ParseResult<T> failed(List<Problem> problems) {
		List<String> texts = new ArrayList<String>();
		for (Problem p : problems) {
			texts.add(p.getVerboseMessage());
		}
		return failed(String.join("; ", texts));
	}

	private static <T> ParseResult<T> failed(String problem) {
		LOG.warn("KPIL code does not parse: {}", problem);
		return new ParseResult<T>(null, List.of(problem));
	}

	/** Thrown by the converter on a Java construct that KPIL does not have. */
	private static class UnsupportedConstruct extends RuntimeException {
		private static final long serialVersionUID = 1L;

		UnsupportedConstruct(com.github.javaparser.ast.Node node) {
			super("not supported in KPIL: '" + node + "' (" + node.getClass().getSimpleName() + ")"
					+ node.getBegin().map(p -> " at line " + p.line + ", column " + p.column).orElse(""));
		}
	}

	/** Converts a JavaParser tree into the KPIL AST. */
	private static class Converter {

		BlockStmt block(com.github.javaparser.ast.stmt.BlockStmt b) {
			List<Statement> statements = new ArrayList<Statement>();
			for (com.github.javaparser.ast.stmt.Statement s : b.getStatements()) {
				statements.add(statement(s));
			}
			return new BlockStmt(b.toString(), new NodeList<Statement>(statements));
		}

		Statement statement(com.github.javaparser.ast.stmt.Statement s) {
			if (s instanceof com.github.javaparser.ast.stmt.BlockStmt b) {
				return block(b);
			} else if (s instanceof com.github.javaparser.ast.stmt.IfStmt i) {
				return new IfStmt(i.toString(), expression(i.getCondition()), statement(i.getThenStmt()),
						i.getElseStmt().isPresent() ? statement(i.getElseStmt().get()) : null);
			} else if (s instanceof com.github.javaparser.ast.stmt.ExpressionStmt e) {
				return new ExpressionStmt(e.toString(), expression(e.getExpression()));
			} else if (s instanceof com.github.javaparser.ast.stmt.EmptyStmt) {
				return new EmptyStmt(";");
			} else if (s instanceof com.github.javaparser.ast.stmt.ReturnStmt r) {
				String asWritten = r.getTokenRange().map(Object::toString).orElse(r.toString());
				return new ReturnStmt(r.toString(), r.getExpression().isPresent() ? expression(r.getExpression().get()) : null, asWritten);
			}
			throw new UnsupportedConstruct(s);
		}

		Expression expression(com.github.javaparser.ast.expr.Expression e) {
			String text = e.toString();
			if (e instanceof com.github.javaparser.ast.expr.EnclosedExpr en) {
				return expression(en.getInner());
			} else if (e instanceof com.github.javaparser.ast.expr.BinaryExpr b) {
				return new BinaryExpr(text, expression(b.getLeft()), expression(b.getRight()), binaryOperator(b));
			} else if (e instanceof com.github.javaparser.ast.expr.UnaryExpr u) {
				return new UnaryExpr(text, expression(u.getExpression()), unaryOperator(u));
			} else if (e instanceof com.github.javaparser.ast.expr.FieldAccessExpr f) {
				return new FieldAccessExpr(text, expression(f.getScope()), f.getNameAsString());
			} else if (e instanceof com.github.javaparser.ast.expr.MethodCallExpr m) {
				if (m.getTypeArguments().isPresent()) {
					throw new UnsupportedConstruct(m);
				}
				List<Expression> args = new ArrayList<Expression>();
				for (com.github.javaparser.ast.expr.Expression a : m.getArguments()) {
					args.add(expression(a));
				}
				return new MethodCallExpr(text, m.getScope().isPresent() ? expression(m.getScope().get()) : null, m.getNameAsString(),
						new NodeList<Expression>(args));
			} else if (e instanceof com.github.javaparser.ast.expr.NameExpr n) {
				switch (n.getNameAsString()) {
				case "source":
					return new SourceExpr();
				case "target":
					return new TargetExpr();
				default:
					return new NameExpr(n.getNameAsString());
				}
			} else if (e instanceof com.github.javaparser.ast.expr.ThisExpr t) {
				if (t.getTypeName().isPresent()) {
					throw new UnsupportedConstruct(t);
				}
				return new ThisExpr();
			} else if (e instanceof com.github.javaparser.ast.expr.AssignExpr a) {
				if (a.getOperator() != com.github.javaparser.ast.expr.AssignExpr.Operator.ASSIGN) {
					throw new UnsupportedConstruct(a);
				}
				return new AssignExpr(text, expression(a.getTarget()), expression(a.getValue()));
			} else if (e instanceof com.github.javaparser.ast.expr.VariableDeclarationExpr v) {
				List<VariableDeclarator> vars = new ArrayList<VariableDeclarator>();
				for (com.github.javaparser.ast.body.VariableDeclarator d : v.getVariables()) {
					vars.add(new VariableDeclarator(d.toString(), new SimpleName(d.getNameAsString()), new Type(d.getType().asString()),
							d.getInitializer().isPresent() ? expression(d.getInitializer().get()) : null));
				}
				return new VariableDeclarationExpr(text, new NodeList<VariableDeclarator>(vars));
			} else if (e instanceof com.github.javaparser.ast.expr.IntegerLiteralExpr i) {
				return new IntegerLiteralExpr(text, i.getValue().replace("_", ""));
			} else if (e instanceof com.github.javaparser.ast.expr.LongLiteralExpr l) {
				// A long literal is read as an integer: 10L is 10.
				return new IntegerLiteralExpr(text, l.getValue().replace("_", "").replaceAll("[lL]$", ""));
			} else if (e instanceof com.github.javaparser.ast.expr.DoubleLiteralExpr d) {
				return new DoubleLiteralExpr(text, d.getValue().replace("_", ""));
			} else if (e instanceof com.github.javaparser.ast.expr.StringLiteralExpr s) {
				return new StringLiteralExpr(text, s.asString());
			} else if (e instanceof com.github.javaparser.ast.expr.BooleanLiteralExpr b) {
				return new BooleanLiteralExpr(text, b.getValue());
			} else if (e instanceof com.github.javaparser.ast.expr.NullLiteralExpr) {
				return new NullLiteralExpr();
			}
			throw new UnsupportedConstruct(e);
		}

		BinaryExpr.Operator binaryOperator(com.github.javaparser.ast.expr.BinaryExpr b) {
			switch (b.getOperator()) {
			case OR:
				return BinaryExpr.Operator.OR;
			case AND:
				return BinaryExpr.Operator.AND;
			case EQUALS:
				return BinaryExpr.Operator.EQUALS;
			case NOT_EQUALS:
				return BinaryExpr.Operator.NOT_EQUALS;
			case LESS:
				return BinaryExpr.Operator.LESS;
			case GREATER:
				return BinaryExpr.Operator.GREATER;
			case LESS_EQUALS:
				return BinaryExpr.Operator.LESS_EQUALS;
			case GREATER_EQUALS:
				return BinaryExpr.Operator.GREATER_EQUALS;
			case PLUS:
				return BinaryExpr.Operator.PLUS;
			case MINUS:
				return BinaryExpr.Operator.MINUS;
			case MULTIPLY:
				return BinaryExpr.Operator.MULTIPLY;
			case DIVIDE:
				return BinaryExpr.Operator.DIVIDE;
			default:
				throw new UnsupportedConstruct(b);
			}
		}

		UnaryExpr.Operator unaryOperator(com.github.javaparser.ast.expr.UnaryExpr u) {
			switch (u.getOperator()) {
			case PLUS:
				return UnaryExpr.Operator.PLUS;
			case MINUS:
				return UnaryExpr.Operator.MINUS;
			case LOGICAL_COMPLEMENT:
				return UnaryExpr.Operator.LOGICAL_COMPLEMENT;
			default:
				throw new UnsupportedConstruct(u);
			}
		}
	}
}
