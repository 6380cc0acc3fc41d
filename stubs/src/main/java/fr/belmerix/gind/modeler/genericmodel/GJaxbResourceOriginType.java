// Stand-in for the platform's GJaxbResourceOriginType (generic-model enum): only the constants this library uses.
package fr.belmerix.gind.modeler.genericmodel;

public enum GJaxbResourceOriginType {
	FROM_CONCEPT,
	FROM_PRODUCT,
	FROM_STOCK,
	FROM_ROLE,
	FROM_INSTANCE;
}
