// Stand-in for the platform's LLParser (parser of LL branch conditions): only the members this library calls.
package fr.belmerix.gind.ll.parser;

import java.util.ArrayList;
import java.util.List;

import fr.belmerix.gind.ll.parser.ast.body.VariableDeclarator;
import fr.belmerix.gind.ll.parser.ast.expr.AssignExpr;
import fr.belmerix.gind.ll.parser.ast.expr.BinaryExpr;
import fr.belmerix.gind.ll.parser.ast.expr.BooleanLiteralExpr;
import fr.belmerix.gind.ll.parser.ast.expr.Expression;
import fr.belmerix.gind.ll.parser.ast.expr.FieldAccessExpr;
import fr.belmerix.gind.ll.parser.ast.expr.NameExpr;
import fr.belmerix.gind.ll.parser.ast.expr.NullLiteralExpr;
import fr.belmerix.gind.ll.parser.ast.expr.NumberLiteralExpr;
import fr.belmerix.gind.ll.parser.ast.expr.SimpleName;
import fr.belmerix.gind.ll.parser.ast.expr.StringLiteralExpr;
import fr.belmerix.gind.ll.parser.ast.expr.TaskVariableExpr;
import fr.belmerix.gind.ll.parser.ast.expr.UnaryExpr;
import fr.belmerix.gind.ll.parser.ast.stmt.BlockStmt;
import fr.belmerix.gind.ll.parser.ast.stmt.ExpressionStmt;
import fr.belmerix.gind.ll.parser.ast.stmt.Statement;
import fr.belmerix.gind.ll.parser.ast.stmt.VariableDeclarationStmt;

/**
 * Parses an LL condition: a list of statements without braces, each ended by ';'.
 *
 * <pre>
 * statement   := Type name ['=' expr] {',' name ['=' expr]} ';'   (declaration, e.g. boolean c = …;)
 *              | expr ';'  |  ';'
 * expr        := or ['=' expr]                                    (assignment to a variable)
 * or          := and {'||' and}
 * and         := equality {'&&' equality}
 * equality    := relational {('==' | '!=') relational}
 * relational  := unary {('<' | '<=' | '>' | '>=') unary}
 * unary       := ('!' | '-' | '+') unary | postfix
 * postfix     := primary {'.' name}
 * primary     := @variable[Function] | name | "string" | number | true | false | null | '(' expr ')'
 * </pre>
 * Comments ({@code //…} and {@code /*…*&#47;}) are skipped. Parentheses leave no node. Positions
 * are 1-based, one column per character, ranges end inclusive; a statement's range starts at its
 * first character (for an expression statement, the expression's).
 */
public class LLParser {

	public LLParser() {
	}

	/** Parses the whole text; on a syntax error the result is empty and the problem is reported. */
	public ParseResult<BlockStmt> parse(String code) {
		try {
			List<Token> tokens = new Lexer(code == null ? "" : code).tokens();
			return new ParseResult<BlockStmt>(new Parser(tokens).block(), List.of());
		} catch (SyntaxError e) {
			return new ParseResult<BlockStmt>(null, List.of(e.getMessage()));
		}
	}

	// ------------------------------------------------------------------ lexer

	private enum Kind {
		IDENT, NUMBER, STRING, TASK_VARIABLE, SYMBOL, EOF
	}

	private record Token(Kind kind, String text, String value, Position begin, Position end) {
		boolean is(String symbol) {
			return kind == Kind.SYMBOL && text.equals(symbol);
		}

		boolean isWord(String word) {
			return kind == Kind.IDENT && text.equals(word);
		}
	}

	private static class SyntaxError extends RuntimeException {
		private static final long serialVersionUID = 1L;

		SyntaxError(Position at, String message) {
			super("line " + at.line + ", column " + at.column + ": " + message);
		}
	}

	private static final String[] SYMBOLS = { "==", "!=", "<=", ">=", "&&", "||", "<", ">", "!", "=", "(", ")", ";", ",", ".", "-", "+" };

	private static class Lexer {
		private final String text;
		private int i = 0;
		private int line = 1;
		private int column = 1;

		Lexer(String text) {
			this.text = text;
		}

		private Position here() {
			return new Position(line, column);
		}

		private char peek(int ahead) {
			return i + ahead < text.length() ? text.charAt(i + ahead) : '\0';
		}

		/** Consumes one character and returns the position it had. */
		private Position advance() {
			Position p = here();
			if (text.charAt(i) == '\n') {
				line++;
				column = 1;
			} else {
				column++;
			}
			i++;
			return p;
		}

		List<Token> tokens() {
			List<Token> tokens = new ArrayList<Token>();
			while (true) {
				skipBlanksAndComments();
				if (i >= text.length()) {
					tokens.add(new Token(Kind.EOF, "", null, here(), here()));
					return tokens;
				}
				tokens.add(next());
			}
		}

		private void skipBlanksAndComments() {
			while (i < text.length()) {
				char c = peek(0);
				if (Character.isWhitespace(c)) {
					advance();
				} else if (c == '/' && peek(1) == '/') {
					while (i < text.length() && peek(0) != '\n') {
						advance();
					}
				} else if (c == '/' && peek(1) == '*') {
					Position start = here();
					advance();
					advance();
					while (!(peek(0) == '*' && peek(1) == '/')) {
						if (i >= text.length()) {
							throw new SyntaxError(start, "unterminated comment");
						}
						advance();
					}
					advance();
					advance();
				} else {
					return;
				}
			}
		}

		private Token next() {
			int start = i;
			Position begin = here();
			char c = peek(0);
			Position end;
			if (c == '@') {
				// @variable[Function]: the names may hold spaces but no '[', ']', '@' or line break
				end = advance();
				StringBuilder variable = new StringBuilder();
				while (i < text.length() && "[]@\n".indexOf(peek(0)) < 0) {
					variable.append(text.charAt(i));
					end = advance();
				}
				if (peek(0) != '[' || variable.toString().isBlank()) {
					throw new SyntaxError(begin, "expected @variable[Function]");
				}
				end = advance();
				StringBuilder function = new StringBuilder();
				while (i < text.length() && "]\n".indexOf(peek(0)) < 0) {
					function.append(text.charAt(i));
					end = advance();
				}
				if (peek(0) != ']' || function.toString().isBlank()) {
					throw new SyntaxError(begin, "expected @variable[Function]");
				}
				end = advance();
				return new Token(Kind.TASK_VARIABLE, text.substring(start, i), variable + "\u0000" + function, begin, end);
			}
			if (c == '"') {
				end = advance();
				StringBuilder value = new StringBuilder();
				while (true) {
					if (i >= text.length() || peek(0) == '\n') {
						throw new SyntaxError(begin, "unterminated string");
					}
					char d = peek(0);
					end = advance();
					if (d == '"') {
						break;
					}
					if (d == '\\') {
						if (i >= text.length()) {
							throw new SyntaxError(begin, "unterminated string");
						}
						char e = peek(0);
						end = advance();
						switch (e) {
						case 'n' -> value.append('\n');
						case 't' -> value.append('\t');
						case 'r' -> value.append('\r');
						case '"', '\\', '\'' -> value.append(e);
						default -> throw new SyntaxError(end, "invalid escape \\" + e);
						}
					} else {
						value.append(d);
					}
				}
				return new Token(Kind.STRING, text.substring(start, i), value.toString(), begin, end);
			}
			if (Character.isDigit(c)) {
				end = advance();
				while (Character.isDigit(peek(0))) {
					end = advance();
				}
				if (peek(0) == '.' && Character.isDigit(peek(1))) {
					end = advance();
					while (Character.isDigit(peek(0))) {
						end = advance();
					}
				}
				if ((peek(0) == 'e' || peek(0) == 'E')
						&& (Character.isDigit(peek(1)) || ((peek(1) == '+' || peek(1) == '-') && Character.isDigit(peek(2))))) {
					end = advance();
					end = advance();
					while (Character.isDigit(peek(0))) {
						end = advance();
					}
				}
				if (Character.isJavaIdentifierPart(peek(0))) {
					throw new SyntaxError(here(), "invalid number");
				}
				return new Token(Kind.NUMBER, text.substring(start, i), text.substring(start, i), begin, end);
			}
			if (Character.isJavaIdentifierStart(c)) {
				end = advance();
				while (i < text.length() && Character.isJavaIdentifierPart(peek(0))) {
					end = advance();
				}
				return new Token(Kind.IDENT, text.substring(start, i), null, begin, end);
			}
			for (String symbol : SYMBOLS) {
				if (text.startsWith(symbol, i)) {
					end = begin;
					for (int k = 0; k < symbol.length(); k++) {
						end = advance();
					}
					return new Token(Kind.SYMBOL, symbol, null, begin, end);
				}
			}
			throw new SyntaxError(begin, "unexpected character '" + c + "'");
		}
	}

	// ------------------------------------------------------------------ parser

	/** A parsed expression with the extent of its text, parentheses included. */
	private record Parsed(Expression node, Position begin, Position end) {
	}

	private static class Parser {
		private final List<Token> tokens;
		private int p = 0;

		Parser(List<Token> tokens) {
			this.tokens = tokens;
		}

		private Token peek() {
			return tokens.get(p);
		}

		private Token peek(int ahead) {
			return tokens.get(Math.min(p + ahead, tokens.size() - 1));
		}

		private Token next() {
			Token t = tokens.get(p);
			if (t.kind() != Kind.EOF) {
				p++;
			}
			return t;
		}

		private Token expect(String symbol) {
			Token t = peek();
			if (!t.is(symbol)) {
				throw new SyntaxError(t.begin(), "expected '" + symbol + "' but found " + describe(t));
			}
			return next();
		}

		private static String describe(Token t) {
			return t.kind() == Kind.EOF ? "the end of the text" : "'" + t.text() + "'";
		}

		private static boolean isKeyword(Token t) {
			return t.isWord("true") || t.isWord("false") || t.isWord("null");
		}

		BlockStmt block() {
			List<Statement> statements = new ArrayList<Statement>();
			while (peek().kind() != Kind.EOF) {
				if (peek().is(";")) {
					next(); // empty statement
					continue;
				}
				statements.add(statement());
			}
			Range range = statements.isEmpty() ? null
					: new Range(statements.get(0).getRange().get().begin, statements.get(statements.size() - 1).getRange().get().end);
			return new BlockStmt(range, statements);
		}

		private Statement statement() {
			Token first = peek();
			if (first.kind() == Kind.IDENT && !isKeyword(first) && peek(1).kind() == Kind.IDENT && !isKeyword(peek(1))) {
				return declaration();
			}
			Parsed e = expression();
			Token semicolon = expect(";");
			return new ExpressionStmt(new Range(e.begin(), semicolon.end()), e.node());
		}

		private Statement declaration() {
			Token type = next();
			List<VariableDeclarator> variables = new ArrayList<VariableDeclarator>();
			do {
				Token name = next();
				if (name.kind() != Kind.IDENT || isKeyword(name)) {
					throw new SyntaxError(name.begin(), "expected a variable name but found " + describe(name));
				}
				SimpleName simpleName = new SimpleName(new Range(name.begin(), name.end()), name.text());
				Parsed init = null;
				if (peek().is("=")) {
					next();
					init = expression();
				}
				variables.add(new VariableDeclarator(new Range(name.begin(), init != null ? init.end() : name.end()), simpleName,
						init != null ? init.node() : null));
			} while (peek().is(",") && next() != null);
			Token semicolon = expect(";");
			return new VariableDeclarationStmt(new Range(type.begin(), semicolon.end()), type.text(), variables);
		}

		private Parsed expression() {
			Parsed left = or();
			if (peek().is("=")) {
				Token eq = next();
				if (!(left.node() instanceof NameExpr)) {
					throw new SyntaxError(eq.begin(), "only a variable can be assigned");
				}
				Parsed value = expression();
				return new Parsed(new AssignExpr(new Range(left.begin(), value.end()), left.node(), value.node()), left.begin(), value.end());
			}
			return left;
		}

		private Parsed or() {
			Parsed left = and();
			while (peek().is("||")) {
				next();
				left = binary(left, and(), BinaryExpr.Operator.OR);
			}
			return left;
		}

		private Parsed and() {
			Parsed left = equality();
			while (peek().is("&&")) {
				next();
				left = binary(left, equality(), BinaryExpr.Operator.AND);
			}
			return left;
		}

		private Parsed equality() {
			Parsed left = relational();
			while (peek().is("==") || peek().is("!=")) {
				BinaryExpr.Operator op = next().is("==") ? BinaryExpr.Operator.EQUALS : BinaryExpr.Operator.NOT_EQUALS;
				left = binary(left, relational(), op);
			}
			return left;
		}

		private Parsed relational() {
			Parsed left = unary();
			while (true) {
				BinaryExpr.Operator op;
				if (peek().is("<")) {
					op = BinaryExpr.Operator.LESS;
				} else if (peek().is("<=")) {
					op = BinaryExpr.Operator.LESS_EQUALS;
				} else if (peek().is(">")) {
					op = BinaryExpr.Operator.GREATER;
				} else if (peek().is(">=")) {
					op = BinaryExpr.Operator.GREATER_EQUALS;
				} else {
					return left;
				}
				next();
				left = binary(left, unary(), op);
			}
		}

		private static Parsed binary(Parsed left, Parsed right, BinaryExpr.Operator op) {
			return new Parsed(new BinaryExpr(new Range(left.begin(), right.end()), left.node(), right.node(), op), left.begin(), right.end());
		}

		private Parsed unary() {
			UnaryExpr.Operator op = null;
			if (peek().is("!")) {
				op = UnaryExpr.Operator.LOGICAL_COMPLEMENT;
			} else if (peek().is("-")) {
				op = UnaryExpr.Operator.MINUS;
			} else if (peek().is("+")) {
				op = UnaryExpr.Operator.PLUS;
			}
			if (op == null) {
				return postfix();
			}
			Token t = next();
			Parsed operand = unary();
			if (op == UnaryExpr.Operator.MINUS && operand.node() instanceof NumberLiteralExpr number) {
				// a negative number is a literal: -1 compares like 1
				String value = number.getValue().startsWith("-") ? number.getValue().substring(1) : "-" + number.getValue();
				return new Parsed(new NumberLiteralExpr(new Range(t.begin(), operand.end()), value), t.begin(), operand.end());
			}
			return new Parsed(new UnaryExpr(new Range(t.begin(), operand.end()), operand.node(), op), t.begin(), operand.end());
		}

		private Parsed postfix() {
			Parsed e = primary();
			while (peek().is(".")) {
				next();
				Token name = next();
				if (name.kind() != Kind.IDENT || isKeyword(name)) {
					throw new SyntaxError(name.begin(), "expected a property name but found " + describe(name));
				}
				SimpleName simpleName = new SimpleName(new Range(name.begin(), name.end()), name.text());
				e = new Parsed(new FieldAccessExpr(new Range(e.begin(), name.end()), e.node(), simpleName), e.begin(), name.end());
			}
			return e;
		}

		private Parsed primary() {
			Token t = next();
			Range range = new Range(t.begin(), t.end());
			switch (t.kind()) {
			case TASK_VARIABLE: {
				String[] parts = t.value().split("\u0000", 2);
				return new Parsed(new TaskVariableExpr(range, parts[0], parts[1]), t.begin(), t.end());
			}
			case STRING:
				return new Parsed(new StringLiteralExpr(range, t.value()), t.begin(), t.end());
			case NUMBER:
				return new Parsed(new NumberLiteralExpr(range, t.value()), t.begin(), t.end());
			case IDENT:
				if (t.isWord("true") || t.isWord("false")) {
					return new Parsed(new BooleanLiteralExpr(range, t.isWord("true")), t.begin(), t.end());
				}
				if (t.isWord("null")) {
					return new Parsed(new NullLiteralExpr(range), t.begin(), t.end());
				}
				return new Parsed(new NameExpr(range, new SimpleName(range, t.text())), t.begin(), t.end());
			case SYMBOL:
				if (t.is("(")) {
					Parsed inner = expression();
					Token close = expect(")");
					// the parentheses leave no node: the inner node keeps its own range
					return new Parsed(inner.node(), t.begin(), close.end());
				}
				break;
			default:
				break;
			}
			throw new SyntaxError(t.begin(), "expected an expression but found " + describe(t));
		}
	}
}
