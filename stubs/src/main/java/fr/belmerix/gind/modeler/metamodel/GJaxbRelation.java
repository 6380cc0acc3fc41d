// Stand-in for the platform's GJaxbRelation (meta-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.metamodel;

import javax.xml.namespace.QName;

public class GJaxbRelation {

	private QName type;

	public QName getType() {
		return type;
	}
}
