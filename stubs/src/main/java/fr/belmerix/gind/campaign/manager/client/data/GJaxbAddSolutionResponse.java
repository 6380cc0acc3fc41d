// Stand-in for the platform's GJaxbAddSolutionResponse (campaign-manager request/response data class): only the members this library calls.
package fr.belmerix.gind.campaign.manager.client.data;

public class GJaxbAddSolutionResponse {

	private String campaignSolutionId;

	public String getCampaignSolutionId() {
		return campaignSolutionId;
	}

	public void setCampaignSolutionId(String value) {
		this.campaignSolutionId = value;
	}
}
