/*
 * Represents a process end-event node; the constructor only hands the node and manager to the
 * collaborative base class.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeModel;

/**
 * End event of a collaborative process.
 */
public class EndEvent extends AbstractCollaborativeModel<EndEvent> {

	/**
	 * Adds no state or logic of its own.
	 */
	public EndEvent(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
	}

}
