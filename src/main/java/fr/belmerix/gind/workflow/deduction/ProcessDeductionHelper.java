/*
 * Singleton helper that deduces and edits process graphs held as generic models (nodes joined by
 * typed edges), built on the collaborative meta-model and two remote services. The constructor
 * reads the Function and Task concepts from the effective meta-model manager, so that manager must
 * be ready before the first getInstance call. Graph edits take either a GenericModelManager or a
 * GJaxbGenericModel and change it in place; each new sequence flow gets a random "sequence_" id
 * and an "A to B" name. The remote calls run Cypher queries through CoreGov to find an assigned
 * user or a project, and extract a package through ModelsGov before cutting one process out of it.
 */
package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.commons.utils.list.ListUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.FaultMessage;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractSyncModelResponse;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.modeler.metamodel.GJaxbConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbFixedValues;
import fr.belmerix.gind.modeler.metamodel.GJaxbFormtypeType;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbValues;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.rio.PluginCollaborativeModel;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessDeductionHelper {

	private static Logger LOG = LoggerFactory.getLogger(ProcessDeductionHelper.class.getName());

	/**
	 * Template Function nodes built once in the constructor; the getters hand out these same
	 * objects, so a change made by one caller is seen by every later caller.
	 */
	private GJaxbNode assignFunction = null;
	private GJaxbNode updateFunction = null;
	private GJaxbNode queryFunction = null;
	/**
	 * Task concept from the effective meta-model, read once at construction.
	 */
	private GJaxbEffectiveConceptType taskMetaModel = null;

	private static ProcessDeductionHelper INSTANCE = null;

	private ProcessDeductionHelper() {
		// Any failure while reading the meta-model is rethrown unchecked, so getInstance fails and
		// INSTANCE stays null; the next call tries again.
		try {
			assignFunction = createAssignFunction();
			updateFunction = createUpdateFunction();
			queryFunction = createQueryFunction();
			taskMetaModel = EffectiveMetaModelPluginManager.getInstance().getEffectiveMetaModelManagerFromContainer().getConceptByType(GenericModelHelper.collab("Task"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static ProcessDeductionHelper getInstance() {
		// Creates the instance on the first call and returns that same object on every later call.
		if (INSTANCE == null) {
			INSTANCE = new ProcessDeductionHelper();
		}
		return INSTANCE;
	}

	/**
	 * Builds a Function node whose properties hold the Function meta-model defaults, then sets
	 * name, type and operation to "Assign", "Mediation" and "Assignment". The id "cached_node_"
	 * plus a random UUID is fixed for the life of the singleton.
	 */
	private GJaxbNode createAssignFunction() throws Exception {
		GJaxbEffectiveConceptType functionMM = EffectiveMetaModelPluginManager.getInstance().getEffectiveMetaModelManagerFromContainer().getConceptByType(GenericModelHelper.collab("Function"));
		GJaxbNode function = new GJaxbNode();
		function.setId("cached_node_" + UUID.randomUUID());
		function.setType(functionMM.getType());
		for (GJaxbMetaProperty metaProp : functionMM.getMetaProperty()) {
			GJaxbProperty prop = new GJaxbProperty();
			prop.setName(metaProp.getName());
			prop.setValue(metaProp.getDefaultValue());
			function.getProperty().add(prop);
		}
		GenericModelHelper.findProperty("name", function.getProperty(), true).setValue("Assign");
		GenericModelHelper.findProperty("type", function.getProperty(), true).setValue("Mediation");
		GenericModelHelper.findProperty("operation", function.getProperty(), true).setValue("Assignment");
		return function;
	}

	/**
	 * Same construction as createAssignFunction; only name and operation differ ("Update" /
	 * "Update Instances").
	 */
	private GJaxbNode createUpdateFunction() throws Exception {
		GJaxbEffectiveConceptType functionMM = EffectiveMetaModelPluginManager.getInstance().getEffectiveMetaModelManagerFromContainer().getConceptByType(GenericModelHelper.collab("Function"));
		GJaxbNode function = new GJaxbNode();
		function.setId("cached_node_" + UUID.randomUUID());
		function.setType(functionMM.getType());
		for (GJaxbMetaProperty metaProp : functionMM.getMetaProperty()) {
			GJaxbProperty prop = new GJaxbProperty();
			prop.setName(metaProp.getName());
			prop.setValue(metaProp.getDefaultValue());
			function.getProperty().add(prop);
		}
		GenericModelHelper.findProperty("name", function.getProperty(), true).setValue("Update");
		GenericModelHelper.findProperty("type", function.getProperty(), true).setValue("Mediation");
		GenericModelHelper.findProperty("operation", function.getProperty(), true).setValue("Update Instances");
		return function;
	}

	/**
	 * Same construction as createAssignFunction; only name and operation differ ("Query" / "Query
	 * Instances").
	 */
	private GJaxbNode createQueryFunction() throws Exception {
		GJaxbEffectiveConceptType functionMM = EffectiveMetaModelPluginManager.getInstance().getEffectiveMetaModelManagerFromContainer().getConceptByType(GenericModelHelper.collab("Function"));
		GJaxbNode function = new GJaxbNode();
		function.setId("cached_node_" + UUID.randomUUID());
		function.setType(functionMM.getType());
		for (GJaxbMetaProperty metaProp : functionMM.getMetaProperty()) {
			GJaxbProperty prop = new GJaxbProperty();
			prop.setName(metaProp.getName());
			prop.setValue(metaProp.getDefaultValue());
			function.getProperty().add(prop);
		}
		GenericModelHelper.findProperty("name", function.getProperty(), true).setValue("Query");
		GenericModelHelper.findProperty("type", function.getProperty(), true).setValue("Mediation");
		GenericModelHelper.findProperty("operation", function.getProperty(), true).setValue("Query Instances");
		return function;
	}

	public GJaxbNode getAssignFunction() {
		return assignFunction;
	}

	public GJaxbNode getUpdateFunction() {
		return updateFunction;
	}

	public GJaxbNode getQueryFunction() {
		return queryFunction;
	}

	/**
	 * Inspect the given path and return a string with this format: (A1)->(A2)<-(A3)->(A4)
	 */
	public String printPath(GJaxbGenericModel path) {
		// Walks from the first node that is no edge's source. Each step follows an unused edge
		// leaving the current node, or failing that one entering it, and removes it from a copy of
		// the edge list so no edge is used twice; once a backward step is taken, only entering
		// edges are followed. Trace: nodes X, Y with edge X->Y gives start Y, no edge leaves Y,
		// X->Y enters it, so "(Y)<-" and then "(X)"; result "(Y)<-(X)".
		String pathS = "";
		List<GJaxbNode> startingNodes = findStartingNodes(path);
		assert startingNodes != null && !startingNodes.isEmpty();
		GJaxbNode currentNode = startingNodes.get(0);
		boolean reverse = false;
		List<GJaxbEdge> edges = new ArrayList<>(path.getEdge());
		while (currentNode != null) {
			GJaxbEdge currentEdge = findEdgeWhereSourceIs(edges, currentNode);
			if (currentEdge != null && !reverse) {
				pathS += "(" + GenericModelHelper.getName(currentNode) + ")->";
				currentNode = currentEdge.getTarget();
				edges.remove(currentEdge);
			} else {
				currentEdge = findEdgeWhereTargetIs(edges, currentNode);
				if (currentEdge != null) {
					reverse = true;
					pathS += "(" + GenericModelHelper.getName(currentNode) + ")<-";
					currentNode = currentEdge.getSource();
					edges.remove(currentEdge);
				} else {
					pathS += "(" + GenericModelHelper.getName(currentNode) + ")";
					currentNode = null;
				}
			}
		}
		return pathS;
	}

	private List<GJaxbNode> findStartingNodes(GJaxbGenericModel path) {
		// Every node that is the source of some edge is removed from a copy of the node list; what
		// is left has no outgoing edge in the path.
		List<GJaxbNode> nonStartingNodes = path.getEdge().parallelStream().map(e -> e.getSource()).collect(Collectors.toList());
		nonStartingNodes = ListUtil.deleteDuplicate(nonStartingNodes);
		List<GJaxbNode> res = new ArrayList<>(path.getNode());
		res.removeAll(nonStartingNodes);
		return res;
	}

	private GJaxbEdge findEdgeWhereSourceIs(List<GJaxbEdge> edges, GJaxbNode currentNode) {
		for (GJaxbEdge edge : edges) {
			// Matches by id, not by object, and returns the first such edge in list order.
			if (edge.getSource().getId().equals(currentNode.getId())) {
				return edge;
			}
		}
		return null;
	}

	private GJaxbEdge findEdgeWhereTargetIs(List<GJaxbEdge> edges, GJaxbNode currentNode) {
		for (GJaxbEdge edge : edges) {
			if (edge.getTarget().getId().equals(currentNode.getId())) {
				return edge;
			}
		}
		return null;
	}

	/**
	 * Runs a Cypher query from the node whose modelNodeId is the id scoped to the collaboration
	 * and knowledge space, along Assigned_To edges, to User nodes. Returns the first user node of
	 * the single-result model, or null when the response has no model or no nodes.
	 */
	public GJaxbNode findUser(GJaxbNode groupOrPerson, CoreGov coreGov, String currentCollaborationName, String currentKnowledgeSpaceName) throws Exception, FaultMessage {
		GJaxbNode user = null;

		GJaxbQuery queryReq = new GJaxbQuery();
		queryReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		queryReq.getSelectedKnowledgeSpace().setCollaborationName(currentCollaborationName);
		queryReq.getSelectedKnowledgeSpace().setKnowledgeName(currentKnowledgeSpaceName);
		// The id is escaped because it is put inside a double-quoted Cypher string literal.
		queryReq.setQuery("match (p { modelNodeId: \"" + escapeCypherString(Neo4JId.createIdUsingCollaboration(groupOrPerson.getId(), currentCollaborationName, currentKnowledgeSpaceName)) + "\"})-[:"
				+ Neo4JReqConstant.collab("Assigned_To") + "]->" + "(u:" + Neo4JReqConstant.system("User") + ") return distinct u");
		GJaxbQueryResponse queryResp = coreGov.query(queryReq);
		if (queryResp.getSingle() != null && queryResp.getSingle().getGenericModel() != null && queryResp.getSingle().getGenericModel().getNode() != null
				&& !queryResp.getSingle().getGenericModel().getNode().isEmpty()) {
			user = queryResp.getSingle().getGenericModel().getNode().get(0);
		}

		return user;
	}

	private String escapeCypherString(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped; done the other way round, the
		// backslash added before each quote would itself be doubled. Example: a"b\ becomes a\"b\\.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Reads the function property as a JSON table, one row per entry, each row an array of {name,
	 * value} objects. For each row it outputs a three-entry array: the row's "name", its
	 * "defaultValue" as "value", and a JSON meta-model built from the whole row. The result is
	 * stored as a string in a new property named taskPropertyName.
	 */
	public GJaxbProperty createTaskPropertiesToFunctionMetaProperties(String fnctPropertyName, GJaxbNode function, String taskPropertyName) throws Exception {
		GJaxbProperty dataTaskProp = new GJaxbProperty();
		dataTaskProp.setName(taskPropertyName);
		JSONArray valueArray = new JSONArray();
		GJaxbProperty dataProp = GenericModelHelper.findProperty(fnctPropertyName, function.getProperty());
		JSONArray tableData = new JSONArray(dataProp.getValue());
		for (int i = 0; i < tableData.length(); i++) {

			List<GJaxbProperty> rowDataProps = GenericModelHelper.convertJSONArrayToPropertyList(tableData.getJSONArray(i));
			String propName = GenericModelHelper.findProperty("name", rowDataProps).getValue();
			String propValue = GenericModelHelper.findProperty("defaultValue", rowDataProps).getValue();

			GJaxbMetaProperty metaModel = createMetaModelFromProps(tableData.getJSONArray(i));
			JSONObject marshalled = new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(metaModel));
			// If the marshalled JSON is wrapped as {"metaProperty": {...}} with no other key, the
			// inner object is kept; otherwise the whole object is used.
			String propMetaModel = (marshalled.length() == 1 && marshalled.has("metaProperty")) ? marshalled.getJSONObject("metaProperty").toString() : marshalled.toString();

			JSONArray array = new JSONArray();
			array.put(Map.of("name", "name", "value", propName));
			array.put(Map.of("name", "value", "value", propValue));
			array.put(Map.of("name", "metaModel", "value", propMetaModel));
			valueArray.put(array);
		}
		dataTaskProp.setValue(valueArray.toString());

		return dataTaskProp;
	}

	/**
	 * Maps known row entries onto a meta-property; entries with other names are ignored. The
	 * "type" value is upper-cased before Enum.valueOf, so "text" selects TEXT, and a value naming
	 * no constant throws IllegalArgumentException.
	 */
	private GJaxbMetaProperty createMetaModelFromProps(JSONArray props) throws Exception {
		GJaxbMetaProperty metaModel = new GJaxbMetaProperty();
		for (int i = 0; i < props.length(); i++) {
			JSONObject prop = props.getJSONObject(i);
			if (prop.get("name").equals("name")) {
				metaModel.setName(prop.get("value").toString());
			} else if (prop.get("name").equals("type")) {
				metaModel.setType(GJaxbFormtypeType.valueOf(prop.get("value").toString().toUpperCase()));
			} else if (prop.get("name").equals("required")) {
				metaModel.setRequired(parseBooleanFlag(prop.get("value").toString()));
			} else if (prop.get("name").equals("readonly")) {
				metaModel.setReadonly(parseBooleanFlag(prop.get("value").toString()));
			} else if (prop.get("name").equals("values_json")) {
				// A null result (blank or empty list) leaves values unset instead of setting an
				// empty list.
				GJaxbValues values = parseFixedValues(prop.get("value").toString());
				if (values != null) {
					metaModel.setValues(values);
				}
			} else if (prop.get("name").equals("category")) {
				metaModel.setCategory(prop.get("value").toString());
			} else if (prop.get("name").equals("objectModel_json")) {
				String objectModel_json = prop.get("value").toString();
				if (!objectModel_json.isBlank()) {
					// The JSON is wrapped in an "objectModel" key so it unmarshalls to the
					// ObjectModel type; a blank value leaves the object model unset.
					GJaxbMetaProperty.ObjectModel om = JSONJAXBContext.getInstance().unmarshall("{ \"objectModel\" : " + objectModel_json + " }", GJaxbMetaProperty.ObjectModel.class);
					metaModel.setObjectModel(om);
				}
			}
		}

		return metaModel;
	}

	/**
	 * Case-insensitive "yes" or "true", or exactly "1", after trimming, gives true; null, "no",
	 * "0" and anything else give false. Example: " TRUE " is true, "2" is false.
	 */
	private boolean parseBooleanFlag(String value) {
		if (value == null) {
			return false;
		}
		String trimmed = value.trim();
		return "yes".equalsIgnoreCase(trimmed) || "true".equalsIgnoreCase(trimmed) || "1".equals(trimmed);
	}

	/**
	 * Returns null for null, blank or "[]"; otherwise each array element becomes one fixed value
	 * through toString, so ["a", 2] gives contents "a" and "2".
	 */
	private GJaxbValues parseFixedValues(String valuesJson) {
		if (valuesJson == null || valuesJson.isBlank()) {
			return null;
		}
		JSONArray array = new JSONArray(valuesJson);
		if (array.length() == 0) {
			return null;
		}
		GJaxbFixedValues fixedValues = new GJaxbFixedValues();
		for (int i = 0; i < array.length(); i++) {
			GJaxbFixedValues.Value value = new GJaxbFixedValues.Value();
			value.setContent(array.get(i).toString());
			fixedValues.getValue().add(value);
		}
		GJaxbValues values = new GJaxbValues();
		values.setFixedValues(fixedValues);
		return values;
	}

	/**
	 * Puts task in front of nodeAfter: every edge that entered nodeAfter now enters task, then a
	 * new edge task->nodeAfter is added. Example: A->B with insertNodeBefore(T, B) gives A->T->B.
	 * The new edge and, if absent by id, the task go only into the first model of the manager.
	 */
	public void insertNodeBefore(GJaxbNode task, GJaxbNode nodeAfter, GenericModelManager mm) {
		// Manage incoming edge
		List<GJaxbEdge> edgesBeforeTask = mm.findInputEdgesOfNode(nodeAfter);
		GJaxbGenericModel process = mm.getModels().get(0);
		// The incoming edges are redirected before the new edge exists, so the new task->nodeAfter
		// edge is not itself redirected.
		edgesBeforeTask.stream().forEach(e -> e.setTarget(task));
		GJaxbEdge newEdge = new GJaxbEdge();
		newEdge.setId("sequence_" + UUID.randomUUID().toString());
		newEdge.setType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Sequence_Flow"));
		newEdge.getProperty().add(GenericModelHelper.createProperty("name", GenericModelHelper.getName(task) + " to " + GenericModelHelper.getName(nodeAfter)));
		GenericModelHelper.findProperty("nature", newEdge.getProperty(), true).setValue("Functional");
		newEdge.setSource(task);
		newEdge.setTarget(nodeAfter);
		process.getEdge().add(newEdge);

		if (!containsNode(process, task)) {
			process.getNode().add(task);
		}
	}

	public GJaxbEdge findConnectionBetweenNodes(GJaxbNode before, GJaxbNode after, GenericModelManager mm) {
		// Returns any edge that both leaves before and enters after, or null when the two are not
		// directly joined.
		Optional<GJaxbEdge> edge = mm.findOutputEdgesOfNode(before).stream().filter(e -> mm.findInputEdgesOfNode(after).contains(e)).findAny();
		if (edge.isPresent()) {
			return edge.get();
		}
		return null;
	}

	/**
	 * Mirror of insertNodeBefore: every edge leaving nodeBefore now leaves task, then
	 * nodeBefore->task is added. Example: A->B with insertNodeAfter(T, A) gives A->T->B.
	 */
	public void insertNodeAfter(GJaxbNode task, GJaxbNode nodeBefore, GenericModelManager mm) {
		// Manage outgoing edge
		List<GJaxbEdge> edgesAfterTask = mm.findOutputEdgesOfNode(nodeBefore);
		GJaxbGenericModel process = mm.getModels().get(0);
		// A null edge list skips the redirect, and the new edge is still added.
		if (edgesAfterTask != null) {
			edgesAfterTask.stream().forEach(e -> e.setSource(task));
		}
		GJaxbEdge newEdge = new GJaxbEdge();
		newEdge.setId("sequence_" + UUID.randomUUID().toString());
		newEdge.setType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Sequence_Flow"));
		newEdge.getProperty().add(GenericModelHelper.createProperty("name", GenericModelHelper.getName(nodeBefore) + " to " + GenericModelHelper.getName(task)));
		GenericModelHelper.findProperty("nature", newEdge.getProperty(), true).setValue("Functional");
		newEdge.setSource(nodeBefore);
		newEdge.setTarget(task);
		process.getEdge().add(newEdge);

		if (!containsNode(process, task)) {
			process.getNode().add(task);
		}
	}

	public boolean containsNode(GJaxbGenericModel process, GJaxbNode node) {
		// Compares by id, so a different object with the same id counts as present.
		if (process.getNode().stream().filter(n -> n.getId().equals(node.getId())).count() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Matches on source and target ids only; edge id and type are ignored. A null end matches only
	 * a null end, so an edge with no source and target Y matches any edge with no source whose
	 * target id is Y.
	 */
	public boolean containsEdge(GJaxbGenericModel process, GJaxbEdge edge) {
		for (GJaxbEdge e : process.getEdge()) {
			if (edge.getSource() != null && edge.getTarget() != null) {
				if (e.getSource() != null && e.getSource().getId().equals(edge.getSource().getId()) && e.getTarget() != null && e.getTarget().getId().equals(edge.getTarget().getId())) {
					return true;
				}
			} else if (edge.getSource() == null && edge.getTarget() != null) {
				if (e.getSource() == null && e.getTarget() != null && e.getTarget().getId().equals(edge.getTarget().getId())) {
					return true;
				}
			} else if (edge.getSource() != null && edge.getTarget() == null) {
				if (e.getSource() != null && e.getSource().getId().equals(edge.getSource().getId()) && e.getTarget() == null) {
					return true;
				}
			} else if (edge.getSource() == null && edge.getTarget() == null) {
				if (e.getSource() == null && e.getTarget() == null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Cypher query for a Project node that also carries the collaboration and knowledge space
	 * names as labels, passed through toRegexFriendlyName and back-quoted. Returns the first node
	 * found or null.
	 */
	public GJaxbNode findProject(String collaborationName, String knowledgeSpaceName, CoreGov core) throws Exception {
		GJaxbQuery request = new GJaxbQuery();
		request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
		request.setQuery("match (n:" + Neo4JReqConstant.project("Project") + ":`" + RegExpHelper.toRegexFriendlyName(collaborationName) + "`:`" + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName) + "`) return n;");
		GJaxbQueryResponse response = core.query(request);
		if (response != null && response.getSingle() != null && response.getSingle().getGenericModel() != null
				&& response.getSingle()
				.getGenericModel().getNode().size() > 0) {
			return response.getSingle().getGenericModel().getNode().get(0);
		}
		return null;
	}

	/**
	 * Removes the node object from every model held by the manager.
	 */
	public void removeNodeFromProcess(GJaxbNode node, GenericModelManager mmp) {
		mmp.findOutputEdgesOfNode(node).clear();
		mmp.getModels().forEach(m -> m.getNode().remove(node));
	}

	/**
	 * Splits the edge around nodeToInsert: the existing edge, keeping its id and other properties,
	 * now ends at nodeToInsert and is renamed, and a new edge runs from nodeToInsert to the old
	 * target. Example: edge A->B with node N gives A->N ("A to N") and N->B ("N to B").
	 */
	public void insertNodeInEdge(GJaxbNode nodeToInsert, GJaxbEdge edge, GenericModelManager merged_mm) {
		// The old target is saved first because the next steps overwrite it on the edge.
		GJaxbNode target = edge.getTarget();
		GJaxbGenericModel process = merged_mm.getModels().get(0);
		edge.setTarget(nodeToInsert);
		GenericModelHelper.findProperty("name", edge.getProperty(), true).setValue(GenericModelHelper.getName(edge.getSource()) + " to " + GenericModelHelper.getName(nodeToInsert));
		GJaxbEdge newEdge = new GJaxbEdge();
		newEdge.setId("sequence_" + UUID.randomUUID().toString());
		newEdge.setType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Sequence_Flow"));
		GenericModelHelper.findProperty("name", newEdge.getProperty(), true).setValue(GenericModelHelper.getName(nodeToInsert) + " to " + GenericModelHelper.getName(target));
		GenericModelHelper.findProperty("nature", newEdge.getProperty(), true).setValue("Functional");
		newEdge.setSource(nodeToInsert);
		newEdge.setTarget(target);
		process.getEdge().add(newEdge);

		if (!containsNode(process, nodeToInsert)) {
			process.getNode().add(nodeToInsert);
		}
	}

	/**
	 * Extracts the whole package from the models service for the given collaboration and knowledge
	 * space, then keeps only the process with processId and its contents.
	 */
	public GJaxbGenericModel extractProcess(ModelsGov modelClient, String processId, QName packageQName, String collaborationName, String knowledgeSpaceName) throws Exception {
		GJaxbExtractSyncModel extractReq = new GJaxbExtractSyncModel();
		extractReq.setExtractionQuery(new GJaxbExtractSyncModel.ExtractionQuery());
		extractReq.getExtractionQuery().setPackage(packageQName);
		extractReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		extractReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		extractReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
		GJaxbExtractSyncModelResponse extractResp = modelClient.extractSyncModel(extractReq);
		GJaxbGenericModel processes = extractResp.getGenericModel();
		return extractProcessInModel(processId, processes);
	}

	/**
	 * Keeps the node with processId and every node whose nearest Process ancestor has that id. A
	 * node inside a nested sub-process is dropped, because the ancestor walk stops at the
	 * sub-process.
	 */
	private GJaxbGenericModel extractProcessInModel(String processId, GJaxbGenericModel processes) throws Exception {
		GJaxbGenericModel singleProc = new GJaxbGenericModel();
		singleProc.setGlobalProperties(new GJaxbGenericModel.GlobalProperties());
		for (GJaxbNode node : processes.getNode()) {
			if (node.getId().equals(processId)) {
				singleProc.getNode().add(node);
			} else {
				LOG.trace("node type: {}", node.getType());
				GJaxbNode parentProcess = findParentProcess(node, processes);
				LOG.trace("parent: {}", parentProcess);
				if (parentProcess != null && parentProcess.getId().equals(processId)) {
					singleProc.getNode().add(node);
				}
			}
		}
		// Step 2: all edges touching a node kept in the first step
		for (GJaxbEdge edge : processes.getEdge()) {
			// An edge with both ends kept is added twice here, once per end; the duplicate removal
			// at the end leaves one copy.
			if (!edge.getType().equals(GenericModelHelper.collab("Plans")) && !edge.getType().equals(GenericModelHelper.collab("References"))) {
				// Plans and References edges are skipped
				if (edge.getSource() != null && GenericModelHelper.findNodeById(edge.getSource().getId(), singleProc.getNode()) != null) {
					singleProc.getEdge().add(edge);
				}
				if (edge.getTarget() != null && GenericModelHelper.findNodeById(edge.getTarget().getId(), singleProc.getNode()) != null) {
					singleProc.getEdge().add(edge);
				}
			}
		}
		GenericModelHelper.deleteDuplicateNodes(singleProc.getNode());
		GenericModelHelper.deleteDuplicateEdges(singleProc.getEdge());
		return singleProc;
	}

	/**
	 * Climbs findFirstParent links until a node of type Process is reached. Returns the node
	 * itself when it is a Process, and null when the chain ends first.
	 */
	private GJaxbNode findParentProcess(GJaxbNode node, GJaxbGenericModel processes) throws Exception {
		GJaxbNode parent = node;
		while (parent != null && !parent.getType().equals(GenericModelHelper.collab("Process"))) {
			LOG.trace("parent type: {}", parent.getType());
			parent = GenericModelHelper.findFirstParent(parent, processes);
		}
		return parent;
	}

	/**
	 * The model must hold exactly one Process node; zero or several throw an exception.
	 */
	public GJaxbNode findProcess(GJaxbGenericModel process) throws Exception {
		GenericModelManager mm = new GenericModelManager(process);
		List<GJaxbNode> processes = mm.getNodesByType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Process"));
		if (processes.size() > 1) {
			throw new Exception("Several process are inside the same model !!!");
		} else if (processes.size() == 0) {
			throw new Exception("Impossible to find process");
		}
		return processes.get(0);
	}

	public void cleanProcess(GJaxbGenericModel processDeduced) throws Exception {
		deleteDirtyGateway(processDeduced);
		LOG.trace("cleaned process:\n{}", XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(processDeduced)));
	}

	/**
	 * Removes each gateway, of any type implementing Gateway, that has exactly one incoming and
	 * one outgoing sequence flow, and joins its neighbours. Example: A->G->B becomes A->B, keeping
	 * the edge A->G retargeted to B; the composition edges leaving G are removed too.
	 */
	private void deleteDirtyGateway(GJaxbGenericModel processDeduced) throws Exception {
		GenericModelManager mm = new GenericModelManager(processDeduced);
		// Delete one-way gateways
		List<GJaxbEffectiveConceptType> gatewaysType = EffectiveMetaModelPluginManager.getInstance().getImplements(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Gateway"));
		List<QName> validTypes = gatewaysType.stream().map(GJaxbConceptType::getType).collect(Collectors.toList());
		validTypes = ListUtil.deleteDuplicate(validTypes);
		List<GJaxbNode> gateways = new ArrayList<>();
		// The gateway list is collected before any removal, so deleting nodes in the loop does not
		// change what is iterated.
		validTypes.forEach(type -> gateways.addAll(mm.getNodesByType(type)));
		for (final GJaxbNode gateway : gateways) {
			List<GJaxbEdge> inputSequenceFlow = mm.findInputEdgesOfNode(gateway).stream().filter(e -> e.getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Sequence_Flow"))).collect(Collectors.toList());
			List<GJaxbEdge> outputSequenceFlow = mm.findOutputEdgesOfNode(gateway).stream().filter(e -> e.getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Sequence_Flow")))
					.collect(Collectors.toList());
			if (inputSequenceFlow.size() == 1 && outputSequenceFlow.size() == 1) {
				GJaxbEdge inputEdge = inputSequenceFlow.get(0);
				GJaxbEdge outputEdge = outputSequenceFlow.get(0);
				processDeduced.getNode().remove(gateway);
				processDeduced.getEdge().remove(outputEdge);
				processDeduced.getEdge().removeIf(edge -> edge.getMode() != null && edge.getMode().equals(GJaxbRelationModeType.COMPOSITION) && edge.getSource().getId().equals(gateway.getId()));
				inputEdge.setTarget(outputEdge.getTarget());
			}
		}

	}

	/**
	 * Builds one model per start event by following the first outgoing edge of each node until a
	 * node in the end-event list is reached. Other branches are not followed. Each node on the way
	 * needs at least one outgoing edge, otherwise get(0) throws on an empty list. Example:
	 * S->T1->E gives nodes S, T1, E and both edges.
	 */
	public List<GJaxbGenericModel> splitSequences(GJaxbGenericModel processesInOneModel) throws Exception {
		List<GJaxbGenericModel> processes = new ArrayList<>();
		GenericModelManager mmGeneral = new GenericModelManager(processesInOneModel);
		List<GJaxbNode> startEvents = mmGeneral.getNodesByType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Start_Event"));
		List<GJaxbNode> endEvents = mmGeneral.getNodesByType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "End_Event"));
		for (GJaxbNode startEvent : startEvents) {
			GJaxbGenericModel process = new GJaxbGenericModel();
			process.setGlobalProperties(new GJaxbGenericModel.GlobalProperties());
			process.getNode().add(startEvent);
			GJaxbNode currentNode = startEvent;
			while (!endEvents.contains(currentNode)) {
				GJaxbEdge outputEdge = mmGeneral.findOutputEdgesOfNode(currentNode).get(0);
				process.getEdge().add(outputEdge);
				LOG.trace("current node: {}", GenericModelHelper.getName(currentNode));
				currentNode = outputEdge.getTarget();
				process.getNode().add(currentNode);
			}
			processes.add(process);
		}
		return processes;
	}

	/**
	 * Adds only the edge; neither node is added to the model, even if it is missing.
	 */
	public void connect(GJaxbNode task1, GJaxbNode task2, GJaxbGenericModel process) {
		GJaxbEdge newEdge = new GJaxbEdge();
		newEdge.setId("sequence_" + UUID.randomUUID().toString());
		newEdge.setType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Sequence_Flow"));
		newEdge.getProperty().add(GenericModelHelper.createProperty("name", GenericModelHelper.getName(task1) + " to " + GenericModelHelper.getName(task2)));
		newEdge.getProperty().add(GenericModelHelper.createProperty("nature", "Functional"));
		newEdge.setSource(task1);
		newEdge.setTarget(task2);
		process.getEdge().add(newEdge);
	}

	/**
	 * Removes by id every node matching the given one, then every edge that starts or ends at it.
	 */
	public void deleteNode(GJaxbNode node, GJaxbGenericModel processGenericModel) {
		processGenericModel.getNode().removeIf(n -> n != null && n.getId().equals(node.getId()));
		processGenericModel.getEdge().removeIf(e -> e != null && e.getSource() != null && e.getSource().getId().equals(node.getId()));
		processGenericModel.getEdge().removeIf(e -> e != null && e.getTarget() != null && e.getTarget().getId().equals(node.getId()));
	}

	/**
	 * Builds a fresh manager over the model, then keeps only the Sequence_Flow edges among the
	 * node's incoming edges.
	 */
	public List<GJaxbEdge> findInputSequenceFlows(GJaxbNode node, GJaxbGenericModel processGenericModel) throws Exception {
		GenericModelManager man = new GenericModelManager(processGenericModel);
		List<GJaxbEdge> edges = man.findInputEdgesOfNode(node);
		edges.removeIf(e -> !e.getType().equals(GenericModelHelper.collab("Sequence_Flow")));
		return edges;
	}

	/**
	 * Same as findInputSequenceFlows, for the node's outgoing edges.
	 */
	public List<GJaxbEdge> findOutputSequenceFlows(GJaxbNode node, GJaxbGenericModel processGenericModel) throws Exception {
		GenericModelManager man = new GenericModelManager(processGenericModel);
		List<GJaxbEdge> edges = man.findOutputEdgesOfNode(node);
		edges.removeIf(e -> !e.getType().equals(GenericModelHelper.collab("Sequence_Flow")));
		return edges;
	}

}
