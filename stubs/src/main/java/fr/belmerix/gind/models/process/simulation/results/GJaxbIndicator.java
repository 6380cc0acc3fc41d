// Stand-in for the platform's GJaxbIndicator (simulation-results data class): only the members this library calls.
package fr.belmerix.gind.models.process.simulation.results;

import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;

public class GJaxbIndicator {

	private String name;
	private String unit;
	private GJaxbIndicatorValueType indicatorValue;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String value) {
		this.unit = value;
	}

	public GJaxbIndicatorValueType getIndicatorValue() {
		return indicatorValue;
	}

	public void setIndicatorValue(GJaxbIndicatorValueType value) {
		this.indicatorValue = value;
	}
}
