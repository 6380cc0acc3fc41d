/*
 * Models a possession edge in association mode that carries an experience level as a numeric
 * string property named "experience_level". The getter parses that string into an
 * Experience_Level, and the setter writes the level's value back as a string, so the two
 * round-trip through the edge's property list.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.edges;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeEdgeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Experience_Level;

public class Has extends AbstractCollaborativeEdgeModel<Has> {

    private static final long serialVersionUID = 1L;

    public Has(GJaxbEdge model, UsecaseModelManager ucm) throws Exception {
	super(model, ucm);
	this.model.setMode(GJaxbRelationModeType.ASSOCIATION);
    }

    public Has(GJaxbEdge model, UsecaseModelManager ucm, AbstractCollaborativeNodeModel<?> source,
	    AbstractCollaborativeNodeModel<?> target) throws Exception {
	super(model, ucm, source, target);
	this.model.setMode(GJaxbRelationModeType.ASSOCIATION);
    }

    public Has(String name, UsecaseModelManager ucm, AbstractCollaborativeNodeModel<?> source,
	    AbstractCollaborativeNodeModel<?> target) throws Exception {
	super(name, ucm, source, target);
	model.setMode(GJaxbRelationModeType.ASSOCIATION);
    }

    public Experience_Level getExperienceLevel() {
	GJaxbProperty experienceLevelProp = GenericModelHelper.findProperty("experience_level",
		getModel().getProperty());
	// A missing property or a blank value yields the default level 1.0.
	if (experienceLevelProp != null && !experienceLevelProp.getValue().isBlank()) {
	    // Whitespace is stripped before parsing, so " 0.5 " reads as 0.5; a non-numeric value
	    // throws NumberFormatException.
	    return new Experience_Level(Double.parseDouble(experienceLevelProp.getValue().strip()));
	}
	return new Experience_Level(1.0);
    }

    public void setExperienceLevel(Experience_Level experienceLevel) {
	// Creates the property when it is absent and overwrites any earlier value with the level's
	// string form.
	GenericModelHelper.findProperty("experience_level", getModel().getProperty(), true)
		.setValue(experienceLevel.getValue().toString());
    }

}
