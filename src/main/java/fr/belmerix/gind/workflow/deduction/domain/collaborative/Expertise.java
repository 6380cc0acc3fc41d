package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import java.io.Serializable;

/**
 * An actor's or role's skill on a function (the "expertise" property of a Provides edge, 1.0 by
 * default).
 * <p>
 * Used as a HashMap and TreeMap key: two instances holding the same value are the same key.
 * Sorted from the highest value to the lowest, so a TreeMap's firstKey() is the best expertise.
 */
public class Expertise implements Comparable<Expertise>, Serializable {

	private static final long serialVersionUID = 1L;

	/** Do not change the value of an instance already used as a map key. */
	public double value;

	public Expertise(double value) {
		this.value = value;
	}

	public Double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	/** Highest value first. */
	@Override
	public int compareTo(Expertise other) {
		return Double.compare(other.value, this.value);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Expertise other && Double.compare(value, other.value) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

}
