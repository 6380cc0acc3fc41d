/*
 * Ordering edge between two process nodes, built like the other process edges. The superclass runs
 * first, then the mode is set to ASSOCIATION, and the endpoint constructors demand non-null ends.
 * On top of that it offers an equality test by endpoint ids. Start_Event and End_Event rely on
 * that test to keep their flow lists free of two edges joining the same pair of nodes.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeEdgeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.AbstractProcessGraphModel;

import java.util.Objects;

public class Sequence_Flow extends AbstractCollaborativeEdgeModel<Sequence_Flow> {
	private static final long serialVersionUID = 1L;

	public Sequence_Flow(GJaxbEdge model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
		this.model.setMode(GJaxbRelationModeType.ASSOCIATION);
	}

	public Sequence_Flow(GJaxbEdge model, UsecaseModelManager ucm, AbstractProcessGraphModel<?> source,
			AbstractProcessGraphModel<?> target) throws Exception {
		super(model, ucm, source, target);
		if (source == null)
			throw new Exception("Source cannot be null !!!");
		if (target == null)
			throw new Exception("Target cannot be null !!!");
		this.model.setMode(GJaxbRelationModeType.ASSOCIATION);
	}

	public Sequence_Flow(String name, UsecaseModelManager ucm, GJaxbProperty... properties) throws Exception {
		super(name, ucm, properties);
		model.setMode(GJaxbRelationModeType.ASSOCIATION);
	}

	public Sequence_Flow(String name, UsecaseModelManager ucm, AbstractProcessGraphModel<?> source,
			AbstractProcessGraphModel<?> target) throws Exception {
		super(name, ucm, source, target);
		if (source == null)
			throw new Exception("Source cannot be null !!!");
		if (target == null)
			throw new Exception("Target cannot be null !!!");
		model.setMode(GJaxbRelationModeType.ASSOCIATION);
	}

	/**
	 * True when other is non-null and both ends carry equal node ids, whatever the edges' own ids
	 * or names. For example, two distinct flows A->B match, while A->B and B->A do not. Missing
	 * ends compare as null, so two flows with no source and the same target also match.
	 */
	public boolean sameEnds(Sequence_Flow other) {
		return other != null
				&& Objects.equals(endId(this.getModel().getSource()), endId(other.getModel().getSource()))
				&& Objects.equals(endId(this.getModel().getTarget()), endId(other.getModel().getTarget()));
	}

	/**
	 * Maps an absent end to null so Objects.equals can compare ids without a separate null check.
	 */
	private static String endId(GJaxbNode node) {
		return node == null ? null : node.getId();
	}

	@Override
	public String toString() {
		// A missing source or target shows as "(null)" instead of failing on the name lookup.
		String res = GenericModelHelper.getName(model) + " (" + model.getType().getLocalPart() + ") : ";
		res += (this.getModel().getSource() != null) ? GenericModelHelper.getName(this.getModel().getSource())
				: "(null)";
		res += " -> ";
		res += (this.getModel().getTarget() != null) ? GenericModelHelper.getName(this.getModel().getTarget())
				: "(null)";
		return res;
	}
}
