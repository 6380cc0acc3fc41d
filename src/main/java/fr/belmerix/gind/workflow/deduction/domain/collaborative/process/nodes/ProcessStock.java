/*
 * Process node that refers to a stock through its "stock" property. It is typed as collab("Stock")
 * instead of the class-name type the base class would give.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

import javax.xml.namespace.QName;

public class ProcessStock extends AbstractProcessGraphModel<ProcessStock> {
	public static final String STOCK = "stock";

	public ProcessStock(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
	}

	public ProcessStock(String name, String stockId, UsecaseModelManager ucm) throws Exception {
		super(name, GJaxbStatusType.ACTIVE, ucm);
		// The stock id is stored in the wrapped node's "stock" property, so it travels with the
		// GJaxbNode rather than in a Java field.
		GenericModelHelper.findProperty(STOCK, getModel().getProperty(), true).setValue(stockId);
	}

	@Override
	public QName getType() {
		return GenericModelHelper.collab("Stock");
	}
}
