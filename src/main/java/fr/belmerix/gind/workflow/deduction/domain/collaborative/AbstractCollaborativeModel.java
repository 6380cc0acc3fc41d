/*
 * Base class for collaborative domain models built on AbstractNodeModel, created either from an
 * existing node or from a name, a status and optional properties. Its constructors only delegate
 * to the parent, and it fixes the type QName of every subclass.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

import javax.xml.namespace.QName;

/**
 * T is handed on to AbstractNodeModel as the type of the near instances it keeps.
 */
public abstract class AbstractCollaborativeModel<T extends AbstractCollaborativeModel<?>> extends AbstractNodeModel<T> {
    public AbstractCollaborativeModel(GJaxbNode model, UsecaseModelManager ucmm) throws Exception {
        super(model, ucmm);
    }

    public AbstractCollaborativeModel(String name, GJaxbStatusType status, UsecaseModelManager ucmm, GJaxbProperty... properties) throws Exception {
        super(name, status, ucmm, properties);
    }

    public AbstractCollaborativeModel(String name, GJaxbStatusType status, UsecaseModelManager ucmm) throws Exception {
        super(name, status, ucmm);
    }

    /**
     * The QName comes from GenericModelHelper.collab applied to the runtime class's simple name,
     * so each subclass gets its own type without overriding this method, and renaming a subclass
     * changes the type it reports.
     */
    @Override
    public QName getType() {
        return GenericModelHelper.collab(this.getClass().getSimpleName());
    }
}
