/*
 * Defines a kind of asset that adds no behaviour of its own. Each of its three constructors passes
 * its arguments straight to the Asset constructor of the same shape.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

public class Territory extends Asset<Territory> {

	protected Territory(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
	}

	protected Territory(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);
	}

	/**
	 * This is the only constructor callable from outside the package and its subclasses, and it
	 * also takes initial properties.
	 */
	public Territory(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty[] properties)
			throws Exception {
		super(name, status, ucm, properties);
	}


}
