// Stand-in for the platform's GJaxbImpact (generic-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.genericmodel;

public class GJaxbImpact {

	private String propertyName;
	private String operator;
	private GJaxbIndicatorValue indicatorValue;

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getOperator() {
		return operator;
	}

	public GJaxbIndicatorValue getIndicatorValue() {
		return indicatorValue;
	}
}
