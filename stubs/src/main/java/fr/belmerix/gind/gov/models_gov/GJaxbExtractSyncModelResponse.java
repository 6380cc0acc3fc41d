// Stand-in for the platform's GJaxbExtractSyncModelResponse (governance models response): only the members this library calls.
package fr.belmerix.gind.gov.models_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;

public class GJaxbExtractSyncModelResponse {

	private GJaxbGenericModel genericModel;

	public GJaxbGenericModel getGenericModel() {
		return genericModel;
	}

	public void setGenericModel(GJaxbGenericModel genericModel) {
		this.genericModel = genericModel;
	}
}
