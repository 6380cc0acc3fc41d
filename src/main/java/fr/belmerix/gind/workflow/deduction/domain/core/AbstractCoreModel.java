/*
 * Base for core node models. Each constructor hands its arguments unchanged to AbstractNodeModel,
 * and getType builds the node's type from the runtime class's simple name through
 * GenericModelHelper.core.
 */
package fr.belmerix.gind.workflow.deduction.domain.core;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

import javax.xml.namespace.QName;

public abstract class AbstractCoreModel<T extends AbstractCoreModel<?>> extends AbstractNodeModel<T> {

    public AbstractCoreModel(GJaxbNode model, UsecaseModelManager ucmm) throws Exception {
        super(model, ucmm);
    }

    public AbstractCoreModel(String name, GJaxbStatusType status, UsecaseModelManager ucmm, GJaxbProperty... properties) throws Exception {
        super(name, status, ucmm, properties);
    }

    public AbstractCoreModel(String name, GJaxbStatusType status, UsecaseModelManager ucmm) throws Exception {
        super(name, status, ucmm);
    }

    @Override
    public QName getType() {
        // Uses getClass() rather than a fixed name, so each subclass reports its own type: a
        // Forecast yields core("Forecast"), not "Datasource". Renaming a subclass changes the type
        // it reports.
        return GenericModelHelper.core(this.getClass().getSimpleName());
    }
}
