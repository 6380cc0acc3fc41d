/*
 * Task subtype for personal tasks that adds no behaviour and forwards both ways of being built to
 * Task, passing null for one argument each time.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;

public class Personal_Task extends Task {
	private static final long serialVersionUID = 1L;

	/**
	 * Passes null as Task's second constructor argument.
	 */
	public Personal_Task(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, null, ucm);

	}

	/**
	 * Passes null as Task's last constructor argument.
	 */
	public Personal_Task(String name, Float priority, Function function, Plans objectivePlans, boolean mainTask) throws Exception {
		super(name, priority, function, objectivePlans, mainTask, null);

	}
}
