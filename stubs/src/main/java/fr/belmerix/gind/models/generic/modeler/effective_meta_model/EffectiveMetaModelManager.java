// Stand-in for the platform's EffectiveMetaModelManager (meta-model helpers): only the members this library calls.
package fr.belmerix.gind.models.generic.modeler.effective_meta_model;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

/** Lookups in one effective meta-model, whose concepts come from the plugin manager that loaded it. */
public class EffectiveMetaModelManager {

	private final Map<QName, GJaxbEffectiveConceptType> concepts = new LinkedHashMap<>();

	public EffectiveMetaModelManager(GJaxbEffectiveMetaModel metaModel) {
		for (GJaxbEffectiveConceptType concept : EffectiveMetaModelPluginManager.getInstance().getConcepts(metaModel)) {
			concepts.put(concept.getType(), concept);
		}
	}

	/** The effective concept of that type in this meta-model, or null. */
	public GJaxbEffectiveConceptType getConceptByType(QName type) {
		return type == null ? null : concepts.get(type);
	}
}
