// Stand-in for the platform's GJaxbFindCampaignByNameResponse (campaign-manager request/response data class): only the members this library calls.
package fr.belmerix.gind.campaign.manager.client.data;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;

public class GJaxbFindCampaignByNameResponse {

	private GJaxbCampaign campaign;

	public GJaxbCampaign getCampaign() {
		return campaign;
	}

	public void setCampaign(GJaxbCampaign value) {
		this.campaign = value;
	}
}
