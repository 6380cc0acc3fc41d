/*
 * Defines the asset type for territories, with no state or behaviour of its own. Its three
 * constructors pass straight to Asset, either wrapping an existing model node or building a new
 * one from a name, a status and optional properties.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

public class Territory extends Asset<Territory> {

	private static final long serialVersionUID = 1L;

	protected Territory(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
	}

	protected Territory(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);
	}

	public Territory(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty[] properties)
			throws Exception {
		super(name, status, ucm, properties);
	}

}
