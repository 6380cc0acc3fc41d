/*
 * Role is a concrete collaborative model with no state of its own, built only from an existing
 * graph node and its use-case manager.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeModel;

public class Role extends AbstractCollaborativeModel<Role> {
    protected Role(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
        super(model,ucm);
    }
}
