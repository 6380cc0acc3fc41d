// Stand-in for the platform's GJaxbIndicatorDefinition (indicator definition data class): only the members this library calls.
package fr.belmerix.gind.indicators;

import fr.belmerix.gind.modeler.metamodel.GJaxbUncertainlyMode;
import javax.xml.namespace.QName;

public class GJaxbIndicatorDefinition {

	private QName concept;
	private String name;
	private String expression;
	private GJaxbUncertainlyMode defaultUncertainlyMode;
	private GJaxbAggregationType aggregationType;
	private GJaxbIndicatorType type;
	private String unit;

	public QName getConcept() {
		return concept;
	}

	public void setConcept(QName value) {
		this.concept = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String value) {
		this.expression = value;
	}

	public GJaxbUncertainlyMode getDefaultUncertainlyMode() {
		return defaultUncertainlyMode;
	}

	public void setDefaultUncertainlyMode(GJaxbUncertainlyMode value) {
		this.defaultUncertainlyMode = value;
	}

	public GJaxbAggregationType getAggregationType() {
		return aggregationType;
	}

	public void setAggregationType(GJaxbAggregationType value) {
		this.aggregationType = value;
	}

	public GJaxbIndicatorType getType() {
		return type;
	}

	public void setType(GJaxbIndicatorType value) {
		this.type = value;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String value) {
		this.unit = value;
	}
}
