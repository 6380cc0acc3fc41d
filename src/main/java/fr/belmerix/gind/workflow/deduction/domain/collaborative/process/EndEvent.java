package fr.belmerix.gind.workflow.deduction.domain.collaborative.process;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.AbstractModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

import java.util.ArrayList;
import java.util.List;

/**
 * End event of a collaborative process. The constructor leaves the inputTasks list empty.
 */
public class EndEvent extends AbstractModel<EndEvent> {

	private List<Task> inputTasks = new ArrayList<Task>();

	public EndEvent(GJaxbNode model, UsecaseModelManager ucm) {
		super(model, ucm);
	}

}
