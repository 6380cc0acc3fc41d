// Stand-in for the platform's CoreGovImpl (governance core service): runs the Cypher texts on the embedded
// graph store (GovStore) of its governance address.
package fr.belmerix.gind.gov.core.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.FaultMessage;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNodeResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

public class CoreGovImpl implements CoreGov {

	private final GovStore store;

	public CoreGovImpl(GovStore store) {
		this.store = store;
	}

	/**
	 * Runs the Cypher text as written, in one committed transaction. Every node, relationship and path of
	 * every row (also inside lists) goes into one generic model, without duplicates; with
	 * {@link GJaxbQuery#isMultiple()} each row gives its own model instead. Edges get the model's node
	 * objects as source and target. The single model is never null (empty when nothing matched).
	 */
	@Override
	public GJaxbQueryResponse query(GJaxbQuery parameters) throws FaultMessage {
		if (parameters.getQuery() == null || parameters.getQuery().isBlank()) {
			throw new FaultMessage("Empty query");
		}
		return store.inTransaction(parameters.getSelectedKnowledgeSpace(), tx -> {
			GJaxbQueryResponse response = new GJaxbQueryResponse();
			ModelBuilder single = new ModelBuilder();
			try (Result result = tx.execute(parameters.getQuery())) {
				List<String> columns = result.columns();
				while (result.hasNext()) {
					Map<String, Object> row = result.next();
					ModelBuilder builder = parameters.isMultiple() ? new ModelBuilder() : single;
					for (String column : columns) {
						builder.add(row.get(column));
					}
					if (parameters.isMultiple()) {
						response.getMultiple().add(builder.model);
					}
				}
			}
			if (!parameters.isMultiple()) {
				response.setSingle(new GJaxbQueryResponse.Single());
				response.getSingle().setGenericModel(single.model);
			}
			return response;
		});
	}

	@Override
	public GJaxbGetNodeResponse getNode(GJaxbGetNode parameters) throws FaultMessage {
		GJaxbSelectedKnowledgeSpace ks = parameters.getSelectedKnowledgeSpace();
		return store.inTransaction(ks, tx -> {
			GJaxbGetNodeResponse response = new GJaxbGetNodeResponse();
			Node stored = tx.findNode(Label.label(GovStore.INSTANCE_LABEL), GovStore.NODE_ID, scopedId(parameters.getId(), ks));
			if (stored != null) {
				response.setNode(GovStore.readNode(stored));
			}
			return response;
		});
	}

	@Override
	public GJaxbGetEdgeResponse getEdge(GJaxbGetEdge parameters) throws FaultMessage {
		GJaxbSelectedKnowledgeSpace ks = parameters.getSelectedKnowledgeSpace();
		return store.inTransaction(ks, tx -> {
			GJaxbGetEdgeResponse response = new GJaxbGetEdgeResponse();
			Relationship stored = findRelationship(tx, scopedId(parameters.getId(), ks));
			if (stored != null) {
				response.setEdge(GovStore.readEdge(stored, GovStore.readNode(stored.getStartNode()),
						GovStore.readNode(stored.getEndNode())));
			}
			return response;
		});
	}

	@Override
	public GJaxbUpdateNodeResponse updateNode(GJaxbUpdateNode parameters) throws FaultMessage {
		if (parameters.getNode() == null || parameters.getNode().getId() == null) {
			throw new FaultMessage("No node (or node without id) to update");
		}
		return store.inTransaction(parameters.getSelectedKnowledgeSpace(), tx -> {
			GovStore.saveNode(tx, parameters.getNode(), parameters.getSelectedKnowledgeSpace());
			return new GJaxbUpdateNodeResponse();
		});
	}

	/**
	 * Records the edge among the node's broken edges (the entry with the same edge id is updated, else one
	 * is added): a copy of the edge without its end nodes, with the ids of its source and target.
	 */
	public static void addOrUpdateBrokenEdgesFromEdge(GJaxbEdge edge, GJaxbNode node) {
		if (!node.isSetBrokenEdges()) {
			node.setBrokenEdges(new GJaxbNode.BrokenEdges());
		}
		GJaxbNode.BrokenEdges.BrokenEdge brokenEdge = null;
		for (GJaxbNode.BrokenEdges.BrokenEdge candidate : node.getBrokenEdges().getBrokenEdge()) {
			if (candidate.getEdge() != null && candidate.getEdge().getId() != null
					&& candidate.getEdge().getId().equals(edge.getId())) {
				brokenEdge = candidate;
				break;
			}
		}
		if (brokenEdge == null) {
			brokenEdge = new GJaxbNode.BrokenEdges.BrokenEdge();
			node.getBrokenEdges().getBrokenEdge().add(brokenEdge);
		}
		GJaxbEdge copy = new GJaxbEdge();
		copy.setId(edge.getId());
		copy.setType(edge.getType());
		copy.setMode(edge.getMode());
		for (GJaxbProperty property : edge.getProperty()) {
			GJaxbProperty propertyCopy = new GJaxbProperty();
			propertyCopy.setName(property.getName());
			propertyCopy.setValue(property.getValue());
			copy.getProperty().add(propertyCopy);
		}
		brokenEdge.setEdge(copy);
		brokenEdge.setSourceId(edge.getSource() != null ? edge.getSource().getId() : null);
		brokenEdge.setTargetId(edge.getTarget() != null ? edge.getTarget().getId() : null);
	}

	private static String scopedId(String id, GJaxbSelectedKnowledgeSpace ks) throws FaultMessage {
		if (id == null) {
			throw new FaultMessage("No id given");
		}
		return Neo4JId.createIdUsingCollaboration(id, ks.getCollaborationName(), ks.getKnowledgeName());
	}

	private static Relationship findRelationship(Transaction tx, String edgeId) {
		try (Result result = tx.execute("MATCH ()-[r]->() WHERE r." + GovStore.EDGE_ID + " = $id RETURN r LIMIT 1",
				Map.of("id", edgeId))) {
			return result.hasNext() ? (Relationship) result.next().get("r") : null;
		}
	}

	/** One generic model gathered from query values, one node object per stored node. */
	private static class ModelBuilder {

		private final GJaxbGenericModel model = new GJaxbGenericModel();
		private final Map<String, GJaxbNode> nodes = new HashMap<>();
		private final Set<String> listedNodes = new HashSet<>();
		private final Map<String, GJaxbEdge> edges = new HashMap<>();

		void add(Object value) throws Exception {
			if (value instanceof Node stored) {
				if (listedNodes.add(stored.getElementId())) {
					model.getNode().add(node(stored));
				}
			} else if (value instanceof Relationship stored) {
				if (!edges.containsKey(stored.getElementId())) {
					GJaxbEdge edge = GovStore.readEdge(stored, node(stored.getStartNode()), node(stored.getEndNode()));
					edges.put(stored.getElementId(), edge);
					model.getEdge().add(edge);
				}
			} else if (value instanceof org.neo4j.graphdb.Path path) {
				for (Node stored : path.nodes()) {
					add(stored);
				}
				for (Relationship stored : path.relationships()) {
					add(stored);
				}
			} else if (value instanceof Iterable<?> values) {
				for (Object item : values) {
					add(item);
				}
			} else if (value instanceof Map<?, ?> values) {
				for (Object item : values.values()) {
					add(item);
				}
			}
		}

		private GJaxbNode node(Node stored) throws Exception {
			GJaxbNode node = nodes.get(stored.getElementId());
			if (node == null) {
				node = GovStore.readNode(stored);
				nodes.put(stored.getElementId(), node);
			}
			return node;
		}
	}
}
