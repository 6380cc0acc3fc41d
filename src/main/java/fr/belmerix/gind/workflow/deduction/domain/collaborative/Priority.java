package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import java.io.Serializable;

/**
 * The priority of an objective (the "priority" property of a Plans edge), or its rank once the
 * plans are ordered. 0 is the highest priority.
 * <p>
 * Used as a HashMap and TreeMap key: two instances holding the same value are the same key.
 * Sorted from the lowest value to the highest, so a TreeMap iterates from the most urgent
 * objectives to the least urgent ones.
 */
public class Priority implements Comparable<Priority>, Serializable {

	private static final long serialVersionUID = 1L;

	public final float value;

	public Priority(float value) {
		this.value = value;
	}

	public Float getValue() {
		return value;
	}

	/** Lowest value (highest priority) first. */
	@Override
	public int compareTo(Priority other) {
		return Float.compare(this.value, other.value);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Priority other && Float.compare(value, other.value) == 0;
	}

	@Override
	public int hashCode() {
		return Float.hashCode(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

}
