/*
 * Wraps a generic-model edge as a collaborative edge and sets its relation mode to association for
 * each of the three ways it can be built: from an existing edge, from an edge plus source and
 * target node models, or from a name plus source and target.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeEdgeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeNodeModel;

public class Assigned_To extends AbstractCollaborativeEdgeModel<Assigned_To> {

    private static final long serialVersionUID = 1L;

    public Assigned_To(GJaxbEdge model, UsecaseModelManager ucm) throws Exception {
        super(model, ucm);
        // The mode is set after the superclass constructor returns, so it replaces whatever mode
        // the supplied edge already carried.
        this.model.setMode(GJaxbRelationModeType.ASSOCIATION);
    }

    public Assigned_To(GJaxbEdge model, UsecaseModelManager ucm, AbstractCollaborativeNodeModel<?> source, AbstractCollaborativeNodeModel<?> target)
            throws Exception {
        super(model, ucm, source, target);
        this.model.setMode(GJaxbRelationModeType.ASSOCIATION);
    }

    public Assigned_To(String name, UsecaseModelManager ucm, AbstractCollaborativeNodeModel<?> source, AbstractCollaborativeNodeModel<?> target)
            throws Exception {
        super(name, ucm, source, target);
        this.model.setMode(GJaxbRelationModeType.ASSOCIATION);
    }

}
