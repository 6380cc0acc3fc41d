package fr.belmerix.gind.workflow.deduction.domain.collaborative.process;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.AbstractModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Start event of a collaborative process. The constructor leaves the outputTasks list empty.
 */
public class StartEvent extends AbstractModel<StartEvent> {

	private List<Task> outputTasks = new ArrayList<Task>();

	public StartEvent(GJaxbNode model, UsecaseModelManager ucm) {
		super(model, ucm);
	}

}
