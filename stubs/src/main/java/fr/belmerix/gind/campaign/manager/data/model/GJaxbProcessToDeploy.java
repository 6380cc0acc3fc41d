// Stand-in for the platform's GJaxbProcessToDeploy (campaign-manager data class): only the members this library calls.
package fr.belmerix.gind.campaign.manager.data.model;

public class GJaxbProcessToDeploy {

	private String processId;
	private String processName;
	private GJaxbResourceType process;

	public void setProcessId(String value) {
		this.processId = value;
	}

	public void setProcessName(String value) {
		this.processName = value;
	}

	public GJaxbResourceType getProcess() {
		return process;
	}

	public void setProcess(GJaxbResourceType value) {
		this.process = value;
	}
}
