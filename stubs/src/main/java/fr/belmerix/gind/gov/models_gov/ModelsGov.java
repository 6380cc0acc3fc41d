// Stand-in for the platform's ModelsGov (governance models service interface): only the operations this library calls.
package fr.belmerix.gind.gov.models_gov;

import fr.belmerix.gind.gov.core_gov.FaultMessage;

public interface ModelsGov {

	/** Stores the model's nodes and edges (replacing those with the same ids); queryable at once. */
	void publishSyncModel(GJaxbPublishSyncModel parameters) throws FaultMessage;

	/** The model of the selected knowledge space. */
	GJaxbExtractSyncModelResponse extractSyncModel(GJaxbExtractSyncModel parameters) throws FaultMessage;
}
