// Stand-in for the platform's GJaxbTask (human-task data class): only the members this library calls.
package fr.belmerix.gind.humantask;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

public class GJaxbTask {

	private GJaxbTask.PlansEdge plansEdge;
	private GJaxbNode node;

	public GJaxbTask.PlansEdge getPlansEdge() {
		return plansEdge;
	}

	public GJaxbNode getNode() {
		return node;
	}

	public static class PlansEdge {

		private GJaxbEdge edge;

		public GJaxbEdge getEdge() {
			return edge;
		}
	}
}
