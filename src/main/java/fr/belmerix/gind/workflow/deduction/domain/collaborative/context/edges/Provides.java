/*
 * Models a providing edge in association mode that carries an expertise score as a numeric string
 * property named "expertise". The getter parses that string into an Expertise, defaulting when it
 * is absent, and the setter writes the score's value back as a string on the same property.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.edges;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeEdgeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Expertise;

public class Provides extends AbstractCollaborativeEdgeModel<Provides> {

    private static final long serialVersionUID = 1L;

    public Provides(GJaxbEdge model, UsecaseModelManager ucm) throws Exception {
	super(model, ucm);
	this.model.setMode(GJaxbRelationModeType.ASSOCIATION);
    }

    public Provides(GJaxbEdge model, UsecaseModelManager ucm, AbstractCollaborativeNodeModel<?> source,
	    AbstractCollaborativeNodeModel<?> target) throws Exception {
	super(model, ucm, source, target);
	this.model.setMode(GJaxbRelationModeType.ASSOCIATION);
    }

    public Provides(String name, UsecaseModelManager ucm, AbstractCollaborativeNodeModel<?> source,
	    AbstractCollaborativeNodeModel<?> target) throws Exception {
	super(name, ucm, source, target);
	model.setMode(GJaxbRelationModeType.ASSOCIATION);
    }

    public Expertise getExpertise() {
	GJaxbProperty expertiseProp = GenericModelHelper.findProperty("expertise",
		getModel().getProperty());
	// A missing property or a blank value yields the default expertise 1.0.
	if (expertiseProp != null && !expertiseProp.getValue().isBlank()) {
	    // The value is stripped and then parsed, so "2 " gives 2.0; text that is not a number
	    // throws NumberFormatException.
	    return new Expertise(Double.parseDouble(expertiseProp.getValue().strip()));
	}
	return new Expertise(1.0);
    }

    public void setExpertise(Expertise expertise) {
	// Creates the property when it is absent and overwrites any existing value with the
	// expertise's string form.
	GenericModelHelper.findProperty("expertise", getModel().getProperty(), true)
		.setValue(expertise.getValue().toString());
    }

}
