/*
 * Asset is the abstract, self-typed root of context elements built on the collaborative model
 * base. Its three protected constructors only forward a name, status, manager and optional
 * properties, or an existing graph node, to that base, and add no state or behaviour of their own.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeModel;

public abstract class Asset<T extends Asset<?>>  extends AbstractCollaborativeModel<T> {

    protected Asset(final String name, final GJaxbStatusType status, final UsecaseModelManager ucm, final GJaxbProperty[] properties) throws Exception {
        super(name, status,ucm,properties);
    }

    protected Asset(final String name, final GJaxbStatusType status, final UsecaseModelManager ucm) throws Exception {
        super(name, status,ucm);
    }

    protected Asset(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
        super(model, ucm);
    }
}
