// Stand-in for the platform's GJaxbCampaign (campaign-manager data class): only the members this library calls.
package fr.belmerix.gind.campaign.manager.data.model;

import fr.belmerix.gind.workflow.report.GJaxbMessageType;
import javax.xml.datatype.XMLGregorianCalendar;

public class GJaxbCampaign {

	private String campaignId;
	private String campaignName;
	private XMLGregorianCalendar startedAt;
	private GJaxbStatusType status;
	private Integer numberOfSolution;
	private Integer numberOfFailureSolution;
	private Integer numberOfSolutionAchieved;
	private Integer numberOfSuccessfulSolution;
	private GJaxbStatistic statistic;
	private GJaxbMessageType observation;
	private Boolean prospective;
	private String projectionSpaceId;

	public String getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(String value) {
		this.campaignId = value;
	}

	public String getCampaignName() {
		return campaignName;
	}

	public void setCampaignName(String value) {
		this.campaignName = value;
	}

	public void setStartedAt(XMLGregorianCalendar value) {
		this.startedAt = value;
	}

	public void setStatus(GJaxbStatusType value) {
		this.status = value;
	}

	public void setNumberOfSolution(Integer value) {
		this.numberOfSolution = value;
	}

	public Integer getNumberOfFailureSolution() {
		return numberOfFailureSolution;
	}

	public void setNumberOfFailureSolution(Integer value) {
		this.numberOfFailureSolution = value;
	}

	public Integer getNumberOfSolutionAchieved() {
		return numberOfSolutionAchieved;
	}

	public void setNumberOfSolutionAchieved(Integer value) {
		this.numberOfSolutionAchieved = value;
	}

	public Integer getNumberOfSuccessfulSolution() {
		return numberOfSuccessfulSolution;
	}

	public void setNumberOfSuccessfulSolution(Integer value) {
		this.numberOfSuccessfulSolution = value;
	}

	public GJaxbStatistic getStatistic() {
		return statistic;
	}

	public void setStatistic(GJaxbStatistic value) {
		this.statistic = value;
	}

	public void setObservation(GJaxbMessageType value) {
		this.observation = value;
	}

	/**
	 * This stub has no setter for prospective and never assigns it, so this always returns null.
	 * In a JAXB-generated class the value can be set or unmarshalled. startedAt, status,
	 * numberOfSolution and observation can be set here but not read back.
	 */
	public Boolean isProspective() {
		return prospective;
	}

	/**
	 * The field is never assigned in this stub, so this always returns null.
	 */
	public String getProjectionSpaceId() {
		return projectionSpaceId;
	}
}
