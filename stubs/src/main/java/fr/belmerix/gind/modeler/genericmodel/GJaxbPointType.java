// Stand-in for the platform's GJaxbPointType (generic-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.genericmodel;

import fr.belmerix.gind.modeler.metamodel.GJaxbPointDefinition;

public class GJaxbPointType {

	private double latitude;
	private double longitude;
	private Double altitude;
	private GJaxbPointDefinition pointDefinition;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public Double getAltitude() {
		return altitude;
	}

	public void setAltitude(Double altitude) {
		this.altitude = altitude;
	}

	public boolean isSetAltitude() {
		return altitude != null;
	}

	public GJaxbPointDefinition getPointDefinition() {
		return pointDefinition;
	}

	public void setPointDefinition(GJaxbPointDefinition pointDefinition) {
		this.pointDefinition = pointDefinition;
	}
}
