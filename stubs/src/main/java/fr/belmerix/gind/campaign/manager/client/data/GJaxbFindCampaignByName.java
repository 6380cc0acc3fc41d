// Stand-in for the platform's GJaxbFindCampaignByName (campaign-manager request/response data class): only the members this library calls.
package fr.belmerix.gind.campaign.manager.client.data;

public class GJaxbFindCampaignByName {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}
}
