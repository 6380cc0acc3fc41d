// Stand-in for the platform's GJaxbEffectiveConceptType (meta-model data class): a concept with its resolved
// ancestors; only the members this library calls.
package fr.belmerix.gind.modeler.metamodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class GJaxbEffectiveConceptType extends GJaxbConceptType {

	/** Bean property "extends" (a Java keyword, hence the field name). */
	private List<QName> _extends;

	public List<QName> getExtends() {
		if (_extends == null) {
			_extends = new ArrayList<>();
		}
		return _extends;
	}
}
