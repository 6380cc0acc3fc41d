/*
 * Process-graph node for a parallel gateway, built only from an existing graph node; its
 * constructor also prints the node's id to standard output.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

public class Parallel_Gateway extends AbstractProcessGraphModel<Parallel_Gateway> {

	public Parallel_Gateway(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
		System.out.println("ZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZ GATEWAY = " + model.getId());
	}

}
