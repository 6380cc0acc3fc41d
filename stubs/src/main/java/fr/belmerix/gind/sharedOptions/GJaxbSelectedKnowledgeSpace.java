// Stand-in for the platform's GJaxbSelectedKnowledgeSpace (shared-options data class): the collaboration and
// knowledge space a request works on; only the members this library calls.
package fr.belmerix.gind.sharedOptions;

public class GJaxbSelectedKnowledgeSpace {

	private String collaborationName;
	private String knowledgeName;

	public String getCollaborationName() {
		return collaborationName;
	}

	public void setCollaborationName(String collaborationName) {
		this.collaborationName = collaborationName;
	}

	public String getKnowledgeName() {
		return knowledgeName;
	}

	public void setKnowledgeName(String knowledgeName) {
		this.knowledgeName = knowledgeName;
	}
}
