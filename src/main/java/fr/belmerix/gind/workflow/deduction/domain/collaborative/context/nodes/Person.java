/*
 * Actor kind for people, which can be linked to a system User. Its generic model adds the person's
 * own node and, when a user is assigned, the user node with an Assigned_To edge between the two,
 * on top of the Actor output.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.system.User;

public class Person extends Actor<Person> {

	/**
	 * Set only through assignTo; while null, no Assigned_To edge is written.
	 */
	private User assignedUser = null;

	/*****************************
	 * CONSTRUCTOR
	 **************************/

	public Person(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
	}

	public Person(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty[] properties) throws Exception {
		super(name, status, ucm, properties);
	}

	public Person(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);
	}

	/*****************************
	 * METHODS
	 **************************/

	public void assignTo(User user) {
		// Passing null removes the assignment from later generic models.
		this.assignedUser = user;
	}

	@Override
	public GJaxbGenericModel getGenericModel() throws Exception {
		GJaxbGenericModel gmodel = super.getGenericModel();
		// The person's node may already be in the parent result, so duplicates are removed again
		// below.
		gmodel.getNode().add(this.getModel());

		if (assignedUser != null) {
			gmodel.getNode().add(assignedUser.getModel());
			// create assigned_to
			GJaxbEdge assignedToEdge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Assigned_To"));
			// The id joins the person and user ids with ::, so assigning the same user again gives
			// the same edge id each time.
			assignedToEdge.setId(model.getId() + "::" + assignedUser.getModel().getId());
			GenericModelHelper.findProperty("name", assignedToEdge.getProperty(), true)
					.setValue(GenericModelHelper.getName(model) + " assigned to " + GenericModelHelper.getName(assignedUser.getModel()));
			assignedToEdge.setSource(model);
			assignedToEdge.setTarget(assignedUser.getModel());
			gmodel.getEdge().add(assignedToEdge);
		}

		GenericModelHelper.deleteDuplicateNodes(gmodel.getNode());
		GenericModelHelper.deleteDuplicateEdges(gmodel.getEdge());
		return gmodel;
	}
}
