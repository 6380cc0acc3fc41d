/*
 * Campaign result that pairs a deduced Solution with its deduction report. Both values are passed
 * to the constructor and exposed through getters, with no setters.
 */
package fr.belmerix.gind.workflow.deduction.campaign;

import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Solution;
import fr.belmerix.gind.workflow.report.GJaxbDeductionReport;

public class ScenarioResult implements CampaignResult {

	private final Solution solution;
	private GJaxbDeductionReport report;

	public ScenarioResult(Solution solution, GJaxbDeductionReport report) {
		this.solution = solution;
		this.report = report;
	}

	public Solution getSolution() {
		return solution;
	}

	public GJaxbDeductionReport getReport() {
		return report;
	}
}
