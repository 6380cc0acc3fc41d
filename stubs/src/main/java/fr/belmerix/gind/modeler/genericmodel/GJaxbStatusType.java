// Stand-in for the platform's GJaxbStatusType (generic-model enum): only the constants this library uses.
// The constant names are used as Neo4j labels (e.g. "ACTIVE").
package fr.belmerix.gind.modeler.genericmodel;

public enum GJaxbStatusType {
	ACTIVE,
	FREEZE,
	NOT_VALIDATED;
}
