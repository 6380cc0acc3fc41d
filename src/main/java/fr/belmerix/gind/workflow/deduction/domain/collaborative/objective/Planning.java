/*
 * Provides an abstract base for plannings, each reporting the collab Planning type. Its static
 * factory picks the concrete subclass from a node's "type" property.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeModel;

import javax.xml.namespace.QName;

public abstract class Planning extends AbstractCollaborativeModel<Planning> {

	public Planning(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
	}

	public Planning(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty... properties)
			throws Exception {
		super(name, status, ucm, properties);
	}

	public Planning(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);
	}

	@Override
	public QName getType() {
		// Every subclass reports this same type unless it overrides the method.
		return GenericModelHelper.collab("Planning");
	}

	/**
	 * Build the planning using the correct objective planner
	 * 
	 * @param planningNode
	 * @param usecaseManager
	 * @return
	 */
	public static Planning buildPlanning(GJaxbNode planningNode, UsecaseModelManager usecaseManager) throws Exception {
		// The comparison ignores case, so "Undated" or "UNDATED" both select PlanningUndated. Any
		// other value throws a generic Exception.
		String typeProp = GenericModelHelper.findProperty("type", planningNode.getProperty(), true).getValue();
		if (typeProp.toLowerCase().equals("undated")) {
			return new PlanningUndated(planningNode, usecaseManager);
		} else {
			throw new Exception("Not implemented !!!");
		}
	}

}
