// Stand-in for the platform's GJaxbGetEdge (governance core request): only the members this library calls.
package fr.belmerix.gind.gov.core_gov;

import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

public class GJaxbGetEdge {

	/** The scoped id (Neo4JId.createIdUsingCollaboration). */
	private String id;
	private GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public GJaxbSelectedKnowledgeSpace getSelectedKnowledgeSpace() {
		return selectedKnowledgeSpace;
	}

	public void setSelectedKnowledgeSpace(GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace) {
		this.selectedKnowledgeSpace = selectedKnowledgeSpace;
	}
}
