package fr.belmerix.gind.workflow.report;

/**
 * Report schema simple type {@code deductionModeType}: how many solutions a deduction looks for.
 * FIRST_GOOD_SOLUTION keeps only the first new solution found for each objective; ALL_SOLUTIONS
 * keeps every one.
 */
public enum GJaxbDeductionModeType {

	FIRST_GOOD_SOLUTION,
	ALL_SOLUTIONS;

}
