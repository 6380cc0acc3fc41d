/*
 * Wraps a generic-model edge together with its metamodel relation, which is looked up by the
 * subclass's getType(). One set of constructors creates a fresh edge concept, sets its properties
 * and name and registers it with the manager. Another wraps an existing edge and registers it only
 * when a manager is given. Source and target are stored on the edge as underlying nodes, and the
 * getters resolve them back to node wrappers by id through the manager. Because getType() is
 * called from the constructors, subclass implementations run before the subclass's own fields are
 * initialised.
 */
package fr.belmerix.gind.workflow.deduction.domain;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

import java.io.Serializable;

import javax.xml.namespace.QName;

public abstract class AbstractEdgeModel<T extends AbstractEdgeModel<?>> extends AbstractModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The wrapped edge, which holds the name property and the source and target nodes.
	 */
	protected GJaxbEdge model;
	protected GJaxbRelation metaModel;

	/**
	 * Passing null endpoints leaves the wrapped edge's existing source and target as they are.
	 */
	protected AbstractEdgeModel(GJaxbEdge model, UsecaseModelManager ucmm) throws Exception {
		this(model, ucmm, null, null);
	}

	/**
	 * Each given property is matched by name on the new edge and its value is copied. The name is
	 * written afterwards, so a "name" entry among the properties is overwritten. This constructor
	 * registers the edge without checking for a null manager.
	 */
	protected AbstractEdgeModel(String name, UsecaseModelManager ucmm, GJaxbProperty... properties) throws Exception {
		super(ucmm);
		this.metaModel = EffectiveMetaModelPluginManager.getInstance().getRelationByType(getType());
		// on crée la node instance à partir du modèle
		this.model = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(getType());

		// on affecte les propriétés fourni
		if (properties != null) {
			for (GJaxbProperty property : properties) {
				GenericModelHelper.findProperty(property.getName(), model.getProperty(), true).setValue(property.getValue());
			}
		}

		// on affecte systématiquement le nom
		GenericModelHelper.findProperty("name", this.model.getProperty(), true).setValue(name);

		ucManager.addAll(this);
	}

	protected AbstractEdgeModel(String name, UsecaseModelManager ucmm, AbstractNodeModel<?> source, AbstractNodeModel<?> target)
			throws Exception {
		// The cast passes a null array, so no property is copied and only the name is set before
		// the endpoints.
		this(name, ucmm, (GJaxbProperty[]) null);

		// on défini les nodes source & target si fourni
		if (source != null) {
			setSource(source);
		}
		if (target != null) {
			setTarget(target);
		}
	}

	/**
	 * A null source or target is skipped rather than cleared, so the wrapped edge keeps its
	 * existing endpoint in that case.
	 */
	public AbstractEdgeModel(GJaxbEdge model, UsecaseModelManager ucmm, AbstractNodeModel<?> source, AbstractNodeModel<?> target)
			throws Exception {
		super(ucmm);
		this.model = model;
		this.metaModel = EffectiveMetaModelPluginManager.getInstance().getRelationByType(getType());

		// on défini les nodes source & target si fourni
		if (source != null) {
			setSource(source);
		}
		if (target != null) {
			setTarget(target);
		}

		if (ucManager != null) {
			ucManager.addAll(this);
		}
	}

	public UsecaseModelManager getUcManager() {
		return ucManager;
	}

	@Override
	public String getId() {
		return this.model.getId();
	}

	@Override
	public String getName() {
		return GenericModelHelper.findProperty("name", model.getProperty(), true).getValue();
	}

	@Override
	public void setName(String name) {
		GenericModelHelper.findProperty("name", model.getProperty(), true).setValue(name);
	}

	/**
	 * Needs a non-null manager that holds the node with the source's id, and returns whatever the
	 * manager resolves for that id.
	 */
	public AbstractNodeModel<?> getSource() throws Exception {
		if (this.model.getSource() == null) {
			return null;
		}
		return ucManager.findNodeInstanceById(model.getSource().getId());
	}

	/**
	 * Stores the node wrapper's underlying generic-model node, and null clears the source.
	 */
	public void setSource(AbstractNodeModel<?> source) {
		this.model.setSource(source != null ? source.getModel() : null);
	}

	public AbstractNodeModel<?> getTarget() throws Exception {
		if (this.model.getTarget() == null) {
			return null;
		}
		return ucManager.findNodeInstanceById(model.getTarget().getId());
	}

	public void setTarget(AbstractNodeModel<?> target) {
		this.model.setTarget(target != null ? target.getModel() : null);
	}

	public GJaxbEdge getModel() {
		return model;
	}

	@Override
	public abstract QName getType();

	@Override
	public void setUserData(String key, Object value) {
		model.setUserData(key, value);
	}

	@Override
	public GJaxbGenericModel getGenericModel() throws Exception {
		// A new model holding this edge and those of its two endpoints that are set; deduplication
		// handles a source equal to the target.
		GJaxbGenericModel gmodel = new GJaxbGenericModel();
		gmodel.getEdge().add(model);
		if (model.getSource() != null) {
			gmodel.getNode().add(model.getSource());
		}
		if (model.getTarget() != null) {
			gmodel.getNode().add(model.getTarget());
		}
		GenericModelHelper.deleteDuplicateNodes(gmodel.getNode());
		GenericModelHelper.deleteDuplicateEdges(gmodel.getEdge());
		return gmodel;
	}

	/**
	 * Renders "name (localType) : source -> target", using "(null)" for a missing endpoint.
	 * Checked exceptions from the name lookups are rethrown unchecked.
	 */
	public String toString() {
		try {

			String sourceName = getModel().getSource() != null ? GenericModelHelper.getName(getModel().getSource()) : "(null)";
			String targetName = getModel().getTarget() != null ? GenericModelHelper.getName(getModel().getTarget()) : "(null)";

			return GenericModelHelper.getName(model) + " (" + model.getType().getLocalPart() + ") : " + sourceName + " -> "
					+ targetName;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
