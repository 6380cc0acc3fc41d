// Stand-in for the platform's CampaignManagerItf (campaign-manager service interface): only the operations this library calls.
package fr.belmerix.gind.campaign.manager;

import fr.belmerix.gind.campaign.manager.client.data.GJaxbAddSolution;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbAddSolutionResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbCreateCampaign;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbCreateCampaignResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbFindCampaignByName;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbFindCampaignByNameResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbUpdateCampaign;

public interface CampaignManagerItf {

	/** The campaign with that name, or a response holding no campaign. */
	GJaxbFindCampaignByNameResponse findCampaignByName(GJaxbFindCampaignByName request) throws CampaignFault;

	/** Stores a new campaign and answers its new id. */
	GJaxbCreateCampaignResponse createCampaign(GJaxbCreateCampaign request) throws CampaignFault;

	/** Replaces the stored campaign that has the same id. */
	void updateCampaign(GJaxbUpdateCampaign request) throws CampaignFault;

	/** Stores a solution of a campaign and answers its new id. */
	GJaxbAddSolutionResponse addSolution(GJaxbAddSolution request) throws CampaignFault;
}
