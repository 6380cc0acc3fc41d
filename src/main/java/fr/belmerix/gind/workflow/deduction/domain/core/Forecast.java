/*
 * Datasource subtype with no behaviour of its own. The constructors forward to Datasource, and
 * because getType reads the runtime class, this type is built from "Forecast".
 */
package fr.belmerix.gind.workflow.deduction.domain.core;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

/**
 * Only this package or subclasses can create instances, because every constructor is protected.
 */
public class Forecast extends Datasource {

    protected Forecast(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty[] properties) throws Exception {
        super(name, status, ucm, properties);
    }

    protected Forecast(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
        super(name, status, ucm);
    }

    protected Forecast(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
        super(model, ucm);
    }
}
