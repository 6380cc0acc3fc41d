// Stand-in for the platform's multi-lines definition (meta-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.metamodel;

import java.util.ArrayList;
import java.util.List;

public class GJaxbMultiLinesDefinition {

	private List<GJaxbLineDefinition> lineDefinition;

	public List<GJaxbLineDefinition> getLineDefinition() {
		if (lineDefinition == null) {
			lineDefinition = new ArrayList<>();
		}
		return lineDefinition;
	}
}
