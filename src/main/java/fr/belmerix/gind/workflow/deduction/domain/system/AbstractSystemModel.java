/*
 * Base for system node models, mirroring the core base. Each constructor forwards its arguments
 * unchanged to AbstractNodeModel, and getType builds the type from the runtime class's simple name
 * through GenericModelHelper.system.
 */
package fr.belmerix.gind.workflow.deduction.domain.system;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

import javax.xml.namespace.QName;

public abstract class AbstractSystemModel<T extends AbstractSystemModel<?>> extends AbstractNodeModel<T> {

    public AbstractSystemModel(GJaxbNode model, UsecaseModelManager ucmm) throws Exception {
        super(model, ucmm);
    }

    public AbstractSystemModel(String name, GJaxbStatusType status, UsecaseModelManager ucmm, GJaxbProperty... properties) throws Exception {
        super(name, status, ucmm, properties);
    }

    public AbstractSystemModel(String name, GJaxbStatusType status, UsecaseModelManager ucmm) throws Exception {
        super(name, status, ucmm);
    }

    @Override
    public QName getType() {
        // Reads the runtime class, so a User reports system("User"). Any added or renamed subclass
        // gets a type from its own simple name without overriding this method.
        return GenericModelHelper.system(this.getClass().getSimpleName());
    }
}
