package fr.belmerix.gind.workflow.deduction.domain.collaborative.process;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeModel;

import javax.xml.namespace.QName;

/**
 * Any nodes of the process model inherits from this abstract class
 */
public abstract class AbstractProcessGraphModel<T extends AbstractProcessGraphModel<?>> extends AbstractCollaborativeModel<T> {

	/**
	 * Create an instance of the NodeProcessModel from a node in the knowledge
	 *
	 * @param model
	 * @param ucmm
	 * @throws Exception
	 */
	public AbstractProcessGraphModel(GJaxbNode model, UsecaseModelManager ucmm) throws Exception {
		super(model, ucmm);
	}

	/**
	 * Create an instance of the NodeProcessModel from parameters
	 *
	 * @param name
	 * @param status
	 * @param ucmm
	 * @param properties
	 * @throws Exception
	 */
	public AbstractProcessGraphModel(String name, GJaxbStatusType status, UsecaseModelManager ucmm, GJaxbProperty... properties) throws Exception {
		super(name, status, ucmm, properties);
	}

	/**
	 * Create an instance of the NodeProcessModel from parameters
	 *
	 * @param name
	 * @param status
	 * @param ucmm
	 * @throws Exception
	 */
	public AbstractProcessGraphModel(String name, GJaxbStatusType status, UsecaseModelManager ucmm) throws Exception {
		super(name, status, ucmm);
	}

	/**
	 * Get the type of the node in Process Graph Model
	 */
	@Override
	public QName getType() {
		// The type is derived from the subclass name. For example, End_Event gives
		// collab("End_Event"), so renaming a subclass changes the node type it maps to.
		return GenericModelHelper.collab(this.getClass().getSimpleName());
	}

	/**
	 * Get the fictive start date (as a float value)
	 */
	public float getFictiveStartDate() {
		// Dates are float offsets stored as text in node properties, for example 3.5f is stored as
		// "3.5".
		String value = GenericModelHelper.findProperty("fictiveStartDate", model.getProperty(), true).getValue();
		// A node whose start date was never set throws here rather than returning a default.
		if (value == null) {
			throw new RuntimeException("No Value");
		}
		return Float.parseFloat(value);
	}

	/**
	 * Setter of the fictive start date
	 *
	 * @param currentFictiveDate
	 */
	public void setFictiveStartDate(float currentFictiveDate) {
		// String.valueOf gives the text that parseFloat in the getter reads back.
		GenericModelHelper.findProperty("fictiveStartDate", model.getProperty(), true).setValue(String.valueOf(currentFictiveDate));
	}

	/**
	 * Get the fictive end date (as a float value)
	 */
	public float getFictiveEndDate() {
		String value = GenericModelHelper.findProperty("fictiveEndDate", model.getProperty(), true).getValue();
		// With no stored value, parseFloat throws NullPointerException. Text that is not a number
		// throws NumberFormatException.
		return Float.parseFloat(value);
	}

	/**
	 * Setter of the fictive end date
	 * 
	 * @param currentFictiveDate
	 */
	public void setFictiveEndDate(float currentFictiveDate) {
		GenericModelHelper.findProperty("fictiveEndDate", model.getProperty(), true).setValue(String.valueOf(currentFictiveDate));
	}


}
