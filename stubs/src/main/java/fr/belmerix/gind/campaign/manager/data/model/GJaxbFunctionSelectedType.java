// Stand-in for the platform's GJaxbFunctionSelectedType (campaign-manager data class): only the members this library calls.
package fr.belmerix.gind.campaign.manager.data.model;

public class GJaxbFunctionSelectedType {

	private String functionId;

	public String getFunctionId() {
		return functionId;
	}
}
