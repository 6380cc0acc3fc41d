// Stand-in for the platform's GJaxbQuery (governance core request): only the members this library calls,
// plus the multiple-results flag set by CoreGovClient.multipleQuery.
package fr.belmerix.gind.gov.core_gov;

import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

public class GJaxbQuery {

	private String query;
	private GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace;
	/** True to get one generic model per result row (GJaxbQueryResponse.getMultiple()). */
	private boolean multiple;

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public GJaxbSelectedKnowledgeSpace getSelectedKnowledgeSpace() {
		return selectedKnowledgeSpace;
	}

	public void setSelectedKnowledgeSpace(GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace) {
		this.selectedKnowledgeSpace = selectedKnowledgeSpace;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}
}
