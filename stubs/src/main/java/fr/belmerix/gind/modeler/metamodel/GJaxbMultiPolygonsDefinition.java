// Stand-in for the platform's multi-polygons definition (meta-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.metamodel;

import java.util.ArrayList;
import java.util.List;

public class GJaxbMultiPolygonsDefinition {

	private List<GJaxbPolygonDefinition> polygonDefinition;

	public List<GJaxbPolygonDefinition> getPolygonDefinition() {
		if (polygonDefinition == null) {
			polygonDefinition = new ArrayList<>();
		}
		return polygonDefinition;
	}
}
