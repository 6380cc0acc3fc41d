/*
 * Edge model for an exception path between two process nodes, carrying an optional Actuality kept
 * as actualityError. The four constructors differ only in how the superclass gets its GJaxbEdge:
 * wrapping one or building one from a name, with or without endpoints. Each of them then sets the
 * relation mode to ASSOCIATION. The error actuality is held only in this object's field and never
 * written into the edge model, so it is not carried by anything built from getModel().
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeEdgeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Actuality;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.AbstractProcessGraphModel;

public class Exception_Flow extends AbstractCollaborativeEdgeModel<Exception_Flow> {
	private static final long serialVersionUID = 1L;
	private Actuality actualityError;

	public Exception_Flow(GJaxbEdge model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
		this.model.setMode(GJaxbRelationModeType.ASSOCIATION);
	}

	/**
	 * Only the endpoint forms check their ends: a null source or target raises an Exception after
	 * super has run, while the name-only and wrap-only forms leave the endpoints to the
	 * superclass.
	 */
	public Exception_Flow(GJaxbEdge model, UsecaseModelManager ucm, AbstractProcessGraphModel<?> source, AbstractProcessGraphModel<?> target) throws Exception {
		super(model, ucm, source, target);
		if (source == null)
			throw new Exception("Source cannot be null !!!");
		if (target == null)
			throw new Exception("Target cannot be null !!!");
		this.model.setMode(GJaxbRelationModeType.ASSOCIATION);
	}

	public Exception_Flow(String name, UsecaseModelManager ucm, GJaxbProperty... properties) throws Exception {
		super(name, ucm, properties);
		model.setMode(GJaxbRelationModeType.ASSOCIATION);
	}

	public Exception_Flow(String name, UsecaseModelManager ucm, AbstractProcessGraphModel<?> source, AbstractProcessGraphModel<?> target) throws Exception {
		super(name, ucm, source, target);
		if (source == null)
			throw new Exception("Source cannot be null !!!");
		if (target == null)
			throw new Exception("Target cannot be null !!!");
		model.setMode(GJaxbRelationModeType.ASSOCIATION);
	}

	public Actuality getActualityError() {
		return actualityError;
	}

	/**
	 * Replaces any previous value; null is allowed.
	 */
	public void setActualityError(Actuality actualityError) {
		this.actualityError = actualityError;
	}

	@Override
	public String toString() {
		// Same text layout as the other process edges: edge name, the local part of its type in
		// parentheses, then the source and target names joined by " -> ", with "(null)" for a
		// missing end.
		String res = GenericModelHelper.getName(model) + " (" + model.getType().getLocalPart() + ") : ";
		res += (this.getModel().getSource() != null) ? GenericModelHelper.getName(this.getModel().getSource()) : "(null)";
		res += " -> ";
		res += (this.getModel().getTarget() != null) ? GenericModelHelper.getName(this.getModel().getTarget()) : "(null)";
		return res;
	}
}
