// Stand-in for the platform's GJaxbUncertainlyMode (meta-model enum): only the constants this library uses.
package fr.belmerix.gind.modeler.metamodel;

public enum GJaxbUncertainlyMode {
	PRECISE_FIXED,
	RANGES_FIXED,
	FUNCTION;

	/** The textual value of the mode, which is the constant name. */
	public String value() {
		return name();
	}
}
