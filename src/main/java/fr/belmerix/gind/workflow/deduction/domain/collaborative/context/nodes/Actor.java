/*
 * Models an actor in the collaboration graph and answers questions about it by querying the graph
 * store through CoreGovClient, then resolving each returned node or edge to a domain instance
 * through the use-case model manager. Roles, directly provided functions, reachable resources and
 * groups are each loaded lazily on first use and cached in fields, so later calls reuse those
 * lists. getExpertise combines the direct-function cache with the role cache to score how well the
 * actor performs a function. getGenericModel writes the cached direct functions back into the
 * generic model as Provides edges.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes;

import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.workflow.deduction.domain.AbstractModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Experience_Level;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Expertise;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.edges.Has;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.edges.Provides;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Actor<T extends Actor<?>> extends Resource<T> {

	/**
	 * Logs each generated query at trace level and warns about reached nodes that fit no resource
	 * kind.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(Actor.class.getName());

	/**
	 * Person, Group and Good instances reached from this actor; filled together with
	 * availableStock and reloaded while null or empty.
	 */
	private List<Resource<?>> availableResources = null;
	/**
	 * Stock instances reached from this actor, kept apart from availableResources by
	 * intializeAvailableResources.
	 */
	private List<Stock> availableStock = null;
	/**
	 * Roles held by the actor, grouped by the experience level on each Has edge; null until first
	 * loaded.
	 */
	private Map<Experience_Level, List<Role>> rolesProvidedByActor = null;
	/**
	 * Functions the actor provides itself, grouped by the expertise on each Provides edge; once
	 * addDirectlyProvidedFunctions has created it, the store query for it never runs.
	 */
	private Map<Expertise, List<Function>> directlyProvidedFunctions = null;
	/**
	 * Groups reachable through Belongs_To paths; reloaded while null or empty.
	 */
	private List<Group> availableGroupsBelongingToTheActor = null;

	/*****************************
	 * CONSTRUCTOR
	 **************************/
	protected Actor(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty[] properties) throws Exception {
		super(name, status, ucm, properties);
	}

	protected Actor(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);
	}
	/**
	 * Seeds the direct-function cache from the given pairs, so an actor built this way never loads
	 * Provides edges from the store.
	 */
	protected Actor(String name, GJaxbStatusType status, UsecaseModelManager ucm, Map.Entry<Expertise, Function>... functions) throws Exception {
		super(name, status, ucm);
		addDirectlyProvidedFunctions(functions);
	}

	protected Actor(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
	}

	/*****************************
	 * METHODS
	 **************************/
	
	public void addDirectlyProvidedFunctions(Map.Entry<Expertise, Function>... functions) {
		// Creating the map here makes it non-null, so
		// getDirectlyFunctionsProvidedByActorByExpertise returns only what was added and never
		// queries the stored functions.
		if (this.directlyProvidedFunctions == null) {
			this.directlyProvidedFunctions = new HashMap<>();
		}
		for (Map.Entry<Expertise, Function> function : functions) {
			Expertise expertise = function.getKey();
			// Pairs with equal expertise keys share one list; nothing stops the same function from
			// being added twice to it.
			if (this.directlyProvidedFunctions.get(expertise) == null) {
				this.directlyProvidedFunctions.put(expertise, new ArrayList<>());
			}
			this.directlyProvidedFunctions.get(expertise).add(function.getValue());
		}
	}

	/**
	 * Returns the actor's expertise for a function, or null when neither a direct Provides link
	 * nor any held role covers it. A direct link always wins over roles, and among several direct
	 * links the one with the largest expertise value is kept.
	 */
	public Expertise getExpertise(Function function) throws Exception {
		Expertise bestExpertise = null;
		Expertise bestExpertiseFromDirectlyFunction = null;
		for (Map.Entry<Expertise, List<Function>> entry : getDirectlyFunctionsProvidedByActorByExpertise().entrySet()) {
			Expertise expertise = entry.getKey();
			List<Function> functions = entry.getValue();
			if (functions.contains(function)) {
				if (bestExpertiseFromDirectlyFunction == null) {
					bestExpertiseFromDirectlyFunction = expertise;
				} else if (expertise.getValue() > bestExpertiseFromDirectlyFunction.getValue()) {
					bestExpertiseFromDirectlyFunction = expertise;
				}
			}
		}
		if (bestExpertiseFromDirectlyFunction == null) {
			Expertise bestExpertiseFromRole = null;
			// Get Roles that provides Function
			// according to the expertise possessed
			SortedMap<Expertise, List<Role>> rolesContainingFunction = findRolesContainingFunction(function);
			// An empty map means no held role provides the function, so the result stays null.
			if (!rolesContainingFunction.isEmpty()) {
				// Takes the role with the better expertise
				Expertise bestExpertiseProvides = rolesContainingFunction.firstKey();

				// From selected roles, get the actor roles which
				// contains this roles and sort by
				// recommendation level
				SortedMap<Experience_Level, List<Role>> hasRolesInActor = new TreeMap<Experience_Level, List<Role>>();
				// Every role here came from getRolesByExperienceLevel, so each is found under at
				// least one level and hasRolesInActor cannot be empty when firstKey is called
				// below.
				for (List<Role> roles : rolesContainingFunction.values()) {
					for (Role validRole : roles) {
						for (Entry<Experience_Level, List<Role>> entry : getRolesByExperienceLevel().entrySet()) {
							if (entry.getValue().contains(validRole)) {
								if (!hasRolesInActor.containsKey(entry.getKey())) {
									hasRolesInActor.put(entry.getKey(), new ArrayList<>());
								}
								hasRolesInActor.get(entry.getKey()).add(validRole);
							}
						}
					}
				}

				// Take the experience level with the better expertise
				Experience_Level bestExperienceLevelHas = hasRolesInActor.firstKey();

				// The expertise and the experience level are picked independently, each as the
				// first key of its sorted map, then combined as expertise minus the level's
				// shortfall from 1. For example, an expertise value of 0.9 with a level value of
				// 0.6 gives 0.9 - (1 - 0.6) = 0.5, and a level value of 1 leaves the expertise
				// unchanged.
				bestExpertiseFromRole = new Expertise(bestExpertiseProvides.getValue() - (1 - bestExperienceLevelHas.getValue()));
			}
			bestExpertise = bestExpertiseFromRole;
		} else {
			bestExpertise = bestExpertiseFromDirectlyFunction;
		}
		return bestExpertise;
	}

	/**
	 * Collects, across every role the actor holds, the roles whose provided functions include the
	 * given one, keyed by the expertise each role gives it. The TreeMap keeps keys in Expertise's
	 * natural order so getExpertise can take firstKey. A role that lists the function under two
	 * expertise values appears under both keys.
	 */
	private SortedMap<Expertise, List<Role>> findRolesContainingFunction(Function function) throws Exception {
		SortedMap<Expertise, List<Role>> rolesFound = new TreeMap<>();
		for (Entry<Experience_Level, List<Role>> rolesByExp : getRolesByExperienceLevel().entrySet()) {
			for (Role role : rolesByExp.getValue()) {
				for (Entry<Expertise, List<Function>> fnctByExp : role.getProvidedFunctions().entrySet()) {
					if (fnctByExp.getValue().contains(function)) {
						if (!rolesFound.containsKey(fnctByExp.getKey())) {
							rolesFound.put(fnctByExp.getKey(), new ArrayList<>());
						}
						rolesFound.get(fnctByExp.getKey()).add(role);
					}
				}
			}
		}

		return rolesFound;
	}

	/**
	 * Finds ACTIVE Group instances joined to this actor by a Belongs_To path of any length in
	 * either direction, so indirect memberships are included, and resolves each one to its Group
	 * instance.
	 */
	private void intializeAvailableGroupsBelongingToTheActor() throws Exception {
		availableGroupsBelongingToTheActor = new ArrayList<>();
		// The modelNodeId is derived from the actor id, scoped by the collaboration and knowledge
		// space names.
		String query = "match (n1 { modelNodeId: '" + Neo4JId.createIdUsingCollaboration(getId(), this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName())
				+ "' })-[r:" + Neo4JReqConstant.collab("Belongs_To") + " *]-(n2:ACTIVE&instance&" + Neo4JReqConstant.collab("Group") + ") return distinct n2";
		LOG.trace("query: {}", query);
		GJaxbGenericModel response = CoreGovClient.singleQuery(this.getUcManager().getCoreClient(), query, this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName());
		// A null response leaves an empty list, which getGroups treats as unloaded and queries
		// again on the next call.
		if (response != null) {
			for (GJaxbNode group : response.getNode()) {
				availableGroupsBelongingToTheActor.add(this.getUcManager().findInstanceByIdAndType(group.getId(), Group.class));
			}
		}
	}


	/**
	 * Reloads whenever the cache is null or empty, so an actor with no groups triggers a query on
	 * every call.
	 */
	public List<Group> getGroups() throws Exception {
		if (availableGroupsBelongingToTheActor == null || availableGroupsBelongingToTheActor.isEmpty()) {
			intializeAvailableGroupsBelongingToTheActor();
		}
		return availableGroupsBelongingToTheActor;
	}

	/**
	 * Keeps only available resources whose type inherits from Person or Group. Goods are left out
	 * even though Good extends Actor, and stock is never in this list.
	 */
	public List<Actor<?>> getAvailableActors() throws Exception {
		List<Actor<?>> actors = new ArrayList<>();
		for (Resource<?> resource : this.getAvailableResources()) {
			if (EffectiveMetaModelPluginManager.getInstance().inherit(resource.getType(), GenericModelHelper.collab("Person"))) {
				actors.add((Actor) resource);
			} else if (EffectiveMetaModelPluginManager.getInstance().inherit(resource.getType(), GenericModelHelper.collab("Group"))) {
				actors.add((Actor) resource);
			}
		}
		return actors;
	}

	/**
	 * Flattens the per-level role lists into one list; a role held at two levels appears twice.
	 */
	public List<Role> getAllRoles() throws Exception {
		List<Role> roles = new ArrayList<>();
		if (rolesProvidedByActor == null) {
			rolesProvidedByActor = findRolesProvidedByActor();
		}
		if (rolesProvidedByActor != null) {
			for (List<Role> rolesByExp : rolesProvidedByActor.values()) {
				roles.addAll(rolesByExp);
			}
		}
		return roles;
	}

	/**
	 * Unlike groups and resources, this cache loads once: an empty map is kept and is not queried
	 * again.
	 */
	public Map<Experience_Level, List<Role>> getRolesByExperienceLevel() throws Exception {
		if (rolesProvidedByActor == null) {
			rolesProvidedByActor = findRolesProvidedByActor();
		}
		return rolesProvidedByActor;
	}

	/**
	 * Finds one-hop Has edges in either direction between this actor and Role nodes, resolves each
	 * edge and its target role, and groups the roles by the edge's experience level. Only the
	 * response's edges are read; target roles are looked up again by id.
	 */
	private Map<Experience_Level, List<Role>> findRolesProvidedByActor() throws Exception {
		Map<Experience_Level, List<Role>> rolesProvided = new HashMap<>();
		String query = "match (n1 { modelNodeId: '" + Neo4JId.createIdUsingCollaboration(getId(), this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName())
				+ "' })-[h:" + Neo4JReqConstant.collab("Has") + " ]-(n2:" + Neo4JReqConstant.collab("Role") + ") return distinct h, n2, n1";
		LOG.trace("query: {}", query);
		GJaxbGenericModel response = CoreGovClient.singleQuery(this.getUcManager().getCoreClient(), query, this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName());
		if (response != null) {
			for (GJaxbEdge h : response.getEdge()) {
				Has has = this.getUcManager().findEdgeInstanceByIdAndType(h.getId(), Has.class);
				Role r = this.getUcManager().findInstanceByIdAndType(has.getTarget().getId(), Role.class);
				if (!rolesProvided.containsKey(has.getExperienceLevel())) {
					rolesProvided.put(has.getExperienceLevel(), new ArrayList<>());
				}
				rolesProvided.get(has.getExperienceLevel()).add(r);
			}
		}
		return rolesProvided;
	}

	/**
	 * Loads once; an empty map from the store, or a map seeded by addDirectlyProvidedFunctions, is
	 * returned unchanged on later calls.
	 */
	public Map<Expertise, List<Function>> getDirectlyFunctionsProvidedByActorByExpertise() throws Exception {
		if (directlyProvidedFunctions == null) {
			directlyProvidedFunctions = findDirectlyFunctionsProvidedByActor();
		}
		return directlyProvidedFunctions;
	}

	/**
	 * Works like findRolesProvidedByActor but for Provides edges to Function nodes, grouping each
	 * target function by the expertise on its edge.
	 */
	private Map<Expertise, List<Function>> findDirectlyFunctionsProvidedByActor() throws Exception {
		Map<Expertise, List<Function>> directlyProvidedFunctions = new HashMap<>();
		String query = "match (n1 { modelNodeId: '" + Neo4JId.createIdUsingCollaboration(getId(), this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName())
				+ "' })-[p:" + Neo4JReqConstant.collab("Provides") + " ]-(n2:" + Neo4JReqConstant.collab("Function") + ") return distinct p, n2, n1";
		LOG.trace("query: {}", query);
		GJaxbGenericModel response = CoreGovClient.singleQuery(this.getUcManager().getCoreClient(), query, this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName());
		if (response != null) {
			for (GJaxbEdge p : response.getEdge()) {
				Provides provides = this.getUcManager().findEdgeInstanceByIdAndType(p.getId(), Provides.class);
				Function f = this.getUcManager().findInstanceByIdAndType(provides.getTarget().getId(), Function.class);
				if (!directlyProvidedFunctions.containsKey(provides.getExpertise())) {
					directlyProvidedFunctions.put(provides.getExpertise(), new ArrayList<>());
				}
				directlyProvidedFunctions.get(provides.getExpertise()).add(f);
			}
		}
		return directlyProvidedFunctions;
	}

	/**
	 * Reloads both resources and stock whenever this list is null or empty.
	 */
	public List<Resource<?>> getAvailableResources() throws Exception {
		if (availableResources == null || availableResources.isEmpty()) {
			intializeAvailableResources();
		}
		return availableResources;
	}
	
	/**
	 * Runs the same load as getAvailableResources and so also replaces availableResources; an
	 * actor with no stock queries again on every call.
	 */
	public List<Stock> getAvailableStock() throws Exception {
		if (availableStock == null || availableStock.isEmpty()) {
			intializeAvailableResources();
		}
		return availableStock;
	}

	/**
	 * Walks Belongs_To or Fixed_Onto paths of any length in either direction to ACTIVE instance
	 * nodes and sorts each node into a kind by inheritance. The checks run in the order Person,
	 * Group, Good, Stock, so a type that inherits from more than one lands in the first match; any
	 * other type is only logged.
	 */
	private void intializeAvailableResources() throws Exception {
		// Both lists are replaced before the query runs, so a failing query leaves them empty
		// rather than holding old entries.
		availableResources = new ArrayList<>();
		availableStock = new ArrayList<>();
		String query = "match (n1 { modelNodeId: '" + Neo4JId.createIdUsingCollaboration(getId(), this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName())
				+ "' })-[r:" + Neo4JReqConstant.collab("Belongs_To") + "|" + Neo4JReqConstant.collab("Fixed_Onto") + " *]-(n2:ACTIVE:instance) return distinct n2";
		LOG.trace("query: {}", query);
		GJaxbGenericModel response = CoreGovClient.singleQuery(this.getUcManager().getCoreClient(), query, this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName());
		if (response != null) {
			for (GJaxbNode resource : response.getNode()) {
				if (EffectiveMetaModelPluginManager.getInstance().inherit(resource.getType(), GenericModelHelper.collab("Person"))) {
					availableResources.add(this.getUcManager().findInstanceByIdAndType(resource.getId(), Person.class));
				} else if (EffectiveMetaModelPluginManager.getInstance().inherit(resource.getType(), GenericModelHelper.collab("Group"))) {
					availableResources.add(this.getUcManager().findInstanceByIdAndType(resource.getId(), Group.class));
				} else if (EffectiveMetaModelPluginManager.getInstance().inherit(resource.getType(), GenericModelHelper.collab("Good"))) {
					availableResources.add(this.getUcManager().findInstanceByIdAndType(resource.getId(), Good.class));
				} else if (EffectiveMetaModelPluginManager.getInstance().inherit(resource.getType(), GenericModelHelper.collab("Stock"))) {
					availableStock.add(this.getUcManager().findInstanceByIdAndType(resource.getId(), Stock.class));
				} else {
					LOG.warn("This instance is not a resource: '" + resource.getType() + "'");
				}
			}
		}
	}

	/**
	 * Returns the available Person and Group actors whose held roles include the given role. Each
	 * candidate loads its own roles from the store on first access, so this issues one query per
	 * uncached actor.
	 */
	public List<Actor<?>> findAvailablesActorsForRole(Role role) throws Exception {
		List<Actor<?>> actors = new ArrayList<>();
		for (Actor<?> possibleActor : this.getAvailableActors()) {
			if (AbstractModel.contains(role, (List) possibleActor.getAllRoles())) {
				actors.add(possibleActor);
			}
		}
		return actors;
	}

	@Override
	public GJaxbGenericModel getGenericModel() throws Exception {
		GJaxbGenericModel gmodel = super.getGenericModel();
		Map<Expertise, List<Function>> providedFunctions = directlyProvidedFunctions != null ? directlyProvidedFunctions : new HashMap<>();
		for (Entry<Expertise, List<Function>> functions : providedFunctions.entrySet()) {
			Expertise expertise = functions.getKey();
			for (Function function : functions.getValue()) {
				gmodel.getNode().add(function.getModel());
				// create provides
				GJaxbEdge providedEdge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Provides"));
				// Edge ids join the actor and function ids, so actor a1 and function f1 give
				// a1::f1, and the same pair always yields the same id.
				providedEdge.setId(model.getId() + "::" + function.getModel().getId());
				GenericModelHelper.findProperty("name", providedEdge.getProperty(), true).setValue(GenericModelHelper.getName(model) + " to " + GenericModelHelper.getName(function.getModel()));
				// The expertise is stored as the string form of its value.
				GenericModelHelper.findProperty("expertise", providedEdge.getProperty(), true).setValue(expertise.getValue().toString());
				providedEdge.setSource(model);
				providedEdge.setTarget(function.getModel());
				gmodel.getEdge().add(providedEdge);
			}

		}
		// A function listed under several expertise keys, or already present in the parent model,
		// gets added more than once, so duplicates are removed before returning.
		GenericModelHelper.deleteDuplicateNodes(gmodel.getNode());
		GenericModelHelper.deleteDuplicateEdges(gmodel.getEdge());

		return gmodel;
	}
	
}
