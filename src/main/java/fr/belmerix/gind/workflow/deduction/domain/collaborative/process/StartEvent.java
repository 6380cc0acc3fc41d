/*
 * Represents a process start-event node; all behaviour comes from the collaborative base class,
 * which receives the node and manager.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeModel;

/**
 * Start event of a collaborative process.
 */
public class StartEvent extends AbstractCollaborativeModel<StartEvent> {

	/**
	 * Forwards directly to the base constructor and keeps no state of its own.
	 */
	public StartEvent(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
	}

}
