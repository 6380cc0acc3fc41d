package fr.belmerix.gind.workflow.deduction.domain.uml.edges;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.AbstractEdgeModel;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

import javax.xml.namespace.QName;

/**
 * Base of the UML edges. The edge type comes from the concrete subclass name, so renaming a
 * subclass changes the type it reports.
 */
public abstract class AbstractUMLEdgeModel<T extends AbstractUMLEdgeModel<?>> extends AbstractEdgeModel<T> {
    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * The Constructor.
     *
     * @param model
     * @param ucmm
     * @param source
     * @param target
     * @throws Exception
     */
    public AbstractUMLEdgeModel(GJaxbEdge model, UsecaseModelManager ucmm, AbstractNodeModel<?> source,
            AbstractNodeModel<?> target) throws Exception {
        super(model, ucmm, source, target);
    }

    /**
     * The Constructor.
     *
     * @param name
     * @param ucmm
     * @param properties
     * @throws Exception
     */
    public AbstractUMLEdgeModel(String name, UsecaseModelManager ucmm, GJaxbProperty... properties) throws Exception {
        super(name, ucmm, properties);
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
    public AbstractUMLEdgeModel(String name, UsecaseModelManager ucm, AbstractNodeModel<?> source, AbstractNodeModel<?> target)
            throws Exception {
        super(name, ucm, source, target);
    }

    /**
     * Gets the value of the type property.
     *
     * @return
     *         possible object is
     *         {@link QName }
     */
    @Override
    public QName getType() {
        // The simple class name becomes the local part of the UML type. For example, Compose
        // yields uml("Compose"). No subclass needs to override this.
        return GenericModelHelper.uml(getClass().getSimpleName());
    }
}
