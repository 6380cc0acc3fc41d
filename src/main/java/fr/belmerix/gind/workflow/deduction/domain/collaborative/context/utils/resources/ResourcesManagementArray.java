/*
 * Builds the list of resources a collaborative node consumes and sorts it into three views: roles
 * with quantities, Good or Person instances, and stock items. The rows come from the graph's
 * outgoing edges of the configured type, from a JSON table property on the node, or from both, and
 * are merged into one transfer object. The three views are always derived from that merged object
 * after it is complete. The result can be narrowed to the stocks an actor has, exported as a
 * generic model with one Consumes edge per entry, or copied.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpactedInstance;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbResourceOriginType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbResourcesManagementArrayTO;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.IndicatorValueHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.deduction.domain.AbstractModel;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.edges.Consumes;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Actor;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Good;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Person;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Resource;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Role;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Stock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourcesManagementArray {

	private static final Logger LOG = LoggerFactory.getLogger(ResourcesManagementArray.class);

	/**
	 * Node whose rows are described; its UC manager is used for every instance lookup, so
	 * derivation needs it non-null whenever rows exist.
	 */
	AbstractCollaborativeNodeModel<?> rscSourceNode = null;

	/**
	 * Its edge type is used twice: as the graph relationship type and, lowercased, as the name of
	 * the node's table property.
	 */
	GJaxbMetaProperty.ResourceManagementArrayConfig config = null;

	/**
	 * Merged rows: edge-derived rows first, then rows read from the table.
	 */
	GJaxbResourcesManagementArrayTO resourcesArrayTO = null;

	/**
	 * Each role is mapped to its required quantity, which may be null when the row gave none.
	 */
	Map<Role, GJaxbIndicatorValueType> roles = null;
	List<Resource<?>> resources = null;
	List<StockItem> stockItems = new ArrayList<>();

	public ResourcesManagementArray(AbstractCollaborativeNodeModel<?> rscSourceNode, GJaxbMetaProperty.ResourceManagementArrayConfig config) throws Exception {
		this(rscSourceNode, config, true);
	}

	public ResourcesManagementArray(AbstractCollaborativeNodeModel<?> rscSourceNode, GJaxbMetaProperty.ResourceManagementArrayConfig config, boolean search)
			throws Exception {
		this.rscSourceNode = rscSourceNode;
		this.config = config;
		// With the notRegistered user data set, no graph query runs and every table row except
		// stock rows is kept, not just concept and product rows.
		if (search && rscSourceNode != null && rscSourceNode.getModel() != null && rscSourceNode.getModel().getUserData("notRegistered") != null) {
			resourcesArrayTO = new GJaxbResourcesManagementArrayTO();
			resourcesArrayTO.getResource().addAll(readRows(rscSourceNode, config, false));
			roles = generateRolesFromResourceManagementArray(resourcesArrayTO);
			resources = generateResourcesFromResourceManagementArray(resourcesArrayTO);
			stockItems = generateStockItemsFromResourceManagementArray(resourcesArrayTO);
		} else {
			List<GJaxbEdge> rscEdges = new ArrayList<>();
			// With search false nothing is queried or read, so the array and the derived
			// collections are empty, and node and config may then be null.
			if (search) {
				QName rscEdgeType = config.getEdgeType();
				GJaxbQuery queryReq = new GJaxbQuery();
				// Finds the source node by its type label and its collaboration-qualified
				// modelNodeId, then follows outgoing edges of the configured type; names and the
				// literal are escaped before being spliced in.
				queryReq.setQuery("match (f:`" + cypherName(rscSourceNode.getType()) + "` { modelNodeId: '"
						+ cypherLiteral(Neo4JId.createIdUsingCollaboration(rscSourceNode.getId(), rscSourceNode.getUcManager().getCollaborationName(),
								rscSourceNode.getUcManager().getKnowledgeSpaceName()))
						+ "'})-[e:`" + cypherName(rscEdgeType) + "`]->(sir) return f, e, sir");
				queryReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				queryReq.getSelectedKnowledgeSpace().setCollaborationName(rscSourceNode.getUcManager().getCollaborationName());
				queryReq.getSelectedKnowledgeSpace().setKnowledgeName(rscSourceNode.getUcManager().getKnowledgeSpaceName());

				GJaxbQueryResponse queryResp = rscSourceNode.getUcManager().getCoreClient().query(queryReq);
				// Edges are taken only from a single result whose model has at least one edge; any
				// other response leaves the list empty.
				if (queryResp.getSingle() != null && queryResp.getSingle().getGenericModel() != null
						&& queryResp.getSingle().getGenericModel().getEdge() != null && !queryResp.getSingle().getGenericModel().getEdge().isEmpty()) {
					rscEdges.addAll(queryResp.getSingle().getGenericModel().getEdge());
				}
			}
			resourcesArrayTO = convertResourceEdgesToResourceManagementArray(rscEdges);
			if (search) {
				// Only concept and product rows are appended here, so stock, role and instance
				// rows come only from the edges.
				resourcesArrayTO.getResource().addAll(readRows(rscSourceNode, config, true));
			}
			roles = generateRolesFromResourceManagementArray(resourcesArrayTO);
			resources = generateResourcesFromResourceManagementArray(resourcesArrayTO);
			stockItems = generateStockItemsFromResourceManagementArray(resourcesArrayTO);
		}

	}

	/**
	 * Escapes text for a single-quoted Cypher literal, for example it's becomes it\'s; backslashes
	 * are doubled first so the added ones are not doubled again.
	 */
	private static String cypherLiteral(Object value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Escapes text for a backtick-quoted Cypher name by doubling backticks, for example a`b
	 * becomes a``b.
	 */
	private static String cypherName(Object value) {
		return String.valueOf(value).replace("`", "``");
	}

	/**
	 * Returns an empty list rather than null for every missing input, bad property or parse
	 * failure.
	 */
	private static List<GJaxbResourcesManagementArrayTO.Resource> readRows(AbstractCollaborativeNodeModel<?> node, GJaxbMetaProperty.ResourceManagementArrayConfig config,
			boolean conceptRowsOnly) {
		List<GJaxbResourcesManagementArrayTO.Resource> rows = new ArrayList<>();
		if (node == null || config == null || config.getEdgeType() == null || node.getModel() == null) {
			return rows;
		}

		// For an edge type whose local part is Consumes, the property looked up is consumes.
		GJaxbProperty table = GenericModelHelper.findProperty(config.getEdgeType().getLocalPart().toLowerCase(), node.getModel().getProperty());
		// Only a JSON object is accepted; a blank value or a JSON array yields no rows.
		if (table == null || table.getValue() == null || !table.getValue().trim().startsWith("{")) {
			return rows;
		}

		try {
			// The value is wrapped under a root key so the JSON-JAXB context can map it onto the
			// transfer type.
			GJaxbResourcesManagementArrayTO to = JSONJAXBContext.getInstance()
					.unmarshall("{ \"resourcesManagementArrayTO\" : " + table.getValue() + " }", GJaxbResourcesManagementArrayTO.class);
			// Concept and product rows are kept only when their concept type or product is filled.
			// Other rows are kept only in the full mode and only if PartnerFunctions.isAnyStockRow
			// does not flag them.
			for (GJaxbResourcesManagementArrayTO.Resource rsc : to.getResource()) {
				if (rsc.getType() == GJaxbResourceOriginType.FROM_CONCEPT && rsc.isSetFromConcept() && rsc.getFromConcept().getConceptType() != null) {
					rows.add(rsc);
				} else if (rsc.getType() == GJaxbResourceOriginType.FROM_PRODUCT && rsc.isSetFromProduct() && rsc.getFromProduct().getProduct() != null) {
					rows.add(rsc);
				} else if (!conceptRowsOnly && !PartnerFunctions.isAnyStockRow(rsc)) {
					rows.add(rsc);
				}
			}
		} catch (Exception e) {
			// A failure is logged rather than thrown, and whatever rows were collected before it
			// are returned, so construction goes on.
			LOG.warn("'{}' of '{}' not read: {}", table.getName(), GenericModelHelper.getName(node.getModel()), e.getMessage());
		}
		return rows;
	}

	public List<GJaxbResourcesManagementArrayTO.Resource> getConcepts() {
		// Stream.toList gives an unmodifiable list; it holds concept rows from either source.
		return resourcesArrayTO.getResource().stream().filter(GJaxbResourcesManagementArrayTO.Resource::isSetFromConcept).toList();
	}

	private List<StockItem> generateStockItemsFromResourceManagementArray(GJaxbResourcesManagementArrayTO rscArray) throws Exception {
		List<StockItem> stockItems = new ArrayList<>();
		for (GJaxbResourcesManagementArrayTO.Resource rsc : rscArray.getResource()) {
			if (rsc.isSetFromStock()) {
				StockItem stockItem = new StockItem();
				stockItem.setResourceType(rsc.getFromStock().getStockItem().getConceptType());
				if (rsc.getFromStock().getStockItem().getProduct() != null) {
					stockItem.setProductId(rsc.getFromStock().getStockItem().getProduct().getId());
				}
				stockItem.setQuantity(rsc.getFromStock().getQuantity());
				// The stock is looked up by its id, and the result is cast to Stock.
				stockItem.setStock((Stock) rscSourceNode.getUcManager().findNodeInstanceById(rsc.getFromStock().getStock().getStockId()));
				// Two rows for the same stock id and the same item keep only the first. For
				// example, two rows of 3 and 5 units of one item in one stock keep the 3.
				if (!containsStockItem(stockItem, stockItems)) {
					stockItems.add(stockItem);
				}
			}
		}
		return stockItems;
	}

	/**
	 * Both items must already have a stock set, because the ids are compared without null checks.
	 */
	private boolean containsStockItem(StockItem stockItem, List<StockItem> stockItems) {
		for (StockItem si : stockItems) {
			if (si.getStock().getId().equals(stockItem.getStock().getId()) && si.sameItem(stockItem)) {
				return true;
			}
		}
		return false;
	}

	private List<Resource<?>> generateResourcesFromResourceManagementArray(GJaxbResourcesManagementArrayTO rscArray) throws Exception {
		// Sets the field as well as returning it; the constructor then assigns the same list
		// again.
		resources = new ArrayList<>();
		for (GJaxbResourcesManagementArrayTO.Resource rsc : rscArray.getResource()) {
			if (rsc.isSetFromInstance()) {
				Resource resource = null;
				// Good is checked before Person, so a type that inherits both is looked up as a
				// Good.
				if (EffectiveMetaModelPluginManager.getInstance()
						.inherit(rsc.getFromInstance().getInstance().getType(), GenericModelHelper.collab("Good"))) {
					resource = rscSourceNode.getUcManager().findInstanceByIdAndType(rsc.getFromInstance().getInstance().getId(), Good.class);
				} else if (EffectiveMetaModelPluginManager.getInstance().inherit(rsc.getFromInstance().getInstance().getType(),
						GenericModelHelper.collab("Person"))) {
					resource = rscSourceNode.getUcManager().findInstanceByIdAndType(rsc.getFromInstance().getInstance().getId(), Person.class);
				} else {
					// One row of any other type aborts the whole constructor.
					throw new Exception(
							"this type '" + rsc.getFromInstance().getInstance().getType() + "' does not inherit of Resource !!!");
				}
				resources.add(resource);
			}
		}
		return resources;
	}

	private Map<Role, GJaxbIndicatorValueType> generateRolesFromResourceManagementArray(GJaxbResourcesManagementArrayTO rscArray) throws Exception {
		// Replaces the field as it fills it. If the same role is found again as an equal key, the
		// later quantity overwrites the earlier one.
		roles = new HashMap<>();
		for (GJaxbResourcesManagementArrayTO.Resource rsc : rscArray.getResource()) {
			if (rsc.isSetFromRole()) {
				Role role = (Role) rscSourceNode.getUcManager().findNodeInstanceById(rsc.getFromRole().getRole().getInstance().getId());
				roles.put(role, rsc.getFromRole().getQuantity());
			}
		}
		return roles;
	}

	/**
	 * Returns null when the quantity is missing or blank; otherwise the text is parsed as a metric
	 * value.
	 */
	private GJaxbIndicatorValueType unmarshallQuantity(List<GJaxbProperty> rscRow) throws Exception {
		GJaxbProperty quantityProp = GenericModelHelper.findProperty("quantity", rscRow);
		if (quantityProp == null || quantityProp.getValue() == null || quantityProp.getValue().isBlank()) {
			return null;
		}
		return IndicatorValueHelper.parseMetricValue(quantityProp.getValue());
	}

	private GJaxbResourcesManagementArrayTO convertResourceEdgesToResourceManagementArray(List<GJaxbEdge> rscEdges) throws Exception {
		GJaxbResourcesManagementArrayTO rscArray = new GJaxbResourcesManagementArrayTO();
		for (GJaxbEdge rscEdge : rscEdges) {
			// Each edge carries its rows as a JSON array in the "resources" property. Every row
			// becomes one entry, all pointing at the edge's target. An edge without rows gives none.
			GJaxbProperty rows = GenericModelHelper.findProperty("resources", rscEdge.getProperty());
			if (rows == null || rows.getValue() == null || rows.getValue().isBlank()) {
				continue;
			}
			List<List<GJaxbProperty>> rscsArray = GenericModelHelper
					.convertJSONArrayToTable(new JSONArray(rows.getValue()));
			for (List<GJaxbProperty> rscRow : rscsArray) {
				GJaxbResourcesManagementArrayTO.Resource rsc = new GJaxbResourcesManagementArrayTO.Resource();
				// The target type is tested for Stock, then Role, then Resource; the first match
				// decides the row kind.
				if (EffectiveMetaModelPluginManager.getInstance().inherit(rscEdge.getTarget(), GenericModelHelper.collab("Stock"))) {
					rsc.setType(GJaxbResourceOriginType.FROM_STOCK);
					rsc.setFromStock(new GJaxbResourcesManagementArrayTO.Resource.FromStock());
					rsc.getFromStock().setStock(new GJaxbResourcesManagementArrayTO.Resource.FromStock.Stock());
					rsc.getFromStock().getStock().setStockId(rscEdge.getTarget().getId());
					rsc.getFromStock().getStock().setStockType(rscEdge.getTarget().getType());
					rsc.getFromStock().getStock().setStockName(GenericModelHelper.getName(rscEdge.getTarget()));
					rsc.getFromStock().setStockItem(new GJaxbResourcesManagementArrayTO.Resource.FromStock.StockItem());
					// The stockItemType value is parsed by QName.valueOf, so {urn:x}Tool gives
					// namespace urn:x and local part Tool. Stock rows get no expected state,
					// position or value.
					rsc.getFromStock().getStockItem()
							.setConceptType(QName.valueOf(GenericModelHelper.findProperty("stockItemType", rscRow).getValue()));
					rsc.getFromStock().setQuantity(unmarshallQuantity(rscRow));
				} else if (EffectiveMetaModelPluginManager.getInstance().inherit(rscEdge.getTarget(), GenericModelHelper.collab("Role"))) {
					rsc.setType(GJaxbResourceOriginType.FROM_ROLE);
					rsc.setFromRole(new GJaxbResourcesManagementArrayTO.Resource.FromRole());
					rsc.getFromRole().setRole(new GJaxbImpactedInstance());
					rsc.getFromRole().getRole().setInstance(new GJaxbImpactedInstance.Instance());
					rsc.getFromRole().getRole().getInstance().setId(rscEdge.getTarget().getId());
					rsc.getFromRole().getRole().getInstance().setType(rscEdge.getTarget().getType());
					rsc.getFromRole().getRole().getInstance().setName(GenericModelHelper.getName(rscEdge.getTarget()));
					rsc.getFromRole().setQuantity(unmarshallQuantity(rscRow));
					readExpected(rsc, rscRow);
				} else if (EffectiveMetaModelPluginManager.getInstance().inherit(rscEdge.getTarget(), GenericModelHelper.collab("Resource"))) {
					rsc.setType(GJaxbResourceOriginType.FROM_INSTANCE);
					rsc.setFromInstance(new GJaxbImpactedInstance());
					rsc.getFromInstance().setInstance(new GJaxbImpactedInstance.Instance());
					rsc.getFromInstance().getInstance().setId(rscEdge.getTarget().getId());
					rsc.getFromInstance().getInstance().setType(rscEdge.getTarget().getType());
					rsc.getFromInstance().getInstance().setName(GenericModelHelper.getName(rscEdge.getTarget()));
					readExpected(rsc, rscRow);
				} else {
					// A target that is none of the three types stops the whole conversion; the
					// message names the edge type, not the target.
					throw new Exception("Impossible to know what this resource corresponds to : " + rscEdge.getType());
				}
				rscArray.getResource().add(rsc);
			}
		}
		return rscArray;
	}

	/**
	 * The getter's return type is wider than the field's type.
	 */
	public AbstractNodeModel<?> getRscSourceNode() {
		return rscSourceNode;
	}

	public void setRscSourceNode(AbstractCollaborativeNodeModel<?> rscSourceNode) {
		this.rscSourceNode = rscSourceNode;
	}

	public GJaxbResourcesManagementArrayTO getResourcesArray() {
		return resourcesArrayTO;
	}

	public Map<Role, GJaxbIndicatorValueType> getRoles() {
		return roles;
	}

	public List<Resource<?>> getResources() {
		return resources;
	}

	public List<StockItem> getStockItems() {
		return stockItems;
	}

	/**
	 * Keeps only the stock items whose stock is among the actor's available stocks, and all of the
	 * resources; roles are not carried over.
	 */
	public static ResourcesManagementArray createUnvariablesResourcesManagementArray(ResourcesManagementArray functionResourcesManagementArray,
			Actor<?> currentActor) throws Exception {
		// With search false the new array starts empty, with a null node and config.
		ResourcesManagementArray rscManagementArray = new ResourcesManagementArray(null, null, false);

		for (StockItem stockItem : functionResourcesManagementArray.getStockItems()) {
			Stock stockFunction = stockItem.getStock();
			// The raw casts let the actor's stock list be passed where a list of AbstractModel is
			// expected.
			if (AbstractModel.contains(stockFunction, (List<AbstractModel>) (List) currentActor.getAvailableStock())) {
				rscManagementArray.getStockItems().add(stockItem);
			}
		}

		// The same Resource objects are shared with the source array.
		for (Resource rsc : functionResourcesManagementArray.getResources()) {
			rscManagementArray.getResources().add(rsc);
		}

		return rscManagementArray;
	}

	public GJaxbGenericModel toGenericModel() throws Exception {
		GJaxbGenericModel rscModel = new GJaxbGenericModel();

		// The source node's model is added first, so rscSourceNode must be non-null here.
		rscModel.getNode().add(rscSourceNode.getModel());

		// One counter runs across all three loops. For example, two resources, one role and one
		// stock item get orderings 0, 1, 2 and 3 in that order.
		int ordering = 0;
		for (Resource<?> rsc : getResources()) {
			rscModel.getNode().add(rsc.getModel());
			// Resource edges carry no quantity.
			Consumes consumes = new Consumes("Consumes", rscSourceNode.getUcManager(), rscSourceNode, rsc, ordering++, (GJaxbIndicatorValueType) null);
			rscModel.getEdge().add(consumes.getModel());
		}

		for (Map.Entry<Role, GJaxbIndicatorValueType> roleEntry : getRoles().entrySet()) {
			Role role = roleEntry.getKey();
			GJaxbIndicatorValueType quantity = roleEntry.getValue();
			rscModel.getNode().add(role.getModel());
			// Role edges carry the quantity read for that role.
			Consumes consumes = new Consumes("Consumes", rscSourceNode.getUcManager(), rscSourceNode, role, ordering++, quantity);
			rscModel.getEdge().add(consumes.getModel());
		}

		for (StockItem stockItem : getStockItems()) {
			rscModel.getNode().add(stockItem.stock.getModel());
			// Stock edges are given the StockItem itself, so item type, product and quantity
			// travel with the edge.
			Consumes consumes = new Consumes("Consumes", rscSourceNode.getUcManager(), rscSourceNode, stockItem.stock, ordering++, stockItem);
			rscModel.getEdge().add(consumes.getModel());
		}

		return rscModel;
	}

	public ResourcesManagementArray copy() throws Exception {
		// The copy is rebuilt from the same node and config with search true. The current roles
		// are then merged by key, and the resources and stock items are copies of the current lists,
		// so that nothing the rebuild found is listed twice.
		ResourcesManagementArray copy = new ResourcesManagementArray(rscSourceNode, config, true);
		// Entries from this object win for equal role keys, and rebuilt roles missing here stay.
		copy.roles.putAll(roles);
		// The rebuilt list is replaced, not merged, so the copy holds exactly this object's
		// resources.
		copy.resources = new ArrayList<>(resources);
		copy.stockItems = new ArrayList<>(stockItems);
		return copy;
	}

	/**
	 * Expected state, position and value are optional and read independently; blank or non-object
	 * values leave each one unset.
	 */
	private static void readExpected(GJaxbResourcesManagementArrayTO.Resource rsc, List<GJaxbProperty> rscRow) {
		GJaxbProperty expectedState = GenericModelHelper.findProperty("expectedState", rscRow);
		if (expectedState != null && expectedState.getValue() != null && !expectedState.getValue().isBlank()) {
			rsc.setExpectedState(expectedState.getValue());
		}

		GJaxbProperty expectedPosition = GenericModelHelper.findProperty("expectedPosition", rscRow);
		// For {"relation":"in"} the relation becomes in and no concept type is set; a missing
		// relation key gives an empty relation rather than null.
		if (expectedPosition != null && expectedPosition.getValue() != null && expectedPosition.getValue().trim().startsWith("{")) {
			JSONObject position = new JSONObject(expectedPosition.getValue());
			rsc.setExpectedPosition(new GJaxbResourcesManagementArrayTO.Resource.ExpectedPosition());
			rsc.getExpectedPosition().setRelation(position.optString("relation"));
			if (!position.optString("conceptType").isBlank()) {
				rsc.getExpectedPosition().setConceptType(QName.valueOf(position.getString("conceptType")));
			}
		}

		GJaxbProperty expectedValue = GenericModelHelper.findProperty("expectedValue", rscRow);
		if (expectedValue != null && expectedValue.getValue() != null && expectedValue.getValue().trim().startsWith("{")) {
			JSONObject value = new JSONObject(expectedValue.getValue());
			rsc.setExpectedValue(new GJaxbResourcesManagementArrayTO.Resource.ExpectedValue());
			rsc.getExpectedValue().setSensorNature(value.optString("sensorNature"));
			rsc.getExpectedValue().setChange(value.optString("change"));
			// A missing or non-numeric value defaults to 0.0, and missing sensorNature or change
			// give empty strings.
			rsc.getExpectedValue().setValue(value.optDouble("value", 0.0));
		}
	}

}
