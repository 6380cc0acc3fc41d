// Stand-in for the platform's GJaxbPolygonDefinition (meta-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.metamodel;

public class GJaxbPolygonDefinition {

	private String fillColor;
	private Double fillOpacity;
	private String strokeColor;
	private Double strokeOpacity;
	private Double strokeWidth;

	public String getFillColor() {
		return fillColor;
	}

	public void setFillColor(String fillColor) {
		this.fillColor = fillColor;
	}

	public Double getFillOpacity() {
		return fillOpacity;
	}

	public void setFillOpacity(Double fillOpacity) {
		this.fillOpacity = fillOpacity;
	}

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
}
