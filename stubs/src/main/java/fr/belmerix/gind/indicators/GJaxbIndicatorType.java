// Stand-in for the platform's GJaxbIndicatorType (indicator value-type enum): only the members this library calls.
package fr.belmerix.gind.indicators;

public enum GJaxbIndicatorType {

	FLOAT;
}
