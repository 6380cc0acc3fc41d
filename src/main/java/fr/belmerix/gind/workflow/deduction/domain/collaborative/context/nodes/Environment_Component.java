/*
 * Defines a node type that adds no behaviour of its own: each of its three constructors passes its
 * arguments unchanged to Asset, which takes this class as its own type argument.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

public class Environment_Component extends Asset<Environment_Component> {

    /**
     * Protected, so only this package or subclasses can build one from an existing GJaxbNode
     * model.
     */
    protected Environment_Component(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
        super(model, ucm);
    }

    public Environment_Component(String id, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty[] properties) throws Exception {
        super(id, status, ucm, properties);
    }

    /**
     * Same as the four-argument constructor, but gives no properties array.
     */
    public Environment_Component(String id, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
        super(id, status, ucm);
    }
}
