// Stand-in for the platform's GJaxbResourceType (campaign-manager data class): only the members this library calls.
package fr.belmerix.gind.campaign.manager.data.model;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;

public class GJaxbResourceType {

	private String name;
	private GJaxbGenericModel genericModel;

	public void setName(String value) {
		this.name = value;
	}

	public GJaxbGenericModel getGenericModel() {
		return genericModel;
	}

	public void setGenericModel(GJaxbGenericModel value) {
		this.genericModel = value;
	}
}
