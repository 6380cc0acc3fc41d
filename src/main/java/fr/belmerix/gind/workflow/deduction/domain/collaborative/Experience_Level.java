package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import java.io.Serializable;

/**
 * How experienced an actor is in a role (the "experience_level" property of a Has edge, 1.0 by
 * default).
 * <p>
 * Used as a HashMap and TreeMap key: two instances holding the same value are the same key.
 * Sorted from the highest value to the lowest, so a TreeMap's firstKey() is the best level.
 */
public class Experience_Level implements Comparable<Experience_Level>, Serializable {

	private static final long serialVersionUID = 1L;

	/** Do not change the value of an instance already used as a map key. */
	private double value;

	public Experience_Level(double value) {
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
	public int compareTo(Experience_Level other) {
		return Double.compare(other.value, this.value);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Experience_Level other && Double.compare(value, other.value) == 0;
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
