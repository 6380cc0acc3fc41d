// Stand-in for the platform's GJaxbGetEdgeResponse (governance core response): the edge found, null when absent.
package fr.belmerix.gind.gov.core_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;

public class GJaxbGetEdgeResponse {

	private GJaxbEdge edge;

	public GJaxbEdge getEdge() {
		return edge;
	}

	public void setEdge(GJaxbEdge edge) {
		this.edge = edge;
	}
}
