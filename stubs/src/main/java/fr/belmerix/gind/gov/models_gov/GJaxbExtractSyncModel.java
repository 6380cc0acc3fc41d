// Stand-in for the platform's GJaxbExtractSyncModel (governance models request): only the members this library calls.
package fr.belmerix.gind.gov.models_gov;

import javax.xml.namespace.QName;

import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

public class GJaxbExtractSyncModel {

	private GJaxbExtractSyncModel.ExtractionQuery extractionQuery;
	private GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace;

	public GJaxbExtractSyncModel.ExtractionQuery getExtractionQuery() {
		return extractionQuery;
	}

	public void setExtractionQuery(GJaxbExtractSyncModel.ExtractionQuery extractionQuery) {
		this.extractionQuery = extractionQuery;
	}

	public GJaxbSelectedKnowledgeSpace getSelectedKnowledgeSpace() {
		return selectedKnowledgeSpace;
	}

	public void setSelectedKnowledgeSpace(GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace) {
		this.selectedKnowledgeSpace = selectedKnowledgeSpace;
	}

	public static class ExtractionQuery {

		/** The meta-model package asked for. */
		private QName _package;

		public void setPackage(QName _package) {
			this._package = _package;
		}
	}
}
