// Stand-in for the platform's GJaxbExecType (process-instance execution type enum): only the members this library calls.
package fr.belmerix.gind.process.instance;

public enum GJaxbExecType {

	ORCHESTRATION;
}
