// Stand-in for the platform's circle geolocation item (generic-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.genericmodel;

import fr.belmerix.gind.modeler.metamodel.GJaxbCircleDefinition;

public class GJaxbCircleType {

	private GJaxbPointType center;
	private GJaxbCircleDefinition circleDefinition;

	public GJaxbPointType getCenter() {
		return center;
	}

	public GJaxbCircleDefinition getCircleDefinition() {
		return circleDefinition;
	}
}
