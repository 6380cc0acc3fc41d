/*
 * Concrete risk node: every constructor only forwards its arguments to Potentiality, which
 * supplies the probability, the linked objective, the corrective procedures and the export to a
 * generic model.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

import java.util.Map;

public class Risk extends Potentiality {

	protected Risk(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
	}

	protected Risk(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);
	}

	protected Risk(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty[] properties) throws Exception {
		super(name, status, ucm, properties);
	}

	/**
	 * The objectives entries are passed to the matching Potentiality constructor unchanged;
	 * because the parameter is a generic varargs, callers may get an unchecked generic-array
	 * warning.
	 */
	protected Risk(String name, GJaxbStatusType status, UsecaseModelManager ucm, Map.Entry<GJaxbIndicatorValueType, Objective>... objectives)
			throws Exception {
		super(name, status, ucm, objectives);
	}

}
