// Stand-in for the platform's GenericModelManager (generic-model helpers): only the members this library calls.
package fr.belmerix.gind.models.generic.modeler.generic_model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

/**
 * A view over one or several models. Every query reads the models as they are now and returns a
 * new list, which the caller may change without touching the models.
 */
public class GenericModelManager {

	private final List<GJaxbGenericModel> models = new ArrayList<>();

	public GenericModelManager(GJaxbGenericModel... models) {
		if (models != null) {
			Arrays.stream(models).filter(m -> m != null).forEach(this.models::add);
		}
	}

	/** The wrapped models, in the order given. */
	public List<GJaxbGenericModel> getModels() {
		return models;
	}

	/** Edges of all models whose target has the node's id. */
	public List<GJaxbEdge> findInputEdgesOfNode(GJaxbNode node) {
		List<GJaxbEdge> res = new ArrayList<>();
		if (node == null || node.getId() == null) {
			return res;
		}
		for (GJaxbGenericModel model : models) {
			for (GJaxbEdge edge : model.getEdge()) {
				if (edge != null && edge.getTarget() != null && node.getId().equals(edge.getTarget().getId())) {
					res.add(edge);
				}
			}
		}
		return res;
	}

	/** Edges of all models whose source has the node's id. */
	public List<GJaxbEdge> findOutputEdgesOfNode(GJaxbNode node) {
		List<GJaxbEdge> res = new ArrayList<>();
		if (node == null || node.getId() == null) {
			return res;
		}
		for (GJaxbGenericModel model : models) {
			for (GJaxbEdge edge : model.getEdge()) {
				if (edge != null && edge.getSource() != null && node.getId().equals(edge.getSource().getId())) {
					res.add(edge);
				}
			}
		}
		return res;
	}

	/** Nodes of all models of exactly that type. */
	public List<GJaxbNode> getNodesByType(QName type) {
		List<GJaxbNode> res = new ArrayList<>();
		for (GJaxbGenericModel model : models) {
			res.addAll(GenericModelHelper.findNodesByType(type, model.getNode()));
		}
		return res;
	}

	/** Edges of all models of exactly that type. */
	public List<GJaxbEdge> getEdgesByType(QName type) {
		List<GJaxbEdge> res = new ArrayList<>();
		for (GJaxbGenericModel model : models) {
			res.addAll(GenericModelHelper.findEdgesByType(type, model.getEdge()));
		}
		return res;
	}
}
