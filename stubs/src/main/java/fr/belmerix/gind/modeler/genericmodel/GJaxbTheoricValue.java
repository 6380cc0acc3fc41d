// Stand-in for the platform's GJaxbTheoricValue (generic-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.genericmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GJaxbTheoricValue {

	private Float precise;
	private List<GJaxbRange> ranges;
	private String functionCode;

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

	public String getFunctionCode() {
		return functionCode;
	}

	public void setFunctionCode(String functionCode) {
		this.functionCode = functionCode;
	}

	public boolean isSetFunctionCode() {
		return functionCode != null;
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
		GJaxbTheoricValue other = (GJaxbTheoricValue) o;
		return Objects.equals(precise, other.precise) && Objects.equals(functionCode, other.functionCode)
				&& Objects.equals(isSetRanges() ? ranges : null, other.isSetRanges() ? other.ranges : null);
	}

	@Override
	public int hashCode() {
		return Objects.hash(precise, functionCode, isSetRanges() ? ranges : null);
	}
}
