// Stand-in for the platform's GJaxbUpdateNode (governance core request): only the members this library calls.
package fr.belmerix.gind.gov.core_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

public class GJaxbUpdateNode {

	private GJaxbNode node;
	private GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace;

	public GJaxbNode getNode() {
		return node;
	}

	public void setNode(GJaxbNode node) {
		this.node = node;
	}

	public GJaxbSelectedKnowledgeSpace getSelectedKnowledgeSpace() {
		return selectedKnowledgeSpace;
	}

	public void setSelectedKnowledgeSpace(GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace) {
		this.selectedKnowledgeSpace = selectedKnowledgeSpace;
	}
}
