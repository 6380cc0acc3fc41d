// Stand-in for the platform's LL Range: only the members this library uses.
package fr.belmerix.gind.ll.parser;

/** The characters a node spans, from {@code begin} to {@code end}, both inclusive. */
public class Range {

	public final Position begin;
	public final Position end;

	public Range(Position begin, Position end) {
		this.begin = begin;
		this.end = end;
	}

	@Override
	public String toString() {
		return begin + "-" + end;
	}
}
