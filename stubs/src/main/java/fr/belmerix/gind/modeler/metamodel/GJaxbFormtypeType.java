// Stand-in for the platform's GJaxbFormtypeType (meta-model enum): the form types a meta-property editor offers.
// Callers resolve a stored type name with valueOf(text.toUpperCase()); METRIC is the one tested by name.
package fr.belmerix.gind.modeler.metamodel;

public enum GJaxbFormtypeType {
	TEXT,
	NUMBER,
	BOOLEAN,
	DATE,
	METRIC;
}
