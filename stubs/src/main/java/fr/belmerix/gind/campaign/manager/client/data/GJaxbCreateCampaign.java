// Stand-in for the platform's GJaxbCreateCampaign (campaign-manager request/response data class): only the members this library calls.
package fr.belmerix.gind.campaign.manager.client.data;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

public class GJaxbCreateCampaign {

	private GJaxbCampaign campaign;
	private GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace;

	public GJaxbCampaign getCampaign() {
		return campaign;
	}

	public void setCampaign(GJaxbCampaign value) {
		this.campaign = value;
	}

	public GJaxbSelectedKnowledgeSpace getSelectedKnowledgeSpace() {
		return selectedKnowledgeSpace;
	}

	public void setSelectedKnowledgeSpace(GJaxbSelectedKnowledgeSpace value) {
		this.selectedKnowledgeSpace = value;
	}
}
