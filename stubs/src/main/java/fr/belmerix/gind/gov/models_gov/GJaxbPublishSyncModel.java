// Stand-in for the platform's GJaxbPublishSyncModel (governance models request): only the members this library calls.
package fr.belmerix.gind.gov.models_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

public class GJaxbPublishSyncModel {

	private GJaxbGenericModel genericModel;
	private GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace;

	public GJaxbGenericModel getGenericModel() {
		return genericModel;
	}

	public void setGenericModel(GJaxbGenericModel genericModel) {
		this.genericModel = genericModel;
	}

	public GJaxbSelectedKnowledgeSpace getSelectedKnowledgeSpace() {
		return selectedKnowledgeSpace;
	}

	public void setSelectedKnowledgeSpace(GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace) {
		this.selectedKnowledgeSpace = selectedKnowledgeSpace;
	}
}
