// Stand-in for the platform's GJaxbValues (meta-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.metamodel;

public class GJaxbValues {

	private GJaxbFixedValues fixedValues;

	public void setFixedValues(GJaxbFixedValues fixedValues) {
		this.fixedValues = fixedValues;
	}
}
