package fr.belmerix.gind.workflow.report;

/**
 * Report schema element {@code progressionReport}: the state of a running deduction campaign and,
 * when it stopped, the error that stopped it.
 */
public class GJaxbProgressionReport {

	private GJaxbDeductionCampaignStatusType deductionCampaignStatus;
	private GJaxbError error;

	public GJaxbDeductionCampaignStatusType getDeductionCampaignStatus() {
		return deductionCampaignStatus;
	}

	public void setDeductionCampaignStatus(GJaxbDeductionCampaignStatusType deductionCampaignStatus) {
		this.deductionCampaignStatus = deductionCampaignStatus;
	}

	public GJaxbError getError() {
		return error;
	}

	public void setError(GJaxbError error) {
		this.error = error;
	}

}
