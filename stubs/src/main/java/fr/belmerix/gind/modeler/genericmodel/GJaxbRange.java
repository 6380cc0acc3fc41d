// Stand-in for the platform's GJaxbRange (generic-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.genericmodel;

import java.util.Objects;

public class GJaxbRange {

	private Float min;
	private Float max;

	public Float getMin() {
		return min;
	}

	public void setMin(Float min) {
		this.min = min;
	}

	public Float getMax() {
		return max;
	}

	public void setMax(Float max) {
		this.max = max;
	}

	/** Value-based, so that indicator values compare by content (see GJaxbIndicatorValueType). */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		GJaxbRange other = (GJaxbRange) o;
		return Objects.equals(min, other.min) && Objects.equals(max, other.max);
	}

	@Override
	public int hashCode() {
		return Objects.hash(min, max);
	}
}
