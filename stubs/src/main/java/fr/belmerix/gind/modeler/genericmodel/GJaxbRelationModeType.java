// Stand-in for the platform's GJaxbRelationModeType (generic-model enum): only the constants this library uses.
package fr.belmerix.gind.modeler.genericmodel;

public enum GJaxbRelationModeType {
	ASSOCIATION,
	COMPOSITION,
	AGREGATION;
}
