// Stand-in for the platform's CoreGovClient (governance core client helper): the core service of a governance
// address, and the single / multiple query shortcuts.
package fr.belmerix.gind.gov.core.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.core.service.GovStore;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.FaultMessage;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

public class CoreGovClient {

	private static final Map<String, CoreGov> CLIENTS = new HashMap<>();

	/** The core service of that address (the same instance for the same address). */
	public static synchronized CoreGov createClient(String address) {
		return CLIENTS.computeIfAbsent(address, a -> new CoreGovImpl(GovStore.forAddress(a)));
	}

	/** Every node and edge matched, merged in one model; null when nothing matched. */
	public static GJaxbGenericModel singleQuery(CoreGov core, String query, String collaborationName,
			String knowledgeSpaceName) throws FaultMessage {
		GJaxbQueryResponse response = core.query(request(query, collaborationName, knowledgeSpaceName, false));
		if (response == null || response.getSingle() == null || response.getSingle().getGenericModel() == null) {
			return null;
		}
		GJaxbGenericModel model = response.getSingle().getGenericModel();
		return model.getNode().isEmpty() && model.getEdge().isEmpty() ? null : model;
	}

	/** One model per result row (empty list when no row matched). */
	public static List<GJaxbGenericModel> multipleQuery(CoreGov core, String query, String collaborationName,
			String knowledgeSpaceName) throws FaultMessage {
		GJaxbQueryResponse response = core.query(request(query, collaborationName, knowledgeSpaceName, true));
		return response != null ? response.getMultiple() : new GJaxbQueryResponse().getMultiple();
	}

	private static GJaxbQuery request(String query, String collaborationName, String knowledgeSpaceName, boolean multiple) {
		GJaxbQuery request = new GJaxbQuery();
		request.setQuery(query);
		request.setMultiple(multiple);
		request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
		return request;
	}
}
