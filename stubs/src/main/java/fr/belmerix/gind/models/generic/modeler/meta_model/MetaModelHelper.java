// Stand-in for the platform's MetaModelHelper (meta-model helpers): only the members this library calls.
package fr.belmerix.gind.models.generic.modeler.meta_model;

import java.util.List;

import fr.belmerix.gind.modeler.metamodel.GJaxbMetaProperty;

public class MetaModelHelper {

	/** The first meta-property of that name, or null. */
	public static GJaxbMetaProperty findMetaProperty(String name, List<GJaxbMetaProperty> metaProperties) {
		if (name == null || metaProperties == null) {
			return null;
		}
		for (GJaxbMetaProperty metaProperty : metaProperties) {
			if (metaProperty != null && name.equals(metaProperty.getName())) {
				return metaProperty;
			}
		}
		return null;
	}
}
