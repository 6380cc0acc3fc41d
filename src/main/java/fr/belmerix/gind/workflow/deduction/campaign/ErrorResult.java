/*
 * Campaign result that wraps an error report, which is set once in the constructor and only read
 * afterwards.
 */
package fr.belmerix.gind.workflow.deduction.campaign;

import fr.belmerix.gind.workflow.report.GJaxbErrorReport;

public class ErrorResult implements CampaignResult {

	private final GJaxbErrorReport report;

	public ErrorResult(GJaxbErrorReport report) {
		this.report = report;
	}

	public GJaxbErrorReport getReport() {
		return report;
	}
}
