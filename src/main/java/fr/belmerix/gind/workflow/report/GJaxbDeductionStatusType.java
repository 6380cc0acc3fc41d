package fr.belmerix.gind.workflow.report;

/**
 * Report schema simple type {@code deductionStatusType}: the status of one deduced solution.
 */
public enum GJaxbDeductionStatusType {

	COMPLETE;

}
