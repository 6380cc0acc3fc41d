package fr.belmerix.gind.workflow.deduction.domain.uml.edges;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.AbstractProcessGraphModel;

public class Compose extends AbstractUMLEdgeModel<Compose> {
    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * The Constructor.
     *
     * @param model
     * @param ucm
     * @param source
     * @param target
     * @throws Exception
     */
    public Compose(GJaxbEdge model, UsecaseModelManager ucm, AbstractNodeModel<?> source, AbstractNodeModel<?> target) throws Exception {
        super(model, ucm, source, target);
    }

    /**
     * The Constructor.
     *
     * @param name
     * @param ucm
     * @param properties
     * @throws Exception
     */
    public Compose(String name, UsecaseModelManager ucm, GJaxbProperty... properties) throws Exception {
        super(name, ucm, properties);
    }

    /**
     * The Constructor.
     *
     * @param name
     * @param ucm
     * @param source
     * @param target
     * @throws Exception
     */
    public Compose(String name, UsecaseModelManager ucm, AbstractProcessGraphModel<?> source, AbstractProcessGraphModel<?> target)
            throws Exception {
        // Only the name-based super constructor is used here. The composition mode and both
        // endpoints are then applied to the model that the base class has just built.
        super(name, ucm);
        // Only this constructor marks the edge as a composition. The other two leave the mode as
        // the base class or the given model sets it.
        model.setMode(GJaxbRelationModeType.COMPOSITION);
        setSource(source);
        setTarget(target);
    }

    // no initializer: the super constructor may already have set it
    private AbstractNodeModel<?> source;

    @Override
    public AbstractNodeModel<?> getSource() {
        return source;
    }

    /**
     * Both the field and the wrapped edge are updated, so getSource and the model's source always
     * refer to the same node.
     */
    @Override
    public void setSource(AbstractNodeModel<?> source) {
        this.source = source;
        // A null source fails here on getModel, after the field has already been assigned.
        this.model.setSource(source.getModel());
    }

    private AbstractNodeModel<?> target;

    @Override
    public AbstractNodeModel<?> getTarget() {
        return target;
    }

    /**
     * Follows the same rule as setSource. A null target fails on getModel after this.target is
     * set.
     */
    @Override
    public void setTarget(AbstractNodeModel<?> target) {
        this.target = target;
        this.model.setTarget(target.getModel());
    }
}
