// Stand-in for the platform's GJaxbMultiLines (generic-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.genericmodel;

import java.util.ArrayList;
import java.util.List;

import fr.belmerix.gind.modeler.metamodel.GJaxbLineDefinition;

public class GJaxbMultiLines {

	private List<GJaxbMultiLines.Line> line;

	public List<GJaxbMultiLines.Line> getLine() {
		if (line == null) {
			line = new ArrayList<>();
		}
		return line;
	}

	public static class Line {

		private GJaxbLineDefinition lineDefinition;
		private List<GJaxbPointType> point;

		public GJaxbLineDefinition getLineDefinition() {
			return lineDefinition;
		}

		public void setLineDefinition(GJaxbLineDefinition lineDefinition) {
			this.lineDefinition = lineDefinition;
		}

		public List<GJaxbPointType> getPoint() {
			if (point == null) {
				point = new ArrayList<>();
			}
			return point;
		}
	}
}
