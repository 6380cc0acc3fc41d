// Stand-in for the platform's GJaxbGetNodeResponse (governance core response): the node found, null when absent.
package fr.belmerix.gind.gov.core_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

public class GJaxbGetNodeResponse {

	private GJaxbNode node;

	public GJaxbNode getNode() {
		return node;
	}

	public void setNode(GJaxbNode node) {
		this.node = node;
	}
}
