/*
 * Edge from a process node to any collaborative node; Solution uses it to tie itself to the plan's
 * objectives manager. Construction follows the other process edges: the superclass wraps or
 * creates the GJaxbEdge, then the mode is set to ASSOCIATION. The target type here is the broader
 * AbstractCollaborativeNodeModel, so the target need not be a process node.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeEdgeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.AbstractProcessGraphModel;

public class Solves extends AbstractCollaborativeEdgeModel<Solves> {
	private static final long serialVersionUID = 1L;

	public Solves(GJaxbEdge model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
		this.model.setMode(GJaxbRelationModeType.ASSOCIATION);
	}

	/**
	 * The endpoint forms reject a null source or target with an Exception; the name-only and
	 * wrap-only forms do no such check.
	 */
	public Solves(GJaxbEdge model, UsecaseModelManager ucm, AbstractProcessGraphModel<?> source, AbstractCollaborativeNodeModel<?> target) throws Exception {
		super(model, ucm, source, target);
		if (source == null)
			throw new Exception("Source cannot be null !!!");
		if (target == null)
			throw new Exception("Target cannot be null !!!");
		this.model.setMode(GJaxbRelationModeType.ASSOCIATION);
	}

	public Solves(String name, UsecaseModelManager ucm, GJaxbProperty... properties) throws Exception {
		super(name, ucm, properties);
		model.setMode(GJaxbRelationModeType.ASSOCIATION);
	}

	public Solves(String name, UsecaseModelManager ucm, AbstractProcessGraphModel<?> source, AbstractCollaborativeNodeModel<?> target) throws Exception {
		super(name, ucm, source, target);
		if (source == null)
			throw new Exception("Source cannot be null !!!");
		if (target == null)
			throw new Exception("Target cannot be null !!!");
		model.setMode(GJaxbRelationModeType.ASSOCIATION);
	}

	@Override
	public String toString() {
		// Renders "name (typeLocalPart) : source -> target", using "(null)" where an end is not
		// set on the wrapped edge.
		String res = GenericModelHelper.getName(model) + " (" + model.getType().getLocalPart() + ") : ";
		res += (this.getModel().getSource() != null) ? GenericModelHelper.getName(this.getModel().getSource()) : "(null)";
		res += " -> ";
		res += (this.getModel().getTarget() != null) ? GenericModelHelper.getName(this.getModel().getTarget()) : "(null)";
		return res;
	}
}
