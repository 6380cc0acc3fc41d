/*
 * A Potentiality subtype that adds no state or behaviour: each constructor is protected and passes
 * its arguments straight to the matching Potentiality constructor. The last constructor takes
 * objective entries keyed by an indicator value, the same pairing Objective uses when it keys
 * prevented potentialities by change of probability.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

import java.util.Map;

public class Opportunity extends Potentiality {

	protected Opportunity(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
	}

	protected Opportunity(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);
	}

	protected Opportunity(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty[] properties) throws Exception {
		super(name, status, ucm, properties);
	}

	protected Opportunity(String name, GJaxbStatusType status, UsecaseModelManager ucm, Map.Entry<GJaxbIndicatorValueType, Objective>... objectives)
			throws Exception {
		super(name, status, ucm, objectives);
	}

}
