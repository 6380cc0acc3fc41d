/*
 * Process-graph node for a start event, built only from an existing graph node through the parent
 * constructor.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

public class Start_Event extends AbstractProcessGraphModel<Start_Event> {

	public Start_Event(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
	}

}
