/*
 * Datasource subtype that only forwards its constructors to Datasource. Its type is built from the
 * runtime class name, "Sensor", through the inherited getType.
 */
package fr.belmerix.gind.workflow.deduction.domain.core;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

public class Sensor extends Datasource {

    protected Sensor(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty[] properties) throws Exception {
        super(name, status, ucm, properties);
    }

    protected Sensor(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
        super(name, status, ucm);
    }

    /**
     * Builds from an existing GJaxbNode rather than from a name and a status.
     */
    protected Sensor(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
        super(model, ucm);

    }
}
