/*
 * Models a function node of a collaborative use case and links it to the rest of the graph store.
 * Each constructor queries the store for impacts in both directions and for the risks or
 * opportunities the function induces, then builds its consumes and produces arrays from the
 * meta-model. Needs, implies and supports relations, near active functions, possible roles and
 * possible actors are loaded lazily through Cypher queries on first use and kept in fields.
 * getGenericModel writes the loaded state back out as nodes and edges. A set of synchronized
 * methods holds the shared resource task graph results, their completion flag and a failure
 * reason.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpact;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRange;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.models.generic.modeler.generic_model.IndicatorValueHelper;
import fr.belmerix.gind.models.generic.modeler.meta_model.MetaModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Experience_Level;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Expertise;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PartialSolutionWithTasksAndAssignedActors;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Procedures;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.ProductLinks;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.ResourcesManagementArray;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Potentiality;
import fr.belmerix.gind.workflow.utils.indicators.HLKPILFnctSpecificMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function node bound to a UsecaseModelManager, which resolves graph nodes to shared instances,
 * creates missing ones and gives the collaboration and knowledge space names that scope every
 * query.
 */
public class Function extends Asset<Function> {
	private static final long serialVersionUID = 1L;
	private static Logger LOG = LoggerFactory.getLogger(Function.class.getName());

	/**
	 * Doubles each backslash, then puts a backslash before each single quote, so the value can sit
	 * inside a single-quoted Cypher string. Backslashes are escaped first so the ones added before
	 * quotes are not doubled again: a'b\c becomes a\'b\\c. Null is returned as null.
	 */
	private static String cypherLiteral(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Kind of function. The display name, not the constant name, is what setFunctionType writes
	 * into the model.
	 */
	public enum Type {
		HUMAN("Human"), COMPUTER("Computer"), MEDIATION("Mediation");
		final String name;

		Type(String n) {
			this.name = n;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Assigned only by setFunctionType. No constructor reads it from the model, so a function
	 * built from a node reports null until it is set.
	 */
	private Type type = null;
	/**
	 * Maps each induced risk or opportunity to its preventive functions and corrective procedures.
	 * Filled by findImplementationPotentialities and by addInducesPotentiality.
	 */
	private Map<Potentiality, Procedures> implementationPotentialities = new HashMap<Potentiality, Procedures>();
	/**
	 * Assets whose Impacts edges point at this function. Each impact carries the name of the
	 * indicator property it was read from.
	 */
	private Map<Asset<?>, List<GJaxbImpact>> impactCausedByAssetsOnFunction = new HashMap<Asset<?>, List<GJaxbImpact>>();
	/**
	 * Assets this function points at through Impacts edges, in the same shape as the map above.
	 */
	private Map<Asset<?>, List<GJaxbImpact>> impactCausedByFunctionOnAssets = new HashMap<Asset<?>, List<GJaxbImpact>>();
	/**
	 * Objectives grouped by pertinence value. Objectives with an equal pertinence share one list.
	 */
	private Map<Double, List<Objective>> satisfiedObjectives = new HashMap<Double, List<Objective>>();
	/**
	 * Null means not loaded yet, so getNeedsFunctions will query the store. A map, even an empty
	 * one, is returned as it is.
	 */
	private Map<GJaxbEdge, Function> needsFunctions = null;
	private Map<GJaxbEdge, Function> impliesFunctions = null;
	private Map<GJaxbEdge, Function> supportsFunctions = null;

	/**
	 * Cache built from direct provider paths only. It is recomputed while it is null or empty.
	 */
	private Map<Expertise, List<Actor<?>>> possibleActorsByExpertise = null;
	private Map<Expertise, List<Role>> possibleRolesByExperienceLevelAndExpertise = null;
	/**
	 * Direct actors merged with the actors of possible roles. This is the map most callers read
	 * through getPossibleActorsByExpertise.
	 */
	private Map<Expertise, List<Actor<?>>> possibleAllActorsByExpertise = null;
	private List<Function> nearActiveFunctions = null;
	private List<Actor<?>> possibleActorsList = null;
	/**
	 * Resource arrays set up in every constructor from the "consumes" and "produces"
	 * meta-properties of the meta-model.
	 */
	protected ResourcesManagementArray consumes = null;
	protected ResourcesManagementArray produces = null;
	/**
	 * Cached value of the "Function:duration" property. Null means it has not been read yet.
	 */
	private Float duration = null;
	/**
	 * Null until createResourcesTaskGraphCombinatory runs, and null again after
	 * resetResourcesTaskGraphCombinatory.
	 */
	List<PartialSolutionWithTasksAndAssignedActors> resourcesTaskGraphCombinatory = null;
	private AtomicBoolean resourcesTaskGraphCombinatoryIsCompleted = new AtomicBoolean(false);

	/**
	 * Builds from an existing node. super runs first because the lookups need getId and the
	 * manager. The impact and potentiality lookups each query the store and can create other node
	 * instances through the manager. Only this constructor aligns on the bill of materials, and it
	 * does so after consumes and produces exist.
	 */
	public Function(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
		this.impactCausedByFunctionOnAssets = this.findImpactsCausedByFunctionOnAssets(this);
		this.impactCausedByAssetsOnFunction = this.findImpactsCausedByAssetsOnFunction(this);
		this.implementationPotentialities = this.findImplementationPotentialities();
		consumes = new ResourcesManagementArray(this,
				MetaModelHelper.findMetaProperty("consumes", metaModel.getMetaProperty())
						.getResourceManagementArrayConfig());
		produces = new ResourcesManagementArray(this,
				MetaModelHelper.findMetaProperty("produces", metaModel.getMetaProperty())
						.getResourceManagementArrayConfig());

		// Runs last because it works on the consumes and produces arrays set up just above.
		ProductLinks.alignOnBillOfMaterials(this);

	}

	/**
	 * Builds from a name, status and properties. It runs the same queries as the node constructor
	 * but does not align on the bill of materials.
	 */
	public Function(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty... properties)
			throws Exception {
		super(name, status, ucm, properties);
		this.impactCausedByFunctionOnAssets = this.findImpactsCausedByFunctionOnAssets(this);
		this.impactCausedByAssetsOnFunction = this.findImpactsCausedByAssetsOnFunction(this);
		this.implementationPotentialities = this.findImplementationPotentialities();
		consumes = new ResourcesManagementArray(this,
				MetaModelHelper.findMetaProperty("consumes", metaModel.getMetaProperty())
						.getResourceManagementArrayConfig());
		produces = new ResourcesManagementArray(this,
				MetaModelHelper.findMetaProperty("produces", metaModel.getMetaProperty())
						.getResourceManagementArrayConfig());

	}

	/**
	 * Same steps as the constructor above, without extra properties.
	 */
	public Function(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);
		this.impactCausedByFunctionOnAssets = this.findImpactsCausedByFunctionOnAssets(this);
		this.impactCausedByAssetsOnFunction = this.findImpactsCausedByAssetsOnFunction(this);
		this.implementationPotentialities = this.findImplementationPotentialities();
		consumes = new ResourcesManagementArray(this,
				MetaModelHelper.findMetaProperty("consumes", metaModel.getMetaProperty())
						.getResourceManagementArrayConfig());
		produces = new ResourcesManagementArray(this,
				MetaModelHelper.findMetaProperty("produces", metaModel.getMetaProperty())
						.getResourceManagementArrayConfig());

	}

	/**
	 * The relation maps are stored before any lookup, so the lazy getters return them without
	 * querying. A null map passed here is still loaded lazily later. Objectives are grouped by
	 * pertinence before the impact queries run.
	 */
	public Function(String name, GJaxbStatusType status, UsecaseModelManager ucm, Map<GJaxbEdge, Function> needsFunctions,
			Map<GJaxbEdge, Function> impliesFunctions, Map<GJaxbEdge, Function> supportFunctions,
			Entry<Double, Objective>... objectives) throws Exception {
		super(name, status, ucm);
		this.needsFunctions = needsFunctions;
		this.impliesFunctions = impliesFunctions;
		this.supportsFunctions = supportFunctions;
		this.addSatisfiedObjectives(objectives);
		this.impactCausedByFunctionOnAssets = this.findImpactsCausedByFunctionOnAssets(this);
		this.impactCausedByAssetsOnFunction = this.findImpactsCausedByAssetsOnFunction(this);
		this.implementationPotentialities = this.findImplementationPotentialities();
		consumes = new ResourcesManagementArray(this,
				MetaModelHelper.findMetaProperty("consumes", metaModel.getMetaProperty())
						.getResourceManagementArrayConfig());
		produces = new ResourcesManagementArray(this,
				MetaModelHelper.findMetaProperty("produces", metaModel.getMetaProperty())
						.getResourceManagementArrayConfig());

	}

	public Type getFunctionType() {
		return type;
	}

	/**
	 * The field and the model's "type" property change together. A null type throws on toString,
	 * but only after the field has already been assigned.
	 */
	public void setFunctionType(Type type) {
		this.type = type;
		GenericModelHelper.findProperty("type", model.getProperty(), true).setValue(type.toString());
	}

	public ResourcesManagementArray getConsumes() {
		return consumes;
	}

	public ResourcesManagementArray getProduces() {
		return produces;
	}

	/**
	 * Wraps the duration as the precise theoric value of an indicator and stores its JSON in
	 * "Function:duration", so the cache and the model stay in step.
	 */
	public void setDuration(Float duration) throws Exception {
		this.duration = duration;

		GJaxbIndicatorValueType durationValue = new GJaxbIndicatorValueType();
		durationValue.setTheoricValue(new GJaxbTheoricValue());
		durationValue.getTheoricValue().setPrecise(this.duration);
		GenericModelHelper.findProperty("Function:duration", getModel().getProperty(), true)
				.setValue(IndicatorValueHelper.toIndicatorJSON(durationValue));
	}

	/**
	 * On the first call the property is read: it gives 0.0 when the property or its theoric value
	 * is missing, and otherwise the precise value. If that precise value is null, the cache stays
	 * null and the next call reads the property again.
	 */
	public Float getDuration() throws Exception {
		if (this.duration == null) {
			this.duration = 0.0f;
			GJaxbProperty durationProp = GenericModelHelper.findProperty("Function:duration", getModel().getProperty(), true);
			if (durationProp != null) {
				GJaxbIndicatorValueType value = IndicatorValueHelper.parseIndicatorValue(durationProp.getValue());
				if (value.getTheoricValue() != null) {
					this.duration = value.getTheoricValue().getPrecise();
				}
			}
		}
		return duration;
	}

	/**
	 * Stores a single range as the whole theoric value. For min 2 and max 5, the property holds
	 * one range from 2 to 5, and any earlier ranges in that property are replaced, not merged. The
	 * JSON is produced by the JAXB marshaller and normalised through JSONObject, unlike
	 * setDuration, which uses IndicatorValueHelper.
	 */
	public void setIndicatorRangeValue(String indicatoreName, float min, float max) throws Exception {
		GJaxbIndicatorValueType indicatorValue = new GJaxbIndicatorValueType();
		indicatorValue.setTheoricValue(new GJaxbTheoricValue());

		GJaxbRange range = new GJaxbRange();
		range.setMin(min);
		range.setMax(max);
		indicatorValue.getTheoricValue().getRanges().add(range);

		GenericModelHelper.findProperty(indicatoreName, getModel().getProperty(), true).setValue(new JSONObject(
				JSONJAXBContext.getInstance().marshallAnyElement(indicatorValue)).toString());
	}

	/**
	 * A potentiality already present has its procedures replaced, because this is a plain map put.
	 */
	public void addInducesPotentiality(Potentiality potentiality, List<Function> prevFunctions,
			List<Function> corrProc) {
		this.implementationPotentialities.put(potentiality, new Procedures(potentiality, prevFunctions, corrProc));
	}

	public Map<Potentiality, Procedures> getImplementationPotentialities() throws Exception {
		return this.implementationPotentialities;
	}

	/**
	 * Returns this function under the null key, plus every function reachable through needs,
	 * supports and implies relations, each keyed by the edge that reached it. Each function
	 * visited for the first time may run up to three queries through the lazy getters.
	 */
	public Map<GJaxbEdge, Function> getAllFunctionsRecursively() throws Exception {
		Map<GJaxbEdge, Function> functions = new HashMap<GJaxbEdge, Function>();
		getAllFunctionsRecursively(functions);
		return functions;
	}

	/**
	 * Collects the three relation maps of the current function, then recurses into each target
	 * reached by an edge not yet in the map. With A needs B and B needs A, the walk goes A to B,
	 * then B's edge back to A is new, so it recurses into A. A's edge to B is already stored, so
	 * the walk stops there.
	 */
	private void getAllFunctionsRecursively(Map<GJaxbEdge, Function> functions) throws Exception {
		Map<GJaxbEdge, Function> subfunctions = new HashMap<GJaxbEdge, Function>();
		if (getNeedsFunctions() != null)
			subfunctions.putAll(getNeedsFunctions());
		if (getSupportsFunctions() != null)
			subfunctions.putAll(getSupportsFunctions());
		if (getImpliesFunctions() != null)
			subfunctions.putAll(getImpliesFunctions());

		// putIfAbsent keeps the root under the null key. Recursive calls cannot replace it with a
		// sub-function.
		functions.putIfAbsent(null, this);
		// An edge already stored is not followed again, so a cycle of relations ends.
		for (Entry<GJaxbEdge, Function> function : subfunctions.entrySet()) {
			// Because the map is keyed by edge, a function reached through two different edges
			// appears twice as a value.
			if (functions.put(function.getKey(), function.getValue()) == null)
				function.getValue().getAllFunctionsRecursively(functions);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map<Potentiality, Procedures> findImplementationPotentialities() throws Exception {
		Map<Potentiality, Procedures> potentialities = new HashMap<Potentiality, Procedures>();
		// The function is matched on modelNodeId, built from its id and the collaboration and
		// knowledge space names, then escaped for the quoted literal.
		String query = "match (p)<-[r:" + Neo4JReqConstant.collab("Induces") + " ]-(f:"
				+ Neo4JReqConstant.collab("Function") + " { modelNodeId: '"
				+ cypherLiteral(Neo4JId.createIdUsingCollaboration(getId(), getUcManager().getCollaborationName(),
						getUcManager().getKnowledgeSpaceName()))
				+ "' }) where (p:" + Neo4JReqConstant.collab("Risk") + " or p:"
				+ Neo4JReqConstant.collab("Opportunity") + ") return p";
		LOG.trace("query: {}", query);

		GJaxbGenericModel response = CoreGovClient.singleQuery(getUcManager().getCoreClient(), query,
				getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName());
		if (response != null) {
			for (GJaxbNode p : response.getNode()) {
				// The cast assumes the manager maps Risk and Opportunity nodes to Potentiality
				// instances.
				Potentiality potentiality = (Potentiality) getUcManager().findNodeInstanceById(p.getId());
				if (potentiality == null)
					potentiality = (Potentiality) getUcManager().createNode(p);
				List<Function> preventiveFunctions = findPreventivesFunctions(potentiality);
				List<Function> correctiveProcedures = findCorrectivesProcedures(potentiality);

				potentialities.put(potentiality,
						new Procedures(potentiality, preventiveFunctions, correctiveProcedures));
			}
		}

		return potentialities;
	}

	/**
	 * Finds the functions that satisfy an objective which prevents or enables the given
	 * potentiality. It returns null, not an empty list, when the store gives no response, so
	 * callers and Procedures must accept null.
	 */
	private List<Function> findPreventivesFunctions(Potentiality potentiality) throws Exception {
		String query = "match (f:" + Neo4JReqConstant.collab("Function") + ")-[s:"
				+ Neo4JReqConstant.collab("Satisfies") + "]->(o:" + Neo4JReqConstant.collab("Objective") + ")-[p:"
				+ Neo4JReqConstant.collab("Prevents") + "|" + Neo4JReqConstant.collab("Enables") + "]->(po) where (po:"
				+ Neo4JReqConstant.collab("Risk") + " or po:" + Neo4JReqConstant.collab("Opportunity")
				+ ") and po.modelNodeId = '"
				+ cypherLiteral(Neo4JId.createIdUsingCollaboration(potentiality.getId(), getUcManager().getCollaborationName(),
						getUcManager().getKnowledgeSpaceName()))
				+ "' return distinct f";
		LOG.trace("query: {}", query);

		GJaxbGenericModel response = CoreGovClient.singleQuery(getUcManager().getCoreClient(), query,
				getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName());
		if (response != null) {
			List<Function> functions = new ArrayList<Function>();
			for (GJaxbNode f : response.getNode()) {
				Function function = (Function) getUcManager().findNodeInstanceById(f.getId());
				if (function == null)
					function = getUcManager().newInstance(Function.class, f);

				// The query already asks for distinct nodes. This check also removes repeats that
				// resolve to an equal instance.
				if (!functions.contains(function))
					functions.add(function);
			}

			return functions;
		}
		return null;
	}

	/**
	 * Finds the functions the potentiality is Treated_By. Like the preventive lookup, it returns
	 * null when the store gives no response.
	 */
	private List<Function> findCorrectivesProcedures(Potentiality potentiality) throws Exception {
		String query = "match (pr:" + Neo4JReqConstant.collab("Function") + ")<-[t:"
				+ Neo4JReqConstant.collab("Treated_By") + "]-(po) where (po:" + Neo4JReqConstant.collab("Risk")
				+ " or po:" + Neo4JReqConstant.collab("Opportunity") + ") and po.modelNodeId = '"
				+ cypherLiteral(Neo4JId.createIdUsingCollaboration(potentiality.getId(), getUcManager().getCollaborationName(),
						getUcManager().getKnowledgeSpaceName()))
				+ "' return distinct pr";
		LOG.trace("query: {}", query);

		GJaxbGenericModel response = CoreGovClient.singleQuery(getUcManager().getCoreClient(), query,
				getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName());
		if (response != null) {
			List<Function> procedures = new ArrayList<Function>();
			for (GJaxbNode p : response.getNode()) {
				Function procedure = (Function) getUcManager().findNodeInstanceById(p.getId());
				if (procedure == null)
					procedure = getUcManager().newInstance(Function.class, p);
				if (!procedures.contains(procedure))
					procedures.add(procedure);
			}

			return procedures;
		}
		return null;
	}

	/**
	 * Groups objectives by pertinence. For example, (0.8, O1), (0.8, O2) and (0.5, O3) give 0.8
	 * mapped to [O1, O2] and 0.5 mapped to [O3]. The same objective passed twice is listed twice.
	 * A null array is ignored, but a null entry throws.
	 */
	public void addSatisfiedObjectives(Entry<Double, Objective>... objectives) {
		if (objectives != null) {
			for (Entry<Double, Objective> entry : objectives) {
				Double pertinence = entry.getKey();
				Objective objective = entry.getValue();
				if (this.satisfiedObjectives.get(pertinence) == null)
					this.satisfiedObjectives.put(pertinence, new ArrayList<Objective>());

				this.satisfiedObjectives.get(pertinence).add(objective);
			}
		}
	}

	public Map<Double, List<Objective>> getSatisfiedObjectives() {
		return satisfiedObjectives;
	}

	/**
	 * Loads the map on first use. If the lookup returns null because the store gave no response,
	 * the next call queries again.
	 */
	public Map<GJaxbEdge, Function> getNeedsFunctions() throws Exception {
		if (this.needsFunctions == null) {
			this.needsFunctions = findNeedsFunctions(getId());
		}
		return this.needsFunctions;
	}

	public Map<GJaxbEdge, Function> getImpliesFunctions() throws Exception {
		if (this.impliesFunctions == null) {
			this.impliesFunctions = findImpliesFunctions(getId());
		}
		return this.impliesFunctions;
	}

	public Map<GJaxbEdge, Function> getSupportsFunctions() throws Exception {
		if (this.supportsFunctions == null) {
			this.supportsFunctions = findSupportsFunctions(getId());
		}
		return this.supportsFunctions;
	}

	/**
	 * Replaces the cached relations directly. Passing null makes the next getter query the store.
	 */
	public void setNeedsFunctions(Map<GJaxbEdge, Function> needsFunctions) {
		this.needsFunctions = needsFunctions;
	}

	public void setImpliesFunctions(Map<GJaxbEdge, Function> impliesFunctions) {
		this.impliesFunctions = impliesFunctions;
	}

	public void setSupportsFunctions(Map<GJaxbEdge, Function> supportFunctions) {
		this.supportsFunctions = supportFunctions;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map<GJaxbEdge, Function> findNeedsFunctions(String serviceId) throws Exception {
		String query = "match (n1:" + Neo4JReqConstant.collab("Function") + " { modelNodeId: '"
				+ cypherLiteral(Neo4JId.createIdUsingCollaboration(serviceId, getUcManager().getCollaborationName(),
						getUcManager().getKnowledgeSpaceName()))
				+ "' })-[r:" + Neo4JReqConstant.collab("Needs") + " ]->(n2:" + Neo4JReqConstant.collab("Function")
				+ ") return distinct r, n2";
		LOG.trace("query: {}", query);

		GJaxbGenericModel response = CoreGovClient.singleQuery(getUcManager().getCoreClient(), query,
				getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName());
		if (response != null) {
			Map<GJaxbEdge, Function> functs = new HashMap<GJaxbEdge, Function>();
			for (GJaxbEdge needs : response.getEdge()) {
				GJaxbNode f = needs.getTarget();
				Function subFunction = (Function) getUcManager().findNodeInstanceById(f.getId());
				if (subFunction == null) {
					subFunction = getUcManager().newInstance(Function.class, f);
					// Warms the actor caches of the new sub-function. The result is not used here.
					subFunction.getPossibleActorsByExpertise();
				}

				if (!functs.values().contains(subFunction))
					functs.put(needs, subFunction);
			}
			return functs;
		}
		return null;
	}

	/**
	 * Same steps as findNeedsFunctions, for outgoing Implies edges.
	 */
	private Map<GJaxbEdge, Function> findImpliesFunctions(String serviceId) throws Exception {
		String query = "match (n1:" + Neo4JReqConstant.collab("Function") + " { modelNodeId: '"
				+ cypherLiteral(Neo4JId.createIdUsingCollaboration(serviceId, getUcManager().getCollaborationName(),
						getUcManager().getKnowledgeSpaceName()))
				+ "' })-[r:" + Neo4JReqConstant.collab("Implies") + " ]->(n2:" + Neo4JReqConstant.collab("Function")
				+ ") return distinct r, n2";
		LOG.trace("query: {}", query);

		GJaxbGenericModel response = CoreGovClient.singleQuery(getUcManager().getCoreClient(), query,
				getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName());
		if (response != null) {
			Map<GJaxbEdge, Function> functs = new HashMap<GJaxbEdge, Function>();
			for (GJaxbEdge implies : response.getEdge()) {
				GJaxbNode f = implies.getTarget();
				Function subFunction = (Function) getUcManager().findNodeInstanceById(f.getId());
				if (subFunction == null) {
					subFunction = getUcManager().newInstance(Function.class, f);
					subFunction.getPossibleActorsByExpertise();
				}

				if (!functs.values().contains(subFunction))
					functs.put(implies, subFunction);
			}
			return functs;
		}
		return null;
	}

	/**
	 * Same steps as findNeedsFunctions, for outgoing Supports edges. Note that getGenericModel
	 * draws these edges from the supporting function towards this one.
	 */
	private Map<GJaxbEdge, Function> findSupportsFunctions(String serviceId) throws Exception {
		String query = "match (n1:" + Neo4JReqConstant.collab("Function") + " { modelNodeId: '"
				+ cypherLiteral(Neo4JId.createIdUsingCollaboration(serviceId, getUcManager().getCollaborationName(),
						getUcManager().getKnowledgeSpaceName()))
				+ "' })-[r:" + Neo4JReqConstant.collab("Supports") + " ]->(n2:" + Neo4JReqConstant.collab("Function")
				+ ") return distinct r, n2";
		LOG.trace("query: {}", query);

		GJaxbGenericModel response = CoreGovClient.singleQuery(getUcManager().getCoreClient(), query,
				getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName());
		if (response != null) {
			Map<GJaxbEdge, Function> functs = new HashMap<GJaxbEdge, Function>();
			for (GJaxbEdge supports : response.getEdge()) {
				GJaxbNode f = supports.getTarget();
				Function subFunction = (Function) getUcManager().findNodeInstanceById(f.getId());
				if (subFunction == null) {
					subFunction = getUcManager().newInstance(Function.class, f);
					subFunction.getPossibleActorsByExpertise();
				}

				if (!functs.values().contains(subFunction))
					functs.put(supports, subFunction);
			}
			return functs;
		}
		return null;
	}

	/**
	 * Collects the ACTIVE functions linked to this one through chains of Near relations of any
	 * length, in either direction. The list is assigned before the query runs and is never reset
	 * here, so after the first call, including one that threw, the stored list is returned without
	 * another query. Checked exceptions are rethrown unchecked.
	 */
	public List<Function> getNearActiveFunctions() {
		if (nearActiveFunctions == null) {
			nearActiveFunctions = new ArrayList<Function>();
			try {
				String query = new String("match (f1:" + Neo4JReqConstant.collab("Function") + ":ACTIVE)-[:"
						+ Neo4JReqConstant.core("Near") + "*]-(f:"
						+ Neo4JReqConstant.collab("Function") + " { modelNodeId : '" + cypherLiteral(Neo4JId.createIdUsingCollaboration(
								getId(), getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName()))
						+ "'} )  return distinct f1  ").replace("${collaboration}",
								RegExpHelper.toRegexFriendlyName(getUcManager().getCollaborationName()))
						.replace("${knowledgeSpace}",
								RegExpHelper.toRegexFriendlyName(getUcManager().getKnowledgeSpaceName()));

				// Nodes from all result rows are merged, and functions already collected are
				// skipped.
				List<GJaxbGenericModel> pathsModel = CoreGovClient.multipleQuery(getUcManager().getCoreClient(), query,
						getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName());
				for (GJaxbGenericModel path : pathsModel) {
					for (GJaxbNode activeFunction : path.getNode()) {
						Function subFunction = (Function) getUcManager().findNodeInstanceById(activeFunction.getId());
						if (subFunction == null) {
							subFunction = getUcManager().newInstance(Function.class, activeFunction);
							subFunction.getPossibleActorsByExpertise();
						}
						if (!nearActiveFunctions.contains(subFunction))
							nearActiveFunctions.add(subFunction);
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		return nearActiveFunctions;
	}

	/**
	 * Returns, for each expertise of getPossibleActorsByExpertise, the actors allowed on this
	 * objective. Results are ordered by the TreeMap, so Expertise must be comparable. Every
	 * expertise gets a key, even when its list ends up empty.
	 */
	public TreeMap<Expertise, List<Actor<?>>> findPossibleActorsToResolveObjective(Objective obj) throws Exception {
		// Expertise and actors sorted by Expertise on this objective
		TreeMap<Expertise, List<Actor<?>>> mapActorsForObj = new TreeMap<Expertise, List<Actor<?>>>();

		// Use volunteers ?
		boolean useVolunteers = false;
		// Only the exact value "yes" turns volunteers on. A missing value, or any other value,
		// leaves them off.
		GJaxbProperty useVolunteersProp = GenericModelHelper.findProperty("use volunteers",
				obj.getModel().getProperty());
		if (useVolunteersProp != null && useVolunteersProp.getValue() != null) {
			if (useVolunteersProp.getValue().equals("yes")) {
				useVolunteers = true;
			} else {
				useVolunteers = false;
			}
		}

		// Find resources acting on assets impacted by this objective
		Set<String> actingActorIds = HLKPILFnctSpecificMethod.findResourceIdsActingOnAssetsImpactedBy(obj,
				getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName(),
				getUcManager().getCoreClient());

		// An actor is kept when it has no territory list at all (null) or when its id is among the
		// actors acting on the assets the objective impacts. An empty territory list therefore
		// still requires a matching id.
		for (Entry<Expertise, List<Actor<?>>> entry : getPossibleActorsByExpertise().entrySet()) {
			Expertise expertise = entry.getKey();
			List<Actor<?>> actors = entry.getValue();
			mapActorsForObj.put(expertise, new ArrayList<>());

			for (Actor<?> actor : actors) {
				List<Asset> territories = actor
						.findActsOnTerritoriesOrResources();
				boolean add = (territories == null) || actingActorIds.contains(actor.getId());
				if (add) {
					GJaxbProperty type = GenericModelHelper.findProperty("type", actor.getModel().getProperty());
					// An actor without a type counts as professional. A volunteer passes only when
					// the objective allows volunteers, and any other type is logged and dropped.
					// For example, a volunteer on an objective with "use volunteers" set to "no"
					// is logged and left out.
					String typeValue = (type != null && type.getValue() != null) ? type.getValue() : "professional";
					if (typeValue.equals("professional") || (typeValue.equals("volunteer") && useVolunteers)) {
						mapActorsForObj.get(expertise).add(actor);
					} else {
						LOG.warn("Actor '" + actor.getName() + "' (" + typeValue
								+ ") not authorized for this objective : " + obj.getName() + "(use volunteer: "
								+ useVolunteers + ")");
					}
				}
			}
		}

		return mapActorsForObj;
	}

	@SuppressWarnings({ "unused", "unchecked", "rawtypes" })
	public Map<Expertise, List<Role>> findPossibleRolesByExperienceLevelAndExpertise() {
		if (possibleRolesByExperienceLevelAndExpertise == null || possibleRolesByExperienceLevelAndExpertise.isEmpty()) {
			possibleRolesByExperienceLevelAndExpertise = new HashMap<Expertise, List<Role>>();
			try {
				// Takes all shortest paths from any Role to this function over Provides or Near
				// relations in either direction. Every node on a path must carry both the
				// collaboration and the knowledge space labels, written in backquotes after being
				// made regex-friendly.
				String query = new String("match p = allShortestPaths((r)-[:" + Neo4JReqConstant.collab("Provides") + "|"
						+ Neo4JReqConstant.core("Near") + "*]-(f { modelNodeId : '"
						+ cypherLiteral(Neo4JId.createIdUsingCollaboration(getId(), getUcManager().getCollaborationName(),
								getUcManager().getKnowledgeSpaceName()))
						+ "'} ))  where r:" + Neo4JReqConstant.collab("Role") + " and f:"
						+ Neo4JReqConstant.collab("Function")
						+ " and all(x in nodes(p) where x:`${collaboration}`&`${knowledgeSpace}`) return p  ")
								.replace("${collaboration}",
										RegExpHelper.toRegexFriendlyName(getUcManager().getCollaborationName()))
								.replace("${knowledgeSpace}",
										RegExpHelper.toRegexFriendlyName(getUcManager().getKnowledgeSpaceName()));

				List<GJaxbGenericModel> pathsModel = CoreGovClient.multipleQuery(getUcManager().getCoreClient(), query,
						getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName());
				// Each path is reduced to one expertise and role pair. Paths where no provider is
				// found give null and are skipped.
				for (GJaxbGenericModel path : pathsModel) {
					Entry<Expertise, Role> entry = findBestCalculatedExpertiseRoleFromExperienceLevelAndFunction(path,
							this.getId(), ucManager);
					if (entry != null) {
						Expertise expertise = entry.getKey();
						Role role = entry.getValue();
						if (possibleRolesByExperienceLevelAndExpertise.get(expertise) == null) {
							possibleRolesByExperienceLevelAndExpertise.put(expertise, new ArrayList<Role>());
						}
						possibleRolesByExperienceLevelAndExpertise.get(expertise).add(role);
						// Duplicates are removed after each add, so the list holds one entry per
						// role instance. The raw cast lets the shared helper accept a List of
						// Role.
						UsecaseModelManager
								.deleteDuplicateInstances((List) possibleRolesByExperienceLevelAndExpertise.get(expertise));
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return this.possibleRolesByExperienceLevelAndExpertise;
	}

	@SuppressWarnings({ "unused", "rawtypes", "unchecked" })
	public Map<Expertise, List<Actor<?>>> findPossibleActorsByExpertise() {
		if (possibleActorsByExpertise == null || possibleActorsByExpertise.isEmpty()) {
			possibleActorsByExpertise = new HashMap<Expertise, List<Actor<?>>>();
			try {
				String query = new String(
						"match p = allShortestPaths((a:ACTIVE)-[:" + Neo4JReqConstant.collab("Provides") + "|"
								+ Neo4JReqConstant.core("Near") + "*]-(f { modelNodeId : '"
								+ cypherLiteral(Neo4JId.createIdUsingCollaboration(getId(), getUcManager().getCollaborationName(),
										getUcManager().getKnowledgeSpaceName()))
								+ "'} ))  where (a:" + Neo4JReqConstant.collab("Group") + " or a:"
								+ Neo4JReqConstant.collab("Person") + " or a:" + Neo4JReqConstant.collab("Good")
								+ ") and f:" + Neo4JReqConstant.collab("Function")
								+ " and all(x in nodes(p) where x:`${collaboration}`&`${knowledgeSpace}`) return p  ")
										.replace("${collaboration}",
												RegExpHelper.toRegexFriendlyName(getUcManager().getCollaborationName()))
										.replace("${knowledgeSpace}", RegExpHelper
												.toRegexFriendlyName(getUcManager().getKnowledgeSpaceName()));

				List<GJaxbGenericModel> pathsModel = CoreGovClient.multipleQuery(getUcManager().getCoreClient(), query,
						getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName());
				for (GJaxbGenericModel path : pathsModel) {
					Entry<Expertise, Actor<?>> entry = findMainActorFromFunction(path, this.getId(), ucManager);
					if (entry != null) {
						Expertise expertise = entry.getKey();
						Actor<?> actor = entry.getValue();
						if (possibleActorsByExpertise.get(expertise) == null) {
							possibleActorsByExpertise.put(expertise, new ArrayList<Actor<?>>());
						}
						possibleActorsByExpertise.get(expertise).add(actor);
						UsecaseModelManager.deleteDuplicateInstances((List) possibleActorsByExpertise.get(expertise));

					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return this.possibleActorsByExpertise;
	}

	/**
	 * Starts from the direct actors, then adds every possible actor of each possible role. Role
	 * actors are filed under actor.getExpertise(this), not under the role's expertise bucket.
	 * putAll copies list references, so adding a role actor to an existing bucket also changes the
	 * list held by possibleActorsByExpertise. Duplicates within a bucket are skipped, but an actor
	 * can sit in two buckets.
	 */
	public Map<Expertise, List<Actor<?>>> getPossibleActorsByExpertise() throws Exception {
		if (possibleAllActorsByExpertise == null || possibleAllActorsByExpertise.isEmpty()) {
			possibleAllActorsByExpertise = new HashMap<Expertise, List<Actor<?>>>();
			possibleAllActorsByExpertise.putAll(findPossibleActorsByExpertise());

			for (Entry<Expertise, List<Role>> entryRoles : findPossibleRolesByExperienceLevelAndExpertise().entrySet()) {
				Expertise expertise = entryRoles.getKey();
				List<Role> roles = entryRoles.getValue();
				for (Role role : roles) {
					List<Actor<?>> actors = role.getPossibleActors();
					for (Actor actor : actors) {
						Expertise currentExpertise = actor.getExpertise(this);
						if (this.possibleAllActorsByExpertise.get(currentExpertise) == null) {
							this.possibleAllActorsByExpertise.put(currentExpertise, new ArrayList<Actor<?>>());
						}
						if (!this.possibleAllActorsByExpertise.get(currentExpertise).contains(actor))
							this.possibleAllActorsByExpertise.get(currentExpertise).add(actor);
					}
				}
			}
		}
		return this.possibleAllActorsByExpertise;
	}

	/**
	 * Returns the expertise of the first bucket, in HashMap order, that holds the actor. If the
	 * actor is in several buckets, which one wins is not fixed. Returns null if the actor is in
	 * none.
	 */
	public Expertise getExpertise(Actor<?> actor) throws Exception {
		for (Entry<Expertise, List<Actor<?>>> entry : getPossibleActorsByExpertise().entrySet()) {
			Expertise expertise = entry.getKey();
			List<Actor<?>> actors = entry.getValue();
			if (actors.contains(actor))
				return expertise;
		}
		return null;
	}

	/**
	 * Walks backwards from the function through the path's input edges, using the list as a
	 * first-in first-out queue. Non-Provides edges add their source's input edges to the queue.
	 * The first Provides edge that yields a provider ends the walk. Returns null when none is
	 * found. The result pairs the computed expertise with the resolved role instance.
	 */
	@SuppressWarnings("unused")
	public static Entry<Expertise, Role> findBestCalculatedExpertiseRoleFromExperienceLevelAndFunction(
			GJaxbGenericModel path, String functionId, UsecaseModelManager ucManager) throws Exception {
		Role role = null;
		Expertise expertise = null;
		// Defaults to 1, which leaves the expertise unchanged in the final formula.
		Experience_Level experienceLevel = new Experience_Level(1d);

		GJaxbNode providerRole = null;
		GenericModelManager man = new GenericModelManager(path);

		// Function
		GJaxbNode mainFunction = GenericModelHelper.findNodeById(functionId, path.getNode());
		List<GJaxbEdge> edges = man.findInputEdgesOfNode(mainFunction);
		boolean found = false;
		while (edges.isEmpty() == false && found == false) {
			GJaxbEdge edge = edges.remove(0);
			if (GenericModelHelper.collab("Provides").equals(edge.getType())) {
				// A Role source is the provider itself. Its expertise comes from the edge, and 1.0
				// is used when the value is blank.
				if (edge.getSource().getType().equals(GenericModelHelper.collab("Role"))) {
					found = true;
					providerRole = edge.getSource();
					String expertiseValue = GenericModelHelper.findProperty("expertise", edge.getProperty(), true)
							.getValue();
					expertise = new Expertise(1.0d);// default high level expertise
					if ((expertiseValue != null) && !expertiseValue.isBlank())
						expertise.setValue(Double.parseDouble(expertiseValue));
				} else {
					// Otherwise the source's Has input edges are searched, and the first Has
					// source becomes the provider. If there is none, found stays false and the
					// walk goes on with the rest of the queue.
					GJaxbNode roleNode = edge.getSource();
					List<GJaxbEdge> inputEdgesRole = man.findInputEdgesOfNode(roleNode);
					for (GJaxbEdge inputEdgeRole : inputEdgesRole) {
						if (GenericModelHelper.collab("Has").equals(inputEdgeRole.getType())) {
							found = true;
							providerRole = inputEdgeRole.getSource();
							String experienceLevelValue = GenericModelHelper.findProperty("experience_level",
									edge.getProperty(), true).getValue();
							if ((experienceLevelValue != null) && !experienceLevelValue.isBlank())
								experienceLevel.setValue(Double.parseDouble(experienceLevelValue));
							break;
						}
					}
				}
			} else {
				edges.addAll(man.findInputEdgesOfNode(edge.getSource()));
			}
		}
		if (providerRole == null) {
			return null;
		}

		// We check if there is a role and if its model is not frozen
		if (providerRole.getStatus().contains(GJaxbStatusType.FREEZE)
				|| !providerRole.getType().equals(GenericModelHelper.collab("Role"))) {
			GJaxbNode nearActorNode = findFirstPreceedingActiveNearActorNode(providerRole, man);
			if (nearActorNode != null)
				providerRole = nearActorNode;
		}
		// role from existing instance
		if (ucManager.findNodeInstanceById(providerRole.getId()) != null)
			role = (Role) ucManager.findNodeInstanceById(providerRole.getId());

		// Role not yet instantiated
		else {
			// Only Role nodes are instantiated here. A provider of another type with no existing
			// instance leaves role null.
			if (providerRole.getType().equals(GenericModelHelper.collab("Role")))
				role = ucManager.newInstance(Role.class, providerRole);
		}
		// The shortfall in experience is subtracted from the expertise. For example, expertise 0.8
		// with experience level 0.7 gives 0.8 - (1 - 0.7) = 0.5.
		Expertise calculatedExpertise = new Expertise(expertise.getValue() - (1.0 - experienceLevel.getValue()));
		return Map.entry(calculatedExpertise, role);
	}

	/**
	 * Mirrors the role walk, but looks for an actor. A non-Role source of the first Provides edge
	 * is the actor itself. A Role source leads to the source of its first Has input edge. In both
	 * cases the expertise comes from the Provides edge, with 1.0 used when the value is blank.
	 * Returns null when no provider is found.
	 */
	@SuppressWarnings("unused")
	public static Entry<Expertise, Actor<?>> findMainActorFromFunction(GJaxbGenericModel path, String functionId,
			UsecaseModelManager ucManager) throws Exception {
		Actor<?> actor = null;
		Expertise expertise = null;

		GJaxbNode providerActor = null;
		GenericModelManager man = new GenericModelManager(path);

		// Function
		GJaxbNode mainFunction = GenericModelHelper.findNodeById(functionId, path.getNode());
		List<GJaxbEdge> edges = man.findInputEdgesOfNode(mainFunction);
		boolean found = false;
		while (edges.isEmpty() == false && found == false) {
			GJaxbEdge edge = edges.remove(0);
			if (GenericModelHelper.collab("Provides").equals(edge.getType())) {
				if (edge.getSource().getType().equals(GenericModelHelper.collab("Role")) == false) {
					found = true;
					providerActor = edge.getSource();
					String expertiseValue = GenericModelHelper.findProperty("expertise", edge.getProperty(), true)
							.getValue();
					expertise = new Expertise(1.0d);// default high level expertise
					if ((expertiseValue != null) && !expertiseValue.isBlank())
						expertise.setValue(Double.parseDouble(expertiseValue));
				} else {
					GJaxbNode roleNode = edge.getSource();
					List<GJaxbEdge> inputEdgesRole = man.findInputEdgesOfNode(roleNode);
					for (GJaxbEdge inputEdgeRole : inputEdgesRole) {
						if (GenericModelHelper.collab("Has").equals(inputEdgeRole.getType())) {
							found = true;
							providerActor = inputEdgeRole.getSource();
							String expertiseValue = GenericModelHelper.findProperty("expertise", edge.getProperty(), true)
									.getValue();
							expertise = new Expertise(1.0d);// default high level expertise
							if ((expertiseValue != null) && !expertiseValue.isBlank())
								expertise.setValue(Double.parseDouble(expertiseValue));
							break;
						}
					}
				}
			} else {
				edges.addAll(man.findInputEdgesOfNode(edge.getSource()));
			}
		}
		if (providerActor == null) {
			return null;
		}

		// We check if there is an actor and if its model is not frozen
		if (providerActor.getStatus().contains(GJaxbStatusType.FREEZE)
				|| (!providerActor.getType().equals(GenericModelHelper.collab("Person"))
						&& !providerActor.getType().equals(GenericModelHelper.collab("Good"))
						&& !providerActor.getType().equals(GenericModelHelper.collab("Community")))) {
			GJaxbNode nearActorNode = findFirstPreceedingActiveNearActorNode(providerActor, man);
			if (nearActorNode != null)
				providerActor = nearActorNode;
		}
		// actor from existing instance
		if (ucManager.findNodeInstanceById(providerActor.getId()) != null)
			actor = (Actor<?>) ucManager.findNodeInstanceById(providerActor.getId());

		// Actor not yet instantiated
		else {
			// New instances get their class from the node type, and a Community node becomes a
			// Group instance. Other types leave actor null.
			if (providerActor.getType().equals(GenericModelHelper.collab("Person")))
				actor = ucManager.newInstance(Person.class, providerActor);
			else if (providerActor.getType().equals(GenericModelHelper.collab("Good")))
				actor = ucManager.newInstance(Good.class, providerActor);
			else if (providerActor.getType().equals(GenericModelHelper.collab("Community")))
				actor = ucManager.newInstance(Group.class, providerActor);
		}
		return Map.entry(expertise, actor);
	}

	/**
	 * Depth-first search backwards over input edges. It returns the node itself if it is ACTIVE
	 * and a Person, Good or Community. Otherwise it returns the first such node found through its
	 * sources, in edge order, or null.
	 */
	public static GJaxbNode findFirstPreceedingActiveNearActorNode(GJaxbNode node, GenericModelManager man) {
		if (node.getStatus().contains(GJaxbStatusType.ACTIVE)
				&& (node.getType().equals(GenericModelHelper.collab("Person"))
						|| node.getType().equals(GenericModelHelper.collab("Good"))
						|| node.getType().equals(GenericModelHelper.collab("Community")))) {
			return node;
		} else {
			List<GJaxbEdge> edges = man.findInputEdgesOfNode(node);

			for (GJaxbEdge edge : edges) {
				GJaxbNode preceedingActiveNode = findFirstPreceedingActiveNearActorNode(edge.getSource(), man);
				if (preceedingActiveNode != null)
					return preceedingActiveNode;
			}
		}
		return null;
	}

	/**
	 * Flattens the expertise buckets once and caches the result. An actor filed under two
	 * expertises appears twice, and later changes to the buckets are not reflected.
	 */
	public List<Actor<?>> getPossibleActorsList() throws Exception {
		if (this.possibleActorsList == null) {
			this.possibleActorsList = new ArrayList<Actor<?>>();
			for (List<Actor<?>> actors : getPossibleActorsByExpertise().values()) {
				this.possibleActorsList.addAll(actors);
			}
		}
		return this.possibleActorsList;
	}

	@Override
	public GJaxbGenericModel getGenericModel() throws Exception {
		GJaxbGenericModel gmodel = super.getGenericModel();
		for (Entry<Double, List<Objective>> entry : this.satisfiedObjectives.entrySet()) {
			Double pertinence = entry.getKey();
			List<Objective> objectives = entry.getValue();
			for (Objective objective : objectives) {
				gmodel.getNode().add(objective.getModel());

				GJaxbEdge satisfiedEdge = EffectiveMetaModelPluginManager.getInstance()
						.createEdgeConcept(GenericModelHelper.collab("Satisfies"));
				satisfiedEdge.setId(model.getId() + "::" + objective.getModel().getId());
				GenericModelHelper.findProperty("name", satisfiedEdge.getProperty(), true)
						.setValue(GenericModelHelper.getName(model) + " to "
								+ GenericModelHelper.getName(objective.getModel()));
				// Each Satisfies edge carries the pertinence of its group as text, for example
				// "0.8".
				GenericModelHelper.findProperty("pertinence", satisfiedEdge.getProperty(), true)
						.setValue(pertinence.toString());
				satisfiedEdge.setSource(model);
				satisfiedEdge.setTarget(objective.getModel());
				gmodel.getEdge().add(satisfiedEdge);
			}
		}
		for (Entry<Asset<?>, List<GJaxbImpact>> impactedAsset : this.impactCausedByFunctionOnAssets.entrySet()) {
			Asset<?> asset = impactedAsset.getKey();
			gmodel.getNode().add(asset.getModel());

			GJaxbEdge impactsEdge = EffectiveMetaModelPluginManager.getInstance()
					.createEdgeConcept(GenericModelHelper.collab("Impacts"));
			impactsEdge.setId(model.getId() + "::" + asset.getModel().getId());
			GenericModelHelper.findProperty("name", impactsEdge.getProperty(), true).setValue(
					GenericModelHelper.getName(model) + " to " + GenericModelHelper.getName(asset.getModel()));
			for (GJaxbImpact impact : impactedAsset.getValue()) {

				// Each impact is stored under its indicator property name. Two impacts with the
				// same name on one asset leave only the last one.
				GenericModelHelper.findProperty(impact.getPropertyName(), impactsEdge.getProperty(), true)
						.setValue(JSONJAXBContext.getInstance().marshallAnyElement(impact));
			}

			impactsEdge.setSource(model);
			impactsEdge.setTarget(asset.getModel());
			gmodel.getEdge().add(impactsEdge);
		}
		for (Entry<Asset<?>, List<GJaxbImpact>> impactingAsset : this.impactCausedByAssetsOnFunction.entrySet()) {
			Asset<?> asset = impactingAsset.getKey();
			gmodel.getNode().add(asset.getModel());

			GJaxbEdge impactsEdge = EffectiveMetaModelPluginManager.getInstance()
					.createEdgeConcept(GenericModelHelper.collab("Impacts"));
			impactsEdge.setId(model.getId() + "::" + asset.getModel().getId());
			GenericModelHelper.findProperty("name", impactsEdge.getProperty(), true).setValue(
					GenericModelHelper.getName(model) + " to " + GenericModelHelper.getName(asset.getModel()));
			for (GJaxbImpact impact : impactingAsset.getValue()) {
				GenericModelHelper.findProperty(impact.getPropertyName(), impactsEdge.getProperty(), true)
						.setValue(JSONJAXBContext.getInstance().marshallAnyElement(impact));
			}

			// Incoming impacts are drawn from the asset to this function, the reverse of the loop
			// above.
			impactsEdge.setSource(asset.getModel());
			impactsEdge.setTarget(model);
			gmodel.getEdge().add(impactsEdge);
		}

		if (this.implementationPotentialities != null) {
			for (Potentiality potentiality : this.implementationPotentialities.keySet()) {
				gmodel.getNode().add(potentiality.getModel());

				GJaxbEdge inducesEdge = EffectiveMetaModelPluginManager.getInstance()
						.createEdgeConcept(GenericModelHelper.collab("Induces"));
				inducesEdge.setId(model.getId() + "::" + potentiality.getModel().getId());
				GenericModelHelper.findProperty("name", inducesEdge.getProperty(), true).setValue(
						GenericModelHelper.getName(model) + " to " + GenericModelHelper.getName(potentiality.getModel()));
				inducesEdge.setSource(model);
				inducesEdge.setTarget(potentiality.getModel());
				gmodel.getEdge().add(inducesEdge);
			}
		}
		if (this.needsFunctions != null) {
			for (Function preFunction : this.needsFunctions.values()) {
				gmodel.getNode().add(preFunction.getModel());

				GJaxbEdge needsEdge = EffectiveMetaModelPluginManager.getInstance()
						.createEdgeConcept(GenericModelHelper.collab("Needs"));
				needsEdge.setId(model.getId() + "::" + preFunction.getModel().getId());
				GenericModelHelper.findProperty("name", needsEdge.getProperty(), true).setValue(
						GenericModelHelper.getName(model) + " to " + GenericModelHelper.getName(preFunction.getModel()));
				needsEdge.setSource(model);
				needsEdge.setTarget(preFunction.getModel());
				gmodel.getEdge().add(needsEdge);
			}
		}

		if (this.impliesFunctions != null) {
			for (Function impliesFunction : this.impliesFunctions.values()) {
				gmodel.getNode().add(impliesFunction.getModel());

				GJaxbEdge impliesEdge = EffectiveMetaModelPluginManager.getInstance()
						.createEdgeConcept(GenericModelHelper.collab("Implies"));
				impliesEdge.setId(model.getId() + "::" + impliesFunction.getModel().getId());
				GenericModelHelper.findProperty("name", impliesEdge.getProperty(), true).setValue(
						GenericModelHelper.getName(model) + " to " + GenericModelHelper.getName(impliesFunction.getModel()));
				impliesEdge.setSource(model);
				impliesEdge.setTarget(impliesFunction.getModel());
				gmodel.getEdge().add(impliesEdge);
			}
		}

		if (this.supportsFunctions != null) {
			for (Function supportFunction : this.supportsFunctions.values()) {
				gmodel.getNode().add(supportFunction.getModel());

				GJaxbEdge supportsEdge = EffectiveMetaModelPluginManager.getInstance()
						.createEdgeConcept(GenericModelHelper.collab("Supports"));
				supportsEdge.setId(model.getId() + "::" + supportFunction.getModel().getId());
				GenericModelHelper.findProperty("name", supportsEdge.getProperty(), true).setValue(
						GenericModelHelper.getName(model) + " to " + GenericModelHelper.getName(supportFunction.getModel()));
				// Supports edges run from the supporting function to this one, unlike Needs and
				// Implies edges.
				supportsEdge.setSource(supportFunction.getModel());
				supportsEdge.setTarget(model);
				gmodel.getEdge().add(supportsEdge);
			}
		}

		// The same node can be added through several relations and by the inherited model, so
		// duplicates are removed at the end.
		GenericModelHelper.deleteDuplicateNodes(gmodel.getNode());
		GenericModelHelper.deleteDuplicateEdges(gmodel.getEdge());
		return gmodel;
	}

	// Not restricted to specific kpi ids
	protected Map<Asset<?>, List<GJaxbImpact>> findImpactsCausedByFunctionOnAssets(AbstractNodeModel<?> function)
			throws Exception {
		Map<Asset<?>, List<GJaxbImpact>> res = new HashMap<Asset<?>, List<GJaxbImpact>>();
		GJaxbQuery query = new GJaxbQuery();
		query.setQuery("match (n { modelNodeId : '" + cypherLiteral(Neo4JId.createIdUsingCollaboration(function.getId(),
				getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName())) + "' })-[ri:`"
				+ String.valueOf(GenericModelHelper.collab("Impacts")) + "`]->(r) return distinct ri, r");
		query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		query.getSelectedKnowledgeSpace().setCollaborationName(getUcManager().getCollaborationName());
		query.getSelectedKnowledgeSpace().setKnowledgeName(getUcManager().getKnowledgeSpaceName());
		GJaxbQueryResponse queryResponse = getUcManager().getCoreClient().query(query);
		if ((queryResponse.getSingle() != null) && (queryResponse.getSingle().getGenericModel() != null)
				&& !queryResponse.getSingle().getGenericModel().getNode().isEmpty()) {
			for (GJaxbEdge impactEdge : queryResponse.getSingle().getGenericModel().getEdge()) {
				Asset<?> rsc = (Asset<?>) getUcManager().findNodeInstanceById(impactEdge.getTarget().getId());
				// An asset the manager cannot find is skipped.
				if (rsc == null)
					continue;
				if (!res.containsKey(rsc))
					res.put(rsc, new ArrayList<GJaxbImpact>());

				for (Indicator indicator : getUcManager().getIndicatorManager().getIndicators().values()) {
					if (indicator.getDefinition().getConcept().equals(rsc.getType())) {
						GJaxbProperty kpiProp = GenericModelHelper.findProperty(indicator.getDefinition().getName(),
								impactEdge.getProperty());
						if (kpiProp != null) {
							// The raw property value is wrapped as the "impact" field so the JSON
							// unmarshaller can build a GJaxbImpact from it.
							GJaxbImpact impactedInstance = JSONJAXBContext.getInstance()
									.unmarshall("{ \"impact\" : " + kpiProp.getValue() + " }", GJaxbImpact.class);
							impactedInstance.setPropertyName(indicator.getDefinition().getName());

							res.get(rsc).add(impactedInstance);
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * The key is the manager's instance for the asset's id, so a different object with the same id
	 * lands in the same entry. Impacts are appended to any already recorded.
	 */
	public void addImpactsCausedByFunctionOnAssets(Asset<?> impactedasset, GJaxbImpact... impacts) throws Exception {
		Asset<?> rsc = (Asset<?>) getUcManager().findNodeInstanceById(impactedasset.getId());
		if (!this.impactCausedByFunctionOnAssets.containsKey(rsc))
			this.impactCausedByFunctionOnAssets.put(rsc, new ArrayList<GJaxbImpact>());
		if (impacts != null)
			this.impactCausedByFunctionOnAssets.get(rsc).addAll(Arrays.asList(impacts));
	}

	public Map<Asset<?>, List<GJaxbImpact>> getImpactsCausedByFunctionOnAssets() {
		return impactCausedByFunctionOnAssets;
	}

	// Not restricted to specific kpi ids
	protected Map<Asset<?>, List<GJaxbImpact>> findImpactsCausedByAssetsOnFunction(AbstractNodeModel<?> function)
			throws Exception {
		Map<Asset<?>, List<GJaxbImpact>> res = new HashMap<Asset<?>, List<GJaxbImpact>>();
		GJaxbQuery query = new GJaxbQuery();
		query.setQuery("match (r)-[ri:`" + String.valueOf(GenericModelHelper.collab("Impacts")) + "`]->(n { modelNodeId : '"
				+ cypherLiteral(Neo4JId.createIdUsingCollaboration(function.getId(), getUcManager().getCollaborationName(),
						getUcManager().getKnowledgeSpaceName()))
				+ "' }) return distinct ri, r");
		query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		query.getSelectedKnowledgeSpace().setCollaborationName(getUcManager().getCollaborationName());
		query.getSelectedKnowledgeSpace().setKnowledgeName(getUcManager().getKnowledgeSpaceName());
		GJaxbQueryResponse queryResponse = getUcManager().getCoreClient().query(query);
		if ((queryResponse.getSingle() != null) && (queryResponse.getSingle().getGenericModel() != null)
				&& !queryResponse.getSingle().getGenericModel().getNode().isEmpty()) {
			for (GJaxbEdge impactEdge : queryResponse.getSingle().getGenericModel().getEdge()) {
				Asset<?> rsc = (Asset<?>) getUcManager().findNodeInstanceById(impactEdge.getSource().getId());
				// An asset the manager cannot find is skipped.
				if (rsc == null)
					continue;
				if (!res.containsKey(rsc))
					res.put(rsc, new ArrayList<GJaxbImpact>());
				for (Indicator indicator : getUcManager().getIndicatorManager().getIndicators().values()) {
					if (indicator.getDefinition().getConcept().equals(function.getType())) {
						GJaxbProperty kpiProp = GenericModelHelper.findProperty(indicator.getDefinition().getName(),
								impactEdge.getProperty());
						if (kpiProp != null) {
							GJaxbImpact impactedInstance = JSONJAXBContext.getInstance()
									.unmarshall("{ \"impact\" : " + kpiProp.getValue() + " }", GJaxbImpact.class);
							impactedInstance.setPropertyName(indicator.getDefinition().getName());

							res.get(rsc).add(impactedInstance);
						}
					}
				}

			}
		}
		return res;
	}

	/**
	 * Same as addImpactsCausedByFunctionOnAssets, for the map of impacts that assets cause on this
	 * function.
	 */
	public void addImpactsCausedByResourcesOnFunction(Asset<?> impactingAsset, GJaxbImpact... impacts) throws Exception {
		Asset<?> rsc = (Asset<?>) getUcManager().findNodeInstanceById(impactingAsset.getId());
		if (!this.impactCausedByAssetsOnFunction.containsKey(rsc))
			this.impactCausedByAssetsOnFunction.put(rsc, new ArrayList<GJaxbImpact>());
		if (impacts != null)
			this.impactCausedByAssetsOnFunction.get(rsc).addAll(Arrays.asList(impacts));
	}

	public Map<Asset<?>, List<GJaxbImpact>> getImpactsCausedByAssetsOnFunction() {
		return impactCausedByAssetsOnFunction;
	}

	/**
	 * These synchronized methods share this object's monitor, so reading the flag, creating the
	 * list and resetting it do not interleave.
	 */
	public synchronized boolean isResourcesTaskGraphCombinatoryIsCompleted() {
		return resourcesTaskGraphCombinatoryIsCompleted.get();
	}

	public synchronized void resourcesTaskGraphCombinatoryIsCompleted(boolean resourcesTaskGraphCombinatoryIsCompleted) {
		this.resourcesTaskGraphCombinatoryIsCompleted.set(resourcesTaskGraphCombinatoryIsCompleted);
	}

	/**
	 * Replaces any earlier list with a new, empty, synchronized list, so results from a previous
	 * run are dropped.
	 */
	public synchronized void createResourcesTaskGraphCombinatory() {
		resourcesTaskGraphCombinatory = Collections.synchronizedList(new ArrayList<PartialSolutionWithTasksAndAssignedActors>());
	}

	public synchronized List<PartialSolutionWithTasksAndAssignedActors> getResourcesTaskGraphCombinatory() {
		return resourcesTaskGraphCombinatory;
	}

	/**
	 * Clears the results, the completion flag and the failure reason together, so the next run
	 * starts from an empty state.
	 */
	public synchronized void resetResourcesTaskGraphCombinatory() {
		resourcesTaskGraphCombinatory = null;
		resourcesTaskGraphCombinatoryIsCompleted.set(false);
		resourceAssignmentFailureReason = null;
	}

	/**
	 * Volatile and set without locking. It is cleared by resetResourcesTaskGraphCombinatory.
	 */
	private volatile String resourceAssignmentFailureReason = null;

	public void setResourceAssignmentFailureReason(String reason) {
		resourceAssignmentFailureReason = reason;
	}

	public String getResourceAssignmentFailureReason() {
		return resourceAssignmentFailureReason;
	}

	/**
	 * Copies the model node under a new random id and builds the copy through the node
	 * constructor, so every lookup runs again for the new id. The cached relations, duration and
	 * type are not carried over. Checked exceptions are rethrown unchecked.
	 */
	@Override
	public Function clone() throws CloneNotSupportedException {
		try {
			GJaxbNode newNode = GenericModelHelper.cloneNode(this.model);
			newNode.setId("node_" + UUID.randomUUID().toString());
			return new Function(newNode, getUcManager());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parses the property named after the indicator id, and returns null when the model has no
	 * such property.
	 */
	public GJaxbIndicatorValueType getIndicatorValue(String indicatorId) throws Exception {
		GJaxbProperty indicatorValueProp = GenericModelHelper.findProperty(indicatorId, getModel().getProperty());
		if (indicatorValueProp != null) {
			return IndicatorValueHelper.parseIndicatorValue(indicatorValueProp.getValue());
		}
		return null;

	}

}
