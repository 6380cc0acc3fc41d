/*
 * Campaign result carrying a progression report, which is set once in the constructor and exposed
 * through a single getter.
 */
package fr.belmerix.gind.workflow.deduction.campaign;

import fr.belmerix.gind.workflow.report.GJaxbProgressionReport;

public class ProgressResult implements CampaignResult {

	private final GJaxbProgressionReport report;

	public ProgressResult(GJaxbProgressionReport report) {
		this.report = report;
	}

	public GJaxbProgressionReport getReport() {
		return report;
	}
}
