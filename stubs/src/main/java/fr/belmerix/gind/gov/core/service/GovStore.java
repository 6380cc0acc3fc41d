// Stand-in for the platform's governance graph store (behind CoreGov and ModelsGov): one embedded Neo4j
// database per (collaboration, knowledge space), shared by the services of one governance address.
package fr.belmerix.gind.gov.core.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

import org.json.JSONObject;
import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.ResourceIterable;
import org.neo4j.graphdb.Transaction;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.FaultMessage;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

/**
 * Store contract: a node carries the labels of its type and extended types ({@code {ns}local}), of its
 * statuses (ACTIVE...), {@code instance}, and the friendly collaboration and knowledge-space names; its
 * properties are {@code modelNodeId} (scoped id), {@code property_<name>} per model property and the whole
 * node as JSON. A relationship runs source to target, has the edge type as type, and keeps
 * {@code modelEdgeId}, {@code property_<name>} and the edge as JSON (without its end nodes).
 */
public class GovStore {

	/** System property naming the folder that holds the databases (default: a fresh temporary folder). */
	public static final String ROOT_PROPERTY = "gind.gov.store";

	public static final String INSTANCE_LABEL = "instance";
	public static final String NODE_ID = "modelNodeId";
	public static final String EDGE_ID = "modelEdgeId";
	public static final String PROPERTY_PREFIX = "property_";
	public static final String NODE_JSON = "jsonNode";
	public static final String EDGE_JSON = "jsonEdge";

	private static final Map<String, GovStore> STORES = new HashMap<>();
	private static final List<DatabaseManagementService> SERVICES = new ArrayList<>();
	private static Path root;
	private static boolean temporaryRoot;

	private final Path folder;
	private final Map<String, GraphDatabaseService> databases = new HashMap<>();

	/** Work run in one transaction of a knowledge space's database. */
	public interface Work<T> {
		T run(Transaction tx) throws Exception;
	}

	private GovStore(Path folder) {
		this.folder = folder;
	}

	/**
	 * The store of a governance address; the addresses of its services ({@code .../GovCore},
	 * {@code .../GovModels}, {@code .../GovMetaModels}) give the same store.
	 */
	public static synchronized GovStore forAddress(String address) {
		String base = address == null ? "default"
				: address.trim().replaceFirst("/(GovCore|GovModels|GovMetaModels)/*$", "/gov");
		return STORES.computeIfAbsent(base, b -> new GovStore(root().resolve(folderName(b))));
	}

	/** Runs work in a transaction of the (collaboration, knowledge space) database and commits it. */
	public <T> T inTransaction(GJaxbSelectedKnowledgeSpace ks, Work<T> work) throws FaultMessage {
		if (ks == null || ks.getCollaborationName() == null || ks.getKnowledgeName() == null) {
			throw new FaultMessage("A collaboration and a knowledge space must be selected");
		}
		GraphDatabaseService db = database(ks.getCollaborationName(), ks.getKnowledgeName());
		try (Transaction tx = db.beginTx()) {
			T res = work.run(tx);
			tx.commit();
			return res;
		} catch (FaultMessage e) {
			throw e;
		} catch (Exception e) {
			throw new FaultMessage(e.getMessage() != null ? e.getMessage() : e.toString(), e);
		}
	}

	// ------------------------------------------------------------------ writing

	/** Creates or replaces (same scoped id) the node; its relationships are kept. */
	public static Node saveNode(Transaction tx, GJaxbNode node, GJaxbSelectedKnowledgeSpace ks) throws Exception {
		String nodeId = Neo4JId.createIdUsingCollaboration(node.getId(), ks.getCollaborationName(), ks.getKnowledgeName());
		Node stored = tx.findNode(Label.label(INSTANCE_LABEL), NODE_ID, nodeId);
		return write(stored != null ? stored : tx.createNode(), node, nodeId, ks);
	}

	/** Stores the nodes and edges of a model, replacing those with the same ids. */
	public static void publish(Transaction tx, GJaxbGenericModel model, GJaxbSelectedKnowledgeSpace ks) throws Exception {
		Map<String, Node> nodes = new HashMap<>();
		try (ResourceIterable<Node> all = tx.getAllNodes()) {
			all.forEach(n -> nodes.put(String.valueOf(n.getProperty(NODE_ID, "")), n));
		}
		Map<String, Relationship> relationships = new HashMap<>();
		try (ResourceIterable<Relationship> all = tx.getAllRelationships()) {
			all.forEach(r -> relationships.put(String.valueOf(r.getProperty(EDGE_ID, "")), r));
		}
		for (GJaxbNode node : model.getNode()) {
			String nodeId = scopedId(node.getId(), ks);
			Node stored = nodes.get(nodeId);
			nodes.put(nodeId, write(stored != null ? stored : tx.createNode(), node, nodeId, ks));
		}
		for (GJaxbEdge edge : model.getEdge()) {
			if (edge.getId() == null || edge.getType() == null || edge.getSource() == null || edge.getTarget() == null) {
				throw new FaultMessage("Edge " + edge.getId() + " needs an id, a type, a source and a target");
			}
			Node source = endNode(tx, edge.getSource(), nodes, ks);
			Node target = endNode(tx, edge.getTarget(), nodes, ks);
			String edgeId = scopedId(edge.getId(), ks);
			Relationship old = relationships.remove(edgeId);
			if (old != null) {
				old.delete();
			}
			Relationship rel = source.createRelationshipTo(target, RelationshipType.withName(edge.getType().toString()));
			rel.setProperty(EDGE_ID, edgeId);
			for (GJaxbProperty property : edge.getProperty()) {
				if (property.getName() != null && property.getValue() != null) {
					rel.setProperty(PROPERTY_PREFIX + property.getName(), property.getValue());
				}
			}
			rel.setProperty(EDGE_JSON, edgeJson(edge));
		}
	}

	/** An edge end: the stored node of that id, else the edge's node object stored as it is. */
	private static Node endNode(Transaction tx, GJaxbNode node, Map<String, Node> nodes, GJaxbSelectedKnowledgeSpace ks)
			throws Exception {
		String nodeId = scopedId(node.getId(), ks);
		Node stored = nodes.get(nodeId);
		if (stored == null) {
			stored = write(tx.createNode(), node, nodeId, ks);
			nodes.put(nodeId, stored);
		}
		return stored;
	}

	private static Node write(Node stored, GJaxbNode node, String nodeId, GJaxbSelectedKnowledgeSpace ks) throws Exception {
		if (nodeId == null) {
			throw new FaultMessage("A node to store needs an id");
		}
		for (Label label : stored.getLabels()) {
			stored.removeLabel(label);
		}
		for (String key : stored.getPropertyKeys()) {
			stored.removeProperty(key);
		}
		List<String> labels = new ArrayList<>();
		if (node.getType() != null) {
			labels.add(node.getType().toString());
		}
		for (QName parent : node.getExtends()) {
			labels.add(parent.toString());
		}
		for (GJaxbStatusType status : node.getStatus()) {
			labels.add(status.name());
		}
		labels.add(INSTANCE_LABEL);
		labels.add(RegExpHelper.toRegexFriendlyName(ks.getCollaborationName()));
		labels.add(RegExpHelper.toRegexFriendlyName(ks.getKnowledgeName()));
		for (String label : labels) {
			stored.addLabel(Label.label(label));
		}
		stored.setProperty(NODE_ID, nodeId);
		for (GJaxbProperty property : node.getProperty()) {
			if (property.getName() != null && property.getValue() != null) {
				stored.setProperty(PROPERTY_PREFIX + property.getName(), property.getValue());
			}
		}
		stored.setProperty(NODE_JSON, JSONJAXBContext.getInstance().marshallAnyElement(node));
		return stored;
	}

	/** The edge as JSON without its end nodes (rebuilt from the relationship's ends when read). */
	private static String edgeJson(GJaxbEdge edge) throws Exception {
		JSONObject json = new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(edge));
		JSONObject content = json.length() == 1 && json.optJSONObject(json.keys().next()) != null
				? json.getJSONObject(json.keys().next()) : json;
		content.remove("source");
		content.remove("target");
		return json.toString();
	}

	private static String scopedId(String id, GJaxbSelectedKnowledgeSpace ks) {
		return Neo4JId.createIdUsingCollaboration(id, ks.getCollaborationName(), ks.getKnowledgeName());
	}

	// ------------------------------------------------------------------ reading

	/** A new GJaxbNode holding the stored node (the model id, not the scoped one). */
	public static GJaxbNode readNode(Node stored) throws Exception {
		Object json = stored.getProperty(NODE_JSON, null);
		if (json != null) {
			return JSONJAXBContext.getInstance().unmarshall((String) json, GJaxbNode.class);
		}
		// a node written by a Cypher text rather than by these services: what its labels and properties say
		GJaxbNode node = new GJaxbNode();
		node.setId(Neo4JId.cleanId(String.valueOf(stored.getProperty(NODE_ID, stored.getElementId()))));
		for (Label label : stored.getLabels()) {
			if (label.name().startsWith("{") && node.getType() == null) {
				node.setType(QName.valueOf(label.name()));
			}
		}
		return node;
	}

	/** A new GJaxbEdge holding the stored relationship, with the given end nodes. */
	public static GJaxbEdge readEdge(Relationship stored, GJaxbNode source, GJaxbNode target) throws Exception {
		Object json = stored.getProperty(EDGE_JSON, null);
		GJaxbEdge edge;
		if (json != null) {
			edge = JSONJAXBContext.getInstance().unmarshall((String) json, GJaxbEdge.class);
		} else {
			edge = new GJaxbEdge();
			edge.setId(Neo4JId.cleanId(String.valueOf(stored.getProperty(EDGE_ID, stored.getElementId()))));
			edge.setType(QName.valueOf(stored.getType().name()));
		}
		edge.setSource(source);
		edge.setTarget(target);
		return edge;
	}

	// ------------------------------------------------------------------ databases

	private synchronized GraphDatabaseService database(String collaborationName, String knowledgeSpaceName) {
		String key = collaborationName + "\n" + knowledgeSpaceName;
		GraphDatabaseService db = databases.get(key);
		if (db == null) {
			Path home = folder.resolve(folderName(collaborationName)).resolve(folderName(knowledgeSpaceName));
			DatabaseManagementService service = new DatabaseManagementServiceBuilder(home)
					.setConfig(GraphDatabaseSettings.pagecache_memory, 32L * 1024 * 1024).build();
			synchronized (GovStore.class) {
				SERVICES.add(service);
			}
			db = service.database(GraphDatabaseSettings.DEFAULT_DATABASE_NAME);
			databases.put(key, db);
		}
		return db;
	}

	private static synchronized Path root() {
		if (root == null) {
			try {
				String configured = System.getProperty(ROOT_PROPERTY);
				if (configured != null && !configured.isBlank()) {
					root = Files.createDirectories(Paths.get(configured));
				} else {
					root = Files.createTempDirectory("gind-gov-store");
					temporaryRoot = true;
				}
			} catch (IOException e) {
				throw new IllegalStateException("Cannot create the governance store folder", e);
			}
			Runtime.getRuntime().addShutdownHook(new Thread(GovStore::shutdown, "gov-store-shutdown"));
		}
		return root;
	}

	private static synchronized void shutdown() {
		for (DatabaseManagementService service : SERVICES) {
			try {
				service.shutdown();
			} catch (RuntimeException e) {
				// keep shutting the others down
			}
		}
		SERVICES.clear();
		if (temporaryRoot) {
			try (Stream<Path> files = Files.walk(root)) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			} catch (IOException e) {
				// left for the system's temporary-folder cleaning
			}
		}
	}

	/** A file-name-safe, collision-free folder name for a name. */
	private static String folderName(String name) {
		return name.replaceAll("[^A-Za-z0-9_.-]", "_") + "-" + Integer.toHexString(name.hashCode());
	}
}
