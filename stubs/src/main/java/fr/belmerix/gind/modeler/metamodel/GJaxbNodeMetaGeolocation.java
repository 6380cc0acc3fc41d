// Stand-in for the platform's node geolocation definition (meta-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.metamodel;

public class GJaxbNodeMetaGeolocation {

	private GJaxbPointDefinition pointDefinition;
	private GJaxbMultiPolygonsDefinition multiPolygonsDefinition;
	private GJaxbMultiLinesDefinition multiLinesDefinition;

	public GJaxbPointDefinition getPointDefinition() {
		return pointDefinition;
	}

	public boolean isSetPointDefinition() {
		return pointDefinition != null;
	}

	public GJaxbMultiPolygonsDefinition getMultiPolygonsDefinition() {
		return multiPolygonsDefinition;
	}

	public boolean isSetMultiPolygonsDefinition() {
		return multiPolygonsDefinition != null;
	}

	public GJaxbMultiLinesDefinition getMultiLinesDefinition() {
		return multiLinesDefinition;
	}
}
