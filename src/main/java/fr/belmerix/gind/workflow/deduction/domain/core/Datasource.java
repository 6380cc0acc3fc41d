/*
 * Core node model with no behaviour of its own. Its three protected constructors pass straight to
 * AbstractCoreModel, and its type is built from its class name, "Datasource".
 */
package fr.belmerix.gind.workflow.deduction.domain.core;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

/**
 * The class is concrete, but its constructors are protected, so only this package or subclasses
 * such as Forecast and Sensor can create instances.
 */
public class Datasource extends AbstractCoreModel<Datasource> {

    protected Datasource(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty[] properties) throws Exception {
        super(name, status, ucm, properties);
    }

    protected Datasource(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
        super(name, status, ucm);
    }

    protected Datasource(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
        super(model, ucm);
    }
}
