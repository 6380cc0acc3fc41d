// Stand-in for the platform's GJaxbConceptType (meta-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.metamodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class GJaxbConceptType {

	private QName type;
	private List<GJaxbMetaProperty> metaProperty;
	private GJaxbNodeMetaGeolocation nodeMetaGeolocation;

	public QName getType() {
		return type;
	}

	public List<GJaxbMetaProperty> getMetaProperty() {
		if (metaProperty == null) {
			metaProperty = new ArrayList<>();
		}
		return metaProperty;
	}

	public GJaxbNodeMetaGeolocation getNodeMetaGeolocation() {
		return nodeMetaGeolocation;
	}

	public boolean isSetNodeMetaGeolocation() {
		return nodeMetaGeolocation != null;
	}
}
