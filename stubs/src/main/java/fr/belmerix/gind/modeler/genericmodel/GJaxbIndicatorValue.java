// Stand-in for the platform's GJaxbIndicatorValue (generic-model data class): the root element form of
// GJaxbIndicatorValueType; it adds no member of its own.
package fr.belmerix.gind.modeler.genericmodel;

public class GJaxbIndicatorValue extends GJaxbIndicatorValueType {
}
