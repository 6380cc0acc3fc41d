// Stand-in for the platform's ModelsGovImpl (governance models service): publishes into, and extracts from, the
// same embedded graph store (GovStore) as the core service of its governance address.
package fr.belmerix.gind.gov.models.service;

import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.core.service.GovStore;
import fr.belmerix.gind.gov.core_gov.FaultMessage;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractSyncModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.gov.models_gov.ModelsGov;

public class ModelsGovImpl implements ModelsGov {

	private final GovStore store;
	/** Reads the same store, for extractions. */
	private final CoreGovImpl core;

	public ModelsGovImpl(GovStore store) {
		this.store = store;
		this.core = new CoreGovImpl(store);
	}

	@Override
	public void publishSyncModel(GJaxbPublishSyncModel parameters) throws FaultMessage {
		if (parameters.getGenericModel() == null) {
			throw new FaultMessage("No model to publish");
		}
		store.inTransaction(parameters.getSelectedKnowledgeSpace(), tx -> {
			GovStore.publish(tx, parameters.getGenericModel(), parameters.getSelectedKnowledgeSpace());
			return null;
		});
	}

	/**
	 * The whole model of the knowledge space: every node and every edge. The extraction package is not used
	 * to filter (this stand-in keeps no meta-model registry); callers pick their nodes from the result.
	 */
	@Override
	public GJaxbExtractSyncModelResponse extractSyncModel(GJaxbExtractSyncModel parameters) throws FaultMessage {
		GJaxbQuery query = new GJaxbQuery();
		query.setQuery("MATCH (n) OPTIONAL MATCH (n)-[r]->() RETURN n, r");
		query.setSelectedKnowledgeSpace(parameters.getSelectedKnowledgeSpace());
		GJaxbExtractSyncModelResponse response = new GJaxbExtractSyncModelResponse();
		response.setGenericModel(core.query(query).getSingle().getGenericModel());
		return response;
	}
}
