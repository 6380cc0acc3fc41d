/*
 * System node model with no behaviour of its own. The constructors forward to AbstractSystemModel,
 * and its type is built from "User".
 */
package fr.belmerix.gind.workflow.deduction.domain.system;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

/**
 * Only this package or subclasses can create instances, because every constructor is protected.
 */
public class User extends AbstractSystemModel<User> {

    protected User(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty[] properties) throws Exception {
        super(name, status, ucm, properties);
    }

    protected User(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
        super(name, status, ucm);
    }

    protected User(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
        super(model, ucm);
    }
}
