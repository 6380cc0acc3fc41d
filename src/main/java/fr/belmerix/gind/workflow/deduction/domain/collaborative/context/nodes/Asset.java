/*
 * Abstract base for collaborative asset nodes that only forwards its three ways of being built
 * (name and status with or without properties, or an existing GJaxbNode) to
 * AbstractCollaborativeNodeModel.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeNodeModel;

/**
 * The self-referencing type parameter lets each subclass pass its own type up the hierarchy.
 */
public abstract class Asset<T extends Asset<?>> extends AbstractCollaborativeNodeModel<T>  {

	/*****************************
	 *         CONSTRUCTOR
	 **************************/
	
	protected Asset(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty[] properties) throws Exception {
		super(name, status, ucm, properties);
	}
	
	protected Asset(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);
	}
	
	protected Asset(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
	}
	
}
