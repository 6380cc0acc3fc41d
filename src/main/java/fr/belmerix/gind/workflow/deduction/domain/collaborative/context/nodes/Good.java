/*
 * Concrete actor kind for goods that adds no behaviour and inherits all graph lookups and
 * generic-model output from Actor.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

/**
 * Actor resolves resources whose type inherits from Good to this class, but getAvailableActors
 * leaves them out.
 */
public class Good extends Actor<Good> {

	/*****************************
	 *         CONSTRUCTOR
	 **************************/
	
	protected Good(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
	}

	protected Good(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty[] properties) throws Exception {
		super(name, status, ucm, properties);
	}
	
	protected Good(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);
	}
}
