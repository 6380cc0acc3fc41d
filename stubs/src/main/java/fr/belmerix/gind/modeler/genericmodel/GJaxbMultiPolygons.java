// Stand-in for the platform's GJaxbMultiPolygons (generic-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.genericmodel;

import java.util.ArrayList;
import java.util.List;

import fr.belmerix.gind.modeler.metamodel.GJaxbPolygonDefinition;

public class GJaxbMultiPolygons {

	private List<GJaxbMultiPolygons.Polygon> polygon;

	public List<GJaxbMultiPolygons.Polygon> getPolygon() {
		if (polygon == null) {
			polygon = new ArrayList<>();
		}
		return polygon;
	}

	public static class Polygon {

		private GJaxbPolygonDefinition polygonDefinition;
		private List<GJaxbPointType> point;

		public GJaxbPolygonDefinition getPolygonDefinition() {
			return polygonDefinition;
		}

		public void setPolygonDefinition(GJaxbPolygonDefinition polygonDefinition) {
			this.polygonDefinition = polygonDefinition;
		}

		public List<GJaxbPointType> getPoint() {
			if (point == null) {
				point = new ArrayList<>();
			}
			return point;
		}
	}
}
