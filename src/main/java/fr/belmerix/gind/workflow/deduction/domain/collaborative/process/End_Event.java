/*
 * Process-graph node for an end event, built only from an existing graph node through the parent
 * constructor.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

public class End_Event extends AbstractProcessGraphModel<End_Event> {

	public End_Event(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
	}

}
