/*
 * Environment_Component is a concrete asset that adds nothing to Asset. It can be rebuilt from an
 * existing node through a protected constructor, while its two public constructors create it from
 * a name and status, with or without initial properties.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

public class Environment_Component extends Asset<Environment_Component>{

    protected Environment_Component(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
        super(model, ucm);
    }

    public Environment_Component(final String name, final GJaxbStatusType status, final UsecaseModelManager ucm, final GJaxbProperty[] properties) throws Exception {
        super(name, status, ucm, properties);
    }

    public Environment_Component(final String name, final GJaxbStatusType status, final UsecaseModelManager ucm) throws Exception {
        super(name, status,ucm);
    }


}
