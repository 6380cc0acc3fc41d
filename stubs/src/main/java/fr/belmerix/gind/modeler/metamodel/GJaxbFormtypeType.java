// Stand-in for the platform's GJaxbFormtypeType (meta-model enum): only the form types this library meets.
// Callers resolve a stored type name with valueOf(text.toUpperCase()); TEXT is read from meta-model data, METRIC is tested by name,
// and the marshalled type is compared in lower case ("checkbox", "slide_toggle" in HLConditionalProcessCalculator).
package fr.belmerix.gind.modeler.metamodel;

import com.fasterxml.jackson.annotation.JsonValue;

public enum GJaxbFormtypeType {
	TEXT,
	METRIC,
	CHECKBOX,
	SLIDE_TOGGLE;

	/** The form type as meta-model documents write it: the constant name in lower case. */
	@JsonValue
	public String value() {
		return name().toLowerCase();
	}
}
