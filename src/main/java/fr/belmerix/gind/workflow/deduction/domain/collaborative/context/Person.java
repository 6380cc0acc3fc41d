/*
 * Person is an actor that can be linked to one system user through assignTo. Its exported model
 * extends the actor model, which already carries the provided functions, with the person's own
 * node. When a user is assigned, the model also gets the user's node and an Assigned_To edge, and
 * duplicates are removed afterwards.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Expertise;
import fr.belmerix.gind.workflow.deduction.domain.system.User;

import java.util.Map;

public class Person extends Actor<Person> {

    /**
     * Null until assignTo is called. Passing null later removes the link from later exports.
     */
    private User assignedUser = null;

    public Person(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
        super(model, ucm);
    }

    public Person(final String name, final GJaxbStatusType status, final UsecaseModelManager ucManager, final GJaxbProperty[] properties) throws Exception {
        super(name, status, ucManager, properties);
    }

    public Person(final String name, final GJaxbStatusType status, final UsecaseModelManager ucManager) throws Exception {
        super(name, status,ucManager);
    }

    public Person(final String name, final GJaxbStatusType status, final UsecaseModelManager ucManager, Map.Entry<Expertise, Function>... functions) throws Exception {
        super(name, status,ucManager, functions);
    }

    /**
     * Replaces any previously assigned user, since only one is kept per person.
     */
    public void assignTo(final User user) {
        this.assignedUser = user;
    }

    @Override
    public GJaxbGenericModel getGenericModel() throws Exception {
        GJaxbGenericModel gmodel = super.getGenericModel();
        // Adds this person's node explicitly, and any repeat of it is removed by the cleanup
        // below.
        gmodel.getNode().add(getModel());

        if (assignedUser != null) {
            gmodel.getNode().add(assignedUser.getModel());
            // The edge goes from person to user. Its id is the person id, two colons and the user
            // id, e.g. P3::U9, and its name reads "person name assigned to user name".
            GJaxbEdge assignedToEdge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Assigned_To"));
            assignedToEdge.setId(model.getId()+"::"+assignedUser.getModel().getId());
            GenericModelHelper.findProperty("name", assignedToEdge.getProperty(), true).setValue(GenericModelHelper.getName(model)+" assigned to "+GenericModelHelper.getName(assignedUser.getModel()));
            assignedToEdge.setSource(model);
            assignedToEdge.setTarget(assignedUser.getModel());
            gmodel.getEdge().add(assignedToEdge);
        }

        GenericModelHelper.deleteDuplicateNodes(gmodel.getNode());
        GenericModelHelper.deleteDuplicateEdges(gmodel.getEdge());
        return gmodel;
    }


}
