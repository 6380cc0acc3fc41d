// Stand-in for the platform's LL AST class Expression: only the members this library calls.
package fr.belmerix.gind.ll.parser.ast.expr;

import fr.belmerix.gind.ll.parser.Range;
import fr.belmerix.gind.ll.parser.ast.Node;

/** Base class of the LL expressions; prints with the parentheses that its precedence needs. */
public abstract class Expression extends Node {

	static final int ASSIGN = 1;
	static final int OR = 2;
	static final int AND = 3;
	static final int EQUALITY = 4;
	static final int RELATIONAL = 5;
	static final int UNARY = 6;
	static final int POSTFIX = 7;
	static final int PRIMARY = 8;

	protected Expression(Range range) {
		super(range);
	}

	/** Binding strength of the expression's outermost operator (higher binds tighter). */
	int precedence() {
		return PRIMARY;
	}

	/** The print of {@code e}, parenthesised when it binds less tightly than {@code min}. */
	static String print(Expression e, int min) {
		return e.precedence() < min ? "(" + e + ")" : e.toString();
	}
}
