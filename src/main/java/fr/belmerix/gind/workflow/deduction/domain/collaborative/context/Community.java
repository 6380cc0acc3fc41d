/*
 * Community is a concrete actor whose self-referential type parameter is itself. Its constructors
 * pass a name, status and manager with either properties or expertise-function pairs, or an
 * existing node, up to Actor. Initiative.setActor treats any actor that is not a Person, including
 * a Community, as a community when filling its properties.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Expertise;

import java.util.Map;

public class Community extends Actor<Community> {

    protected Community(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
        super(model, ucm);
    }

    protected Community(String name, final GJaxbStatusType status, final UsecaseModelManager ucm, Map.Entry<Expertise, Function>... functions) throws Exception {
        super(name, status, ucm, functions);
    }

    protected Community(final String name, final GJaxbStatusType status, final UsecaseModelManager ucm, final GJaxbProperty[] properties) throws Exception {
        super(name, status, ucm, properties);
    }

    protected Community(final String name, final GJaxbStatusType status, final UsecaseModelManager ucm) throws Exception {
        super(name, status,ucm);
    }


}
