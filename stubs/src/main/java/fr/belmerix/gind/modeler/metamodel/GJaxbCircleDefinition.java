// Stand-in for the platform's circle definition (meta-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.metamodel;

public class GJaxbCircleDefinition {

	private Double radius;

	public Double getRadius() {
		return radius;
	}
}
