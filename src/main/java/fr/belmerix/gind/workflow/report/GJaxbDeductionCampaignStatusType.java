package fr.belmerix.gind.workflow.report;

/**
 * Report schema simple type {@code deductionCampaignStatusType}: the status of a deduction
 * campaign as told by a progression report.
 */
public enum GJaxbDeductionCampaignStatusType {

	CRASHED;

}
