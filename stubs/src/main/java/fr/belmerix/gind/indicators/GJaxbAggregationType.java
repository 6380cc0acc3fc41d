// Stand-in for the platform's GJaxbAggregationType (indicator aggregation enum): only the members this library calls.
package fr.belmerix.gind.indicators;

public enum GJaxbAggregationType {

	CUMULATIVE,
	MAXBYPATH,
	MINBYPATH,
	MULTIPLICATIVE;
}
