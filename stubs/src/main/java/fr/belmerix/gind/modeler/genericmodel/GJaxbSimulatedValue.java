// Stand-in for the platform's GJaxbSimulatedValue (generic-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.genericmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GJaxbSimulatedValue {

	private Float precise;
	private List<GJaxbRange> ranges;

	public Float getPrecise() {
		return precise;
	}

	public void setPrecise(Float precise) {
		this.precise = precise;
	}

	public boolean isSetPrecise() {
		return precise != null;
	}

	public List<GJaxbRange> getRanges() {
		if (ranges == null) {
			ranges = new ArrayList<>();
		}
		return ranges;
	}

	public boolean isSetRanges() {
		return ranges != null && !ranges.isEmpty();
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
		GJaxbSimulatedValue other = (GJaxbSimulatedValue) o;
		return Objects.equals(precise, other.precise)
				&& Objects.equals(isSetRanges() ? ranges : null, other.isSetRanges() ? other.ranges : null);
	}

	@Override
	public int hashCode() {
		return Objects.hash(precise, isSetRanges() ? ranges : null);
	}
}
