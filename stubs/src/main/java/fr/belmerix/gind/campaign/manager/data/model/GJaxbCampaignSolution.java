// Stand-in for the platform's GJaxbCampaignSolution (campaign-manager data class): only the members this library calls.
package fr.belmerix.gind.campaign.manager.data.model;

import fr.belmerix.gind.models.process.simulation.results.GJaxbIndicator;
import fr.belmerix.gind.workflow.report.GJaxbDeductionAnalyticReport;
import java.util.ArrayList;
import java.util.List;
import javax.xml.datatype.XMLGregorianCalendar;

public class GJaxbCampaignSolution {

	private String campaignSolutionId;
	private String campaignId;
	private String name;
	private String solutionColor;
	private XMLGregorianCalendar startAt;
	private XMLGregorianCalendar endAt;
	private boolean success;
	private boolean retry;
	private boolean lastExecutionResultSuccess;
	private String signature;
	private List<GJaxbIndicator> indicator;
	private GJaxbDeductionAnalyticReport deductionAnalyticReport;
	private GJaxbCampaignSolution.SolutionToDeploy solutionToDeploy;
	private List<GJaxbCampaignSolution.BranchOutcome> branchOutcome;

	public String getCampaignSolutionId() {
		return campaignSolutionId;
	}

	public void setCampaignSolutionId(String value) {
		this.campaignSolutionId = value;
	}

	public String getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(String value) {
		this.campaignId = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	/**
	 * solutionColor, startAt, endAt and signature have setters but no getters in this stub, so
	 * what is stored cannot be read back. The same holds for the three fields of Decision.
	 */
	public void setSolutionColor(String value) {
		this.solutionColor = value;
	}

	public void setStartAt(XMLGregorianCalendar value) {
		this.startAt = value;
	}

	public void setEndAt(XMLGregorianCalendar value) {
		this.endAt = value;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean value) {
		this.success = value;
	}

	public boolean isRetry() {
		return retry;
	}

	public void setRetry(boolean value) {
		this.retry = value;
	}

	/**
	 * No setter exists and nothing assigns the field, so this always returns false in this stub. A
	 * JAXB-generated class can carry true here.
	 */
	public boolean isLastExecutionResultSuccess() {
		return lastExecutionResultSuccess;
	}

	public void setSignature(String value) {
		this.signature = value;
	}

	public List<GJaxbIndicator> getIndicator() {
		if (indicator == null) {
			indicator = new ArrayList<GJaxbIndicator>();
		}
		return indicator;
	}

	public GJaxbDeductionAnalyticReport getDeductionAnalyticReport() {
		return deductionAnalyticReport;
	}

	public void setDeductionAnalyticReport(GJaxbDeductionAnalyticReport value) {
		this.deductionAnalyticReport = value;
	}

	public GJaxbCampaignSolution.SolutionToDeploy getSolutionToDeploy() {
		return solutionToDeploy;
	}

	public void setSolutionToDeploy(GJaxbCampaignSolution.SolutionToDeploy value) {
		this.solutionToDeploy = value;
	}

	public List<GJaxbCampaignSolution.BranchOutcome> getBranchOutcome() {
		if (branchOutcome == null) {
			branchOutcome = new ArrayList<GJaxbCampaignSolution.BranchOutcome>();
		}
		return branchOutcome;
	}

	public static class SolutionToDeploy {

		private List<GJaxbProcessToDeploy> processToDeploy;

		public List<GJaxbProcessToDeploy> getProcessToDeploy() {
			if (processToDeploy == null) {
				processToDeploy = new ArrayList<GJaxbProcessToDeploy>();
			}
			return processToDeploy;
		}
	}

	public static class BranchOutcome {

		private List<GJaxbCampaignSolution.BranchOutcome.Decision> decision;
		private List<String> executedTaskId;
		private List<GJaxbIndicator> indicator;

		public List<GJaxbCampaignSolution.BranchOutcome.Decision> getDecision() {
			if (decision == null) {
				decision = new ArrayList<GJaxbCampaignSolution.BranchOutcome.Decision>();
			}
			return decision;
		}

		public List<String> getExecutedTaskId() {
			if (executedTaskId == null) {
				executedTaskId = new ArrayList<String>();
			}
			return executedTaskId;
		}

		public List<GJaxbIndicator> getIndicator() {
			if (indicator == null) {
				indicator = new ArrayList<GJaxbIndicator>();
			}
			return indicator;
		}

		public static class Decision {

			private String functionName;
			private String variableName;
			private String value;

			public void setFunctionName(String value) {
				this.functionName = value;
			}

			public void setVariableName(String value) {
				this.variableName = value;
			}

			public void setValue(String value) {
				this.value = value;
			}
		}
	}
}
