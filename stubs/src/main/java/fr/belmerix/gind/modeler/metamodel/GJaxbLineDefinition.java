// Stand-in for the platform's GJaxbLineDefinition (meta-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.metamodel;

public class GJaxbLineDefinition {

	private String strokeColor;
	private Double strokeOpacity;
	private Double strokeWidth;
	private String strokeDashArray;

	public String getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(String strokeColor) {
		this.strokeColor = strokeColor;
	}

	public Double getStrokeOpacity() {
		return strokeOpacity;
	}

	public void setStrokeOpacity(Double strokeOpacity) {
		this.strokeOpacity = strokeOpacity;
	}

	public Double getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(Double strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public String getStrokeDashArray() {
		return strokeDashArray;
	}

	public void setStrokeDashArray(String strokeDashArray) {
		this.strokeDashArray = strokeDashArray;
	}
}
