// Stand-in for the platform's campaign-manager service: an in-memory replacement implementing CampaignManagerItf.
package fr.belmerix.gind.campaign.manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import fr.belmerix.gind.campaign.manager.client.data.GJaxbAddSolution;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbAddSolutionResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbCreateCampaign;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbCreateCampaignResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbFindCampaignByName;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbFindCampaignByNameResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbUpdateCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignSolution;

/**
 * Keeps campaigns (by id, in creation order) and their solutions in memory. Ids are random UUIDs.
 * The stored objects are the ones given: callers share them, as they would share the state of
 * the remote service.
 */
public class InMemoryCampaignManager implements CampaignManagerItf {

	private final Map<String, GJaxbCampaign> campaigns = new LinkedHashMap<String, GJaxbCampaign>();
	private final Map<String, List<GJaxbCampaignSolution>> solutionsByCampaign = new LinkedHashMap<String, List<GJaxbCampaignSolution>>();

	@Override
	public synchronized GJaxbFindCampaignByNameResponse findCampaignByName(GJaxbFindCampaignByName request) throws CampaignFault {
		if (request == null || request.getName() == null) {
			throw new CampaignFault("a campaign name is required");
		}
		GJaxbFindCampaignByNameResponse response = new GJaxbFindCampaignByNameResponse();
		for (GJaxbCampaign campaign : campaigns.values()) {
			if (request.getName().equals(campaign.getCampaignName())) {
				response.setCampaign(campaign);
				break;
			}
		}
		return response;
	}

	@Override
	public synchronized GJaxbCreateCampaignResponse createCampaign(GJaxbCreateCampaign request) throws CampaignFault {
		if (request == null || request.getCampaign() == null) {
			throw new CampaignFault("a campaign is required");
		}
		GJaxbCampaign campaign = request.getCampaign();
		String id = UUID.randomUUID().toString();
		// The new id is written into the caller's own campaign object, so the caller can read it
		// there after the call. A call to the remote service sends a marshalled copy, and there
		// the id comes back only in the response.
		campaign.setCampaignId(id);
		campaigns.put(id, campaign);
		solutionsByCampaign.put(id, new ArrayList<GJaxbCampaignSolution>());
		GJaxbCreateCampaignResponse response = new GJaxbCreateCampaignResponse();
		response.setCampaignId(id);
		return response;
	}

	@Override
	public synchronized void updateCampaign(GJaxbUpdateCampaign request) throws CampaignFault {
		if (request == null || request.getCampaign() == null) {
			throw new CampaignFault("a campaign is required");
		}
		String id = request.getCampaign().getCampaignId();
		if (id == null || !campaigns.containsKey(id)) {
			throw new CampaignFault("unknown campaign: " + id);
		}
		campaigns.put(id, request.getCampaign());
	}

	@Override
	public synchronized GJaxbAddSolutionResponse addSolution(GJaxbAddSolution request) throws CampaignFault {
		if (request == null || request.getCampaignSolution() == null) {
			throw new CampaignFault("a campaign solution is required");
		}
		GJaxbCampaignSolution solution = request.getCampaignSolution();
		String campaignId = solution.getCampaignId();
		if (campaignId == null && request.getCampaign() != null) {
			campaignId = request.getCampaign().getCampaignId();
		}
		if (campaignId == null || !campaigns.containsKey(campaignId)) {
			throw new CampaignFault("unknown campaign: " + campaignId);
		}
		String id = UUID.randomUUID().toString();
		// As in createCampaign, the caller's own solution object receives the id. With the remote
		// service, only the response would carry it.
		solution.setCampaignSolutionId(id);
		solutionsByCampaign.get(campaignId).add(solution);
		GJaxbAddSolutionResponse response = new GJaxbAddSolutionResponse();
		response.setCampaignSolutionId(id);
		return response;
	}
}
