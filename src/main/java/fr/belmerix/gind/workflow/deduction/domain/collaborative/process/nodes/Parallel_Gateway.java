/*
 * Parallel gateway node built only by wrapping an existing GJaxbNode; it keeps lists of input and
 * output tasks, both empty after construction.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

import java.util.ArrayList;
import java.util.List;

public class Parallel_Gateway extends AbstractProcessGraphModel<Parallel_Gateway> {
	
	private List<Task> inputTasks;
	private List<Task> outputTasks;
	
	public Parallel_Gateway(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
		this.inputTasks = new ArrayList<>();
		this.outputTasks = new ArrayList<>();
	}
}
