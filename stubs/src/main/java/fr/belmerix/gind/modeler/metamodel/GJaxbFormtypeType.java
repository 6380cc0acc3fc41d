// Stand-in for the platform's GJaxbFormtypeType (meta-model enum): only the form types this library meets.
// Callers resolve a stored type name with valueOf(text.toUpperCase()); TEXT is read from meta-model data, METRIC is tested by name.
package fr.belmerix.gind.modeler.metamodel;

public enum GJaxbFormtypeType {
	TEXT,
	METRIC;
}
