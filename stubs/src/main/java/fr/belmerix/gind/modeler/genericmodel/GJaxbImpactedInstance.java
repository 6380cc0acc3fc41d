// Stand-in for the platform's GJaxbImpactedInstance (generic-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.genericmodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class GJaxbImpactedInstance {

	private GJaxbImpactedInstance.Instance instance;
	private List<GJaxbImpact> impact;

	public GJaxbImpactedInstance.Instance getInstance() {
		return instance;
	}

	public void setInstance(GJaxbImpactedInstance.Instance instance) {
		this.instance = instance;
	}

	public List<GJaxbImpact> getImpact() {
		if (impact == null) {
			impact = new ArrayList<>();
		}
		return impact;
	}

	public static class Instance {

		private String id;
		private String name;
		private QName type;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public QName getType() {
			return type;
		}

		public void setType(QName type) {
			this.type = type;
		}
	}
}
