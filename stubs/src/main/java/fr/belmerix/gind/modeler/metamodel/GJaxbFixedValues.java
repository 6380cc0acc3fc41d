// Stand-in for the platform's GJaxbFixedValues (meta-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.metamodel;

import java.util.ArrayList;
import java.util.List;

public class GJaxbFixedValues {

	private List<GJaxbFixedValues.Value> value;

	public List<GJaxbFixedValues.Value> getValue() {
		if (value == null) {
			value = new ArrayList<>();
		}
		return value;
	}

	public static class Value {

		private String content;

		public void setContent(String content) {
			this.content = content;
		}
	}
}
