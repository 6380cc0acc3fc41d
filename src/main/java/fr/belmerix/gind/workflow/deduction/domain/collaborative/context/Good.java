/*
 * Good is a concrete actor with no members of its own. None of its protected constructors takes
 * expertise-function pairs, so functions can only be attached afterwards through
 * addProvidedFunctions.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

public class Good  extends Actor<Good> {

    protected Good(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
        super(model, ucm);
    }

    protected Good(final String name, final GJaxbStatusType status, final UsecaseModelManager ucm, final GJaxbProperty[] properties) throws Exception {
        super(name, status, ucm, properties);
    }

    protected Good(final String name, final GJaxbStatusType status, final UsecaseModelManager ucm) throws Exception {
        super(name, status,ucm);
    }
}
