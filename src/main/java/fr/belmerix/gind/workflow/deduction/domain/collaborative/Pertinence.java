package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import java.io.Serializable;

/**
 * How well a solution fits an objective: the product of the "pertinence" (or "accuracy")
 * properties along the path from the objective to the function, in [0, 1]. An average over an
 * empty group is NaN.
 * <p>
 * Used as a TreeMap key: two instances holding the same value are the same key. Sorted from the
 * highest value to the lowest, so solutions "sorted by pertinence" come most pertinent first and
 * firstKey() is the best pertinence (NaN sorts last).
 */
public class Pertinence implements Comparable<Pertinence>, Serializable {

	private static final long serialVersionUID = 1L;

	public final double value;

	public Pertinence(double value) {
		this.value = value;
	}

	public Double getValue() {
		return value;
	}

	/** Highest value first, NaN last. */
	@Override
	public int compareTo(Pertinence other) {
		boolean thisNaN = Double.isNaN(value);
		boolean otherNaN = Double.isNaN(other.value);
		if (thisNaN || otherNaN) {
			return Boolean.compare(thisNaN, otherNaN);
		}
		return Double.compare(other.value, this.value);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Pertinence other && Double.compare(value, other.value) == 0;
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
