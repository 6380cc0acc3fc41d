/*
 * Base class for collaborative nodes whose XML type comes from the concrete subclass name. The
 * constructors forward to AbstractNodeModel, building the node either from a GJaxbNode or from a
 * name and status, with optional properties.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

import javax.xml.namespace.QName;

public abstract class AbstractCollaborativeNodeModel<T extends AbstractCollaborativeNodeModel<?>> extends AbstractNodeModel<T> {

	public AbstractCollaborativeNodeModel(GJaxbNode model, UsecaseModelManager ucmm) throws Exception {
		super(model, ucmm);
	}

	public AbstractCollaborativeNodeModel(String name, GJaxbStatusType status, UsecaseModelManager ucmm, GJaxbProperty... properties) throws Exception {
		super(name, status, ucmm, properties);
	}

	public AbstractCollaborativeNodeModel(String name, GJaxbStatusType status, UsecaseModelManager ucmm) throws Exception {
		super(name, status, ucmm);
	}

	/**
	 * The simple name of the runtime subclass, not of this abstract class, is passed to collab, so
	 * each subclass gets its own qualified type.
	 */
	@Override
	public QName getType() {
		return GenericModelHelper.collab(this.getClass().getSimpleName());
	}
	
}
