// Stand-in for the platform's GJaxbCreateCampaignResponse (campaign-manager request/response data class): only the members this library calls.
package fr.belmerix.gind.campaign.manager.client.data;

public class GJaxbCreateCampaignResponse {

	private String campaignId;

	public String getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(String value) {
		this.campaignId = value;
	}
}
