// Stand-in for the platform's GenericModelHelper (generic-model helpers): only the members this library calls.
package fr.belmerix.gind.models.generic.modeler.generic_model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;

import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;

public class GenericModelHelper {

	private static final String COLLABORATIVE_NAMESPACE = "http://fr.belmerix.gind/collaborative-model";
	private static final String CORE_NAMESPACE = "http://fr.belmerix.gind/core-model";
	private static final String UML_NAMESPACE = "http://fr.belmerix.gind/uml-model";
	private static final String SYSTEM_NAMESPACE = "http://fr.belmerix.gind/system-model";

	public static QName collab(String localPart) {
		return new QName(COLLABORATIVE_NAMESPACE, localPart);
	}

	public static QName core(String localPart) {
		return new QName(CORE_NAMESPACE, localPart);
	}

	public static QName uml(String localPart) {
		return new QName(UML_NAMESPACE, localPart);
	}

	public static QName system(String localPart) {
		return new QName(SYSTEM_NAMESPACE, localPart);
	}

	/** The first property of that name, or null. */
	public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties) {
		if (properties == null) {
			return null;
		}
		for (GJaxbProperty property : properties) {
			if (property != null && property.getName() != null && property.getName().equals(name)) {
				return property;
			}
		}
		return null;
	}

	/** Same, and with create a missing property is added to the list (value null) and returned. */
	public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties, boolean create) {
		GJaxbProperty property = findProperty(name, properties);
		if (property == null && create && properties != null) {
			property = new GJaxbProperty();
			property.setName(name);
			properties.add(property);
		}
		return property;
	}

	/** A new property, not attached to any list. */
	public static GJaxbProperty createProperty(String name, String value) {
		GJaxbProperty property = new GJaxbProperty();
		property.setName(name);
		property.setValue(value);
		return property;
	}

	/** Value of the node's "name" property (null if none). */
	public static String getName(GJaxbNode node) {
		if (node == null) {
			return null;
		}
		GJaxbProperty name = findProperty("name", node.getProperty());
		return name != null ? name.getValue() : null;
	}

	/** Value of the edge's "name" property (null if none). */
	public static String getName(GJaxbEdge edge) {
		if (edge == null) {
			return null;
		}
		GJaxbProperty name = findProperty("name", edge.getProperty());
		return name != null ? name.getValue() : null;
	}

	/** A new list of the nodes of exactly that type, in order. */
	public static List<GJaxbNode> findNodesByType(QName type, List<GJaxbNode> nodes) {
		List<GJaxbNode> res = new ArrayList<>();
		if (nodes != null) {
			for (GJaxbNode node : nodes) {
				if (node != null && node.getType() != null && node.getType().equals(type)) {
					res.add(node);
				}
			}
		}
		return res;
	}

	/** A new list of the edges of exactly that type, in order. */
	public static List<GJaxbEdge> findEdgesByType(QName type, List<GJaxbEdge> edges) {
		List<GJaxbEdge> res = new ArrayList<>();
		if (edges != null) {
			for (GJaxbEdge edge : edges) {
				if (edge != null && edge.getType() != null && edge.getType().equals(type)) {
					res.add(edge);
				}
			}
		}
		return res;
	}

	/** The first node with that id, or null. */
	public static GJaxbNode findNodeById(String id, List<GJaxbNode> nodes) {
		if (id == null || nodes == null) {
			return null;
		}
		for (GJaxbNode node : nodes) {
			if (node != null && id.equals(node.getId())) {
				return node;
			}
		}
		return null;
	}

	/**
	 * The owner of the node in the model: the target of the first composition or aggregation edge
	 * (by mode, or a uml Compose edge) whose source is the node; the model's own node object of
	 * that id is preferred. Null if the node has no owner.
	 */
	public static GJaxbNode findFirstParent(GJaxbNode node, GJaxbGenericModel model) {
		if (node == null || node.getId() == null || model == null) {
			return null;
		}
		for (GJaxbEdge edge : model.getEdge()) {
			boolean composition = edge.getMode() == GJaxbRelationModeType.COMPOSITION
					|| edge.getMode() == GJaxbRelationModeType.AGREGATION
					|| (edge.getMode() == null && uml("Compose").equals(edge.getType()));
			if (composition && edge.getSource() != null && node.getId().equals(edge.getSource().getId())
					&& edge.getTarget() != null) {
				GJaxbNode parent = findNodeById(edge.getTarget().getId(), model.getNode());
				return parent != null ? parent : edge.getTarget();
			}
		}
		return null;
	}

	/** The first broken edge holding an edge of that type, or null. */
	public static GJaxbNode.BrokenEdges.BrokenEdge findFirstBrokenEdgeOfType(QName type,
			List<GJaxbNode.BrokenEdges.BrokenEdge> brokenEdges) {
		if (brokenEdges == null) {
			return null;
		}
		for (GJaxbNode.BrokenEdges.BrokenEdge brokenEdge : brokenEdges) {
			if (brokenEdge != null && brokenEdge.getEdge() != null && brokenEdge.getEdge().getType() != null
					&& brokenEdge.getEdge().getType().equals(type)) {
				return brokenEdge;
			}
		}
		return null;
	}

	/** In place: keeps the first node of each id, in order (null entries are dropped). */
	public static void deleteDuplicateNodes(List<GJaxbNode> nodes) {
		if (nodes == null) {
			return;
		}
		Set<String> ids = new HashSet<>();
		Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		nodes.removeIf(node -> node == null || !seen.add(node) || (node.getId() != null && !ids.add(node.getId())));
	}

	/** In place: keeps the first edge of each id, in order (null entries are dropped). */
	public static void deleteDuplicateEdges(List<GJaxbEdge> edges) {
		if (edges == null) {
			return;
		}
		Set<String> ids = new HashSet<>();
		Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		edges.removeIf(edge -> edge == null || !seen.add(edge) || (edge.getId() != null && !ids.add(edge.getId())));
	}

	/** A detached deep copy of the node (user data is not copied). */
	public static GJaxbNode cloneNode(GJaxbNode node) {
		return clone(node, GJaxbNode.class);
	}

	/** A detached deep copy of the edge, with copies of its end nodes. */
	public static GJaxbEdge cloneEdge(GJaxbEdge edge) {
		return clone(edge, GJaxbEdge.class);
	}

	/** A deep copy made through the JSON marshaller, read back as class c. */
	public static <T> T clone(T obj, Class<? extends T> c) {
		if (obj == null) {
			return null;
		}
		JSONJAXBContext context = JSONJAXBContext.getInstance();
		return context.unmarshall(context.marshallAnyElement(obj), c);
	}

	/** A row [{"name":..,"value":..},…] as properties; values are kept as text (JSON null gives null). */
	public static List<GJaxbProperty> convertJSONArrayToPropertyList(JSONArray row) {
		List<GJaxbProperty> properties = new ArrayList<>();
		if (row == null) {
			return properties;
		}
		for (int i = 0; i < row.length(); i++) {
			JSONObject cell = row.optJSONObject(i);
			if (cell == null) {
				continue;
			}
			String name = cell.has("name") && !cell.isNull("name") ? cell.get("name").toString() : null;
			String value = cell.has("value") && !cell.isNull("value") ? cell.get("value").toString() : null;
			properties.add(createProperty(name, value));
		}
		return properties;
	}

	/** An array of rows as a table of properties. */
	public static List<List<GJaxbProperty>> convertJSONArrayToTable(JSONArray table) {
		List<List<GJaxbProperty>> rows = new ArrayList<>();
		if (table == null) {
			return rows;
		}
		for (int i = 0; i < table.length(); i++) {
			JSONArray row = table.optJSONArray(i);
			if (row != null) {
				rows.add(convertJSONArrayToPropertyList(row));
			}
		}
		return rows;
	}

	/** Inverse of convertJSONArrayToTable: [[{"name":..,"value":..},…],…] (a null value is left out). */
	public static JSONArray convertTableToJSONArray(List<List<GJaxbProperty>> table) {
		JSONArray array = new JSONArray();
		if (table == null) {
			return array;
		}
		for (List<GJaxbProperty> row : table) {
			JSONArray jsonRow = new JSONArray();
			if (row != null) {
				for (GJaxbProperty property : row) {
					JSONObject cell = new JSONObject();
					cell.put("name", property.getName());
					cell.put("value", property.getValue());
					jsonRow.put(cell);
				}
			}
			array.put(jsonRow);
		}
		return array;
	}
}
