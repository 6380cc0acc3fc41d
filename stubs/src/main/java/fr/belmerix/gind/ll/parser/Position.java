// Stand-in for the platform's LL Position: only the members this library uses.
package fr.belmerix.gind.ll.parser;

/** A character position in a parsed text: 1-based line and 1-based column (one column per character). */
public class Position {

	public final int line;
	public final int column;

	public Position(int line, int column) {
		this.line = line;
		this.column = column;
	}

	@Override
	public String toString() {
		return "(line " + line + ", col " + column + ")";
	}
}
