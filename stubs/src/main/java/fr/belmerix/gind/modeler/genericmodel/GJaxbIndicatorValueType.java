// Stand-in for the platform's GJaxbIndicatorValueType (generic-model data class): only the members this library calls.
// equals/hashCode are value-based: the class is used as a HashMap key by Objective, whose documented
// behaviour is that a second entry with an equal value replaces the earlier one.
package fr.belmerix.gind.modeler.genericmodel;

import java.util.Objects;

public class GJaxbIndicatorValueType {

	private GJaxbTheoricValue theoricValue;
	private GJaxbSimulatedValue simulatedValue;
	private Float realValue;

	public GJaxbTheoricValue getTheoricValue() {
		return theoricValue;
	}

	public void setTheoricValue(GJaxbTheoricValue theoricValue) {
		this.theoricValue = theoricValue;
	}

	public boolean isSetTheoricValue() {
		return theoricValue != null;
	}

	public GJaxbSimulatedValue getSimulatedValue() {
		return simulatedValue;
	}

	public void setSimulatedValue(GJaxbSimulatedValue simulatedValue) {
		this.simulatedValue = simulatedValue;
	}

	public boolean isSetSimulatedValue() {
		return simulatedValue != null;
	}

	public void setRealValue(Float realValue) {
		this.realValue = realValue;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		GJaxbIndicatorValueType other = (GJaxbIndicatorValueType) o;
		return Objects.equals(theoricValue, other.theoricValue) && Objects.equals(simulatedValue, other.simulatedValue)
				&& Objects.equals(realValue, other.realValue);
	}

	@Override
	public int hashCode() {
		return Objects.hash(theoricValue, simulatedValue, realValue);
	}
}
