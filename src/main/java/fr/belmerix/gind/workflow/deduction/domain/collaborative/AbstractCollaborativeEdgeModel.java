/*
 * Base class for collaborative edges whose XML type is derived from the concrete subclass at
 * runtime. Each constructor only forwards its arguments to AbstractEdgeModel, which builds the
 * edge either from an existing GJaxbEdge or from a name with properties or with source and target
 * nodes.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.AbstractEdgeModel;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

import javax.xml.namespace.QName;

public abstract class AbstractCollaborativeEdgeModel<T extends AbstractCollaborativeEdgeModel<?>> extends AbstractEdgeModel<T> {

	private static final long serialVersionUID = 1L;

	public AbstractCollaborativeEdgeModel(GJaxbEdge model, UsecaseModelManager ucmm) throws Exception {
		super(model, ucmm);
	}

	public AbstractCollaborativeEdgeModel(GJaxbEdge model, UsecaseModelManager ucmm, AbstractNodeModel<?> source, AbstractNodeModel<?> target) throws Exception {
		super(model, ucmm, source, target);
	}

	public AbstractCollaborativeEdgeModel(String name, UsecaseModelManager ucmm, GJaxbProperty... properties) throws Exception {
		super(name, ucmm, properties);
	}

	public AbstractCollaborativeEdgeModel(String name, UsecaseModelManager ucmm, AbstractNodeModel<?> source, AbstractNodeModel<?> target) throws Exception {
		super(name, ucmm, source, target);
	}

	/**
	 * The type is the collab-qualified simple name of the runtime class, so a subclass named X
	 * reports collab("X"). Renaming a subclass therefore changes the type it reports.
	 */
	@Override
	public QName getType() {
		return GenericModelHelper.collab(this.getClass().getSimpleName());
	}

}
