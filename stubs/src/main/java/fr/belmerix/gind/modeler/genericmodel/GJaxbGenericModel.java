// Stand-in for the platform's GJaxbGenericModel (generic-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.genericmodel;

import java.util.ArrayList;
import java.util.List;

public class GJaxbGenericModel {

	private List<GJaxbNode> node;
	private List<GJaxbEdge> edge;
	private String name;
	private String instanceId;
	private GJaxbGenericModel.GlobalProperties globalProperties;

	public List<GJaxbNode> getNode() {
		if (node == null) {
			node = new ArrayList<>();
		}
		return node;
	}

	public List<GJaxbEdge> getEdge() {
		if (edge == null) {
			edge = new ArrayList<>();
		}
		return edge;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public void setGlobalProperties(GJaxbGenericModel.GlobalProperties globalProperties) {
		this.globalProperties = globalProperties;
	}

	public static class GlobalProperties {
	}
}
