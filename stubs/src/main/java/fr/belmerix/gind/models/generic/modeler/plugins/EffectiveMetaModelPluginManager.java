// Stand-in for the platform's EffectiveMetaModelPluginManager (meta-model plugins): only the members this library calls,
// plus getConcepts, through which EffectiveMetaModelManager reads a meta-model's concepts.
package fr.belmerix.gind.models.generic.modeler.plugins;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;

import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;
import fr.belmerix.gind.models.generic.modeler.effective_meta_model.EffectiveMetaModelManager;

/**
 * Holds the effective meta-models, loaded once from effective-meta-models.json (next to this
 * class). An effective concept carries its ancestors in "extends", and the meta-properties and
 * geolocation definition it inherits (its own win).
 */
public class EffectiveMetaModelPluginManager {

	private static final String DATA = "effective-meta-models.json";

	private static final class Holder {
		private static final EffectiveMetaModelPluginManager INSTANCE = new EffectiveMetaModelPluginManager();
	}

	private final Map<QName, GJaxbEffectiveConceptType> concepts = new LinkedHashMap<>();
	/** Ancestors of each concept, nearest first. */
	private final Map<QName, List<QName>> ancestors = new LinkedHashMap<>();
	private final Map<QName, GJaxbRelation> relations = new LinkedHashMap<>();
	private final Map<QName, GJaxbEffectiveMetaModel> metaModels = new LinkedHashMap<>();
	private final Map<GJaxbEffectiveMetaModel, List<GJaxbEffectiveConceptType>> conceptsByMetaModel = new IdentityHashMap<>();
	private final GJaxbEffectiveMetaModel container = new GJaxbEffectiveMetaModel();
	private volatile EffectiveMetaModelManager containerManager;

	private EffectiveMetaModelPluginManager() {
		load();
	}

	public static EffectiveMetaModelPluginManager getInstance() {
		return Holder.INSTANCE;
	}

	private void load() {
		JSONObject data;
		try (InputStream in = EffectiveMetaModelPluginManager.class.getResourceAsStream(DATA)) {
			if (in == null) {
				throw new IllegalStateException("Meta-model data not found: " + DATA);
			}
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("Meta-model data not readable: " + DATA, e);
		}

		// declared concepts (own content) and their direct parents, and the relations
		Map<QName, JSONObject> declared = new LinkedHashMap<>();
		Map<QName, List<QName>> parents = new LinkedHashMap<>();
		JSONArray namespaces = data.getJSONArray("namespaces");
		for (int i = 0; i < namespaces.length(); i++) {
			JSONObject namespace = namespaces.getJSONObject(i);
			String ns = namespace.getString("namespace");
			JSONArray jsonConcepts = namespace.optJSONArray("concepts", new JSONArray());
			for (int j = 0; j < jsonConcepts.length(); j++) {
				JSONObject concept = new JSONObject(jsonConcepts.getJSONObject(j).toString());
				QName type = qname(ns, concept.getString("type"));
				List<QName> direct = new ArrayList<>();
				JSONArray jsonParents = concept.optJSONArray("parents", new JSONArray());
				for (int k = 0; k < jsonParents.length(); k++) {
					direct.add(qname(ns, jsonParents.getString(k)));
				}
				concept.remove("parents");
				concept.put("type", type.toString());
				declared.put(type, concept);
				parents.put(type, direct);
			}
			JSONArray jsonRelations = namespace.optJSONArray("relations", new JSONArray());
			for (int j = 0; j < jsonRelations.length(); j++) {
				QName type = qname(ns, jsonRelations.getString(j));
				relations.put(type, JSONJAXBContext.getInstance()
						.unmarshall(new JSONObject().put("type", type.toString()).toString(), GJaxbRelation.class));
			}
		}

		// ancestors, nearest first
		for (QName type : declared.keySet()) {
			Set<QName> found = new LinkedHashSet<>();
			Deque<QName> todo = new ArrayDeque<>(parents.get(type));
			while (!todo.isEmpty()) {
				QName parent = todo.poll();
				if (!parent.equals(type) && found.add(parent)) {
					todo.addAll(parents.getOrDefault(parent, List.of()));
				}
			}
			ancestors.put(type, new ArrayList<>(found));
		}

		// effective concepts
		for (Map.Entry<QName, JSONObject> entry : declared.entrySet()) {
			JSONObject effective = new JSONObject(entry.getValue().toString());
			JSONArray metaProperties = effective.optJSONArray("metaProperty", new JSONArray());
			Set<String> names = new LinkedHashSet<>();
			for (int i = 0; i < metaProperties.length(); i++) {
				names.add(metaProperties.getJSONObject(i).getString("name"));
			}
			JSONArray jsonExtends = new JSONArray();
			for (QName ancestor : ancestors.get(entry.getKey())) {
				jsonExtends.put(ancestor.toString());
				JSONObject inherited = declared.get(ancestor);
				if (inherited == null) {
					continue;
				}
				JSONArray inheritedProperties = inherited.optJSONArray("metaProperty", new JSONArray());
				for (int i = 0; i < inheritedProperties.length(); i++) {
					if (names.add(inheritedProperties.getJSONObject(i).getString("name"))) {
						metaProperties.put(inheritedProperties.getJSONObject(i));
					}
				}
				if (!effective.has("nodeMetaGeolocation") && inherited.has("nodeMetaGeolocation")) {
					effective.put("nodeMetaGeolocation", inherited.getJSONObject("nodeMetaGeolocation"));
				}
			}
			effective.put("metaProperty", metaProperties);
			effective.put("extends", jsonExtends);
			concepts.put(entry.getKey(),
					JSONJAXBContext.getInstance().unmarshall(effective.toString(), GJaxbEffectiveConceptType.class));
		}

		// the named meta-models, and the container holding every concept
		JSONArray jsonMetaModels = data.optJSONArray("metaModels", new JSONArray());
		for (int i = 0; i < jsonMetaModels.length(); i++) {
			JSONObject jsonMetaModel = jsonMetaModels.getJSONObject(i);
			List<GJaxbEffectiveConceptType> members = new ArrayList<>();
			JSONArray memberTypes = jsonMetaModel.optJSONArray("concepts", new JSONArray());
			for (int j = 0; j < memberTypes.length(); j++) {
				GJaxbEffectiveConceptType concept = concepts.get(QName.valueOf(memberTypes.getString(j)));
				if (concept == null) {
					throw new IllegalStateException("Unknown concept in meta-model data: " + memberTypes.getString(j));
				}
				members.add(concept);
			}
			GJaxbEffectiveMetaModel metaModel = new GJaxbEffectiveMetaModel();
			metaModels.put(QName.valueOf(jsonMetaModel.getString("name")), metaModel);
			conceptsByMetaModel.put(metaModel, List.copyOf(members));
		}
		conceptsByMetaModel.put(container, List.copyOf(concepts.values()));
	}

	/** A local part of the given namespace, or a full "{ns}local" text. */
	private static QName qname(String ns, String text) {
		return text.startsWith("{") ? QName.valueOf(text) : new QName(ns, text);
	}

	/** The concepts of a meta-model held here (empty for any other). */
	public List<GJaxbEffectiveConceptType> getConcepts(GJaxbEffectiveMetaModel metaModel) {
		return new ArrayList<>(conceptsByMetaModel.getOrDefault(metaModel, List.of()));
	}

	/** The loaded meta-models by name, e.g. {http://fr.belmerix.gind/collaborative-model/process}Collaborative process. */
	public Map<QName, GJaxbEffectiveMetaModel> getEffectiveMetaModelFromContainerByQNameMap() {
		return Collections.unmodifiableMap(metaModels);
	}

	/** A manager over all the concepts of all the meta-models. */
	public EffectiveMetaModelManager getEffectiveMetaModelManagerFromContainer() {
		if (containerManager == null) {
			containerManager = new EffectiveMetaModelManager(container);
		}
		return containerManager;
	}

	/** The effective concept of that type, or null if unknown. */
	public GJaxbEffectiveConceptType getConceptByType(QName type) {
		return type == null ? null : concepts.get(type);
	}

	/** Same: the meta-models are the same for every collaboration and knowledge space. */
	public GJaxbEffectiveConceptType getConceptByType(QName type, String collaborationName, String knowledgeSpaceName) {
		return getConceptByType(type);
	}

	/** The relation of that type, or null if unknown. */
	public GJaxbRelation getRelationByType(QName type) {
		return type == null ? null : relations.get(type);
	}

	/** The relation whose local part is that name (exact case first, then ignoring case), or null. */
	public GJaxbRelation getRelationByLocalPartName(String localPart) {
		if (localPart == null) {
			return null;
		}
		for (GJaxbRelation relation : relations.values()) {
			if (relation.getType().getLocalPart().equals(localPart)) {
				return relation;
			}
		}
		for (GJaxbRelation relation : relations.values()) {
			if (relation.getType().getLocalPart().equalsIgnoreCase(localPart)) {
				return relation;
			}
		}
		return null;
	}

	/** The ancestors of the concept (not itself), nearest first; empty if unknown. */
	public List<GJaxbEffectiveConceptType> getInherits(QName type) {
		List<GJaxbEffectiveConceptType> res = new ArrayList<>();
		for (QName ancestor : ancestors.getOrDefault(type, List.of())) {
			if (concepts.containsKey(ancestor)) {
				res.add(concepts.get(ancestor));
			}
		}
		return res;
	}

	/** The descendants of the concept (not itself), in declaration order; empty if none. */
	public List<GJaxbEffectiveConceptType> getImplements(QName type) {
		List<GJaxbEffectiveConceptType> res = new ArrayList<>();
		if (type == null) {
			return res;
		}
		for (Map.Entry<QName, List<QName>> entry : ancestors.entrySet()) {
			if (entry.getValue().contains(type)) {
				res.add(concepts.get(entry.getKey()));
			}
		}
		return res;
	}

	/** True if type is parent or one of its descendants. */
	public boolean inherit(QName type, QName parent) {
		if (type == null || parent == null) {
			return false;
		}
		return type.equals(parent) || ancestors.getOrDefault(type, List.of()).contains(parent);
	}

	/** True if the node's type, or one of the types it extends, inherits parent. */
	public boolean inherit(GJaxbNode node, QName parent) {
		if (node == null) {
			return false;
		}
		return inherit(node.getType(), parent) || node.getExtends().stream().anyMatch(e -> inherit(e, parent));
	}

	/**
	 * A new ACTIVE node of that type with a fresh id ("node_" + UUID), holding a property for each
	 * meta-property of the concept that has a default value.
	 */
	public GJaxbNode createNodeConcept(QName type) {
		GJaxbNode node = new GJaxbNode();
		node.setId("node_" + UUID.randomUUID());
		node.setType(type);
		node.getStatus().add(GJaxbStatusType.ACTIVE);
		GJaxbEffectiveConceptType concept = getConceptByType(type);
		if (concept != null) {
			for (GJaxbMetaProperty metaProperty : concept.getMetaProperty()) {
				if (metaProperty.getDefaultValue() != null) {
					GJaxbProperty property = new GJaxbProperty();
					property.setName(metaProperty.getName());
					property.setValue(metaProperty.getDefaultValue());
					node.getProperty().add(property);
				}
			}
		}
		return node;
	}

	/** A new edge of that type with a fresh id ("edge_" + UUID). */
	public GJaxbEdge createEdgeConcept(QName type) {
		GJaxbEdge edge = new GJaxbEdge();
		edge.setId("edge_" + UUID.randomUUID());
		edge.setType(type);
		return edge;
	}
}
