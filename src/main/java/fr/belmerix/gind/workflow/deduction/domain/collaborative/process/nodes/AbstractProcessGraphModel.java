/*
 * Common base for process graph nodes. It passes construction straight to the collaborative node
 * base and derives each node's type from its concrete class.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeNodeModel;

import javax.xml.namespace.QName;

public abstract class AbstractProcessGraphModel<T extends AbstractProcessGraphModel<?>> extends AbstractCollaborativeNodeModel<T> {

    public AbstractProcessGraphModel(GJaxbNode model, UsecaseModelManager ucmm) throws Exception {
        super(model, ucmm);
    }

    public AbstractProcessGraphModel(String name, GJaxbStatusType status, UsecaseModelManager ucmm, GJaxbProperty... properties) throws Exception {
        super(name, status, ucmm, properties);
    }

    public AbstractProcessGraphModel(String name, GJaxbStatusType status, UsecaseModelManager ucmm) throws Exception {
        super(name, status, ucmm);
    }
 
    @Override
    public QName getType() {
        // The type name is the runtime class's simple name, so an End_Event yields
        // collab("End_Event"). Renaming a subclass therefore changes its type, and a subclass
        // whose type must differ from its name overrides this, as ProcessStock does.
        return GenericModelHelper.collab(this.getClass().getSimpleName());
    }
}
