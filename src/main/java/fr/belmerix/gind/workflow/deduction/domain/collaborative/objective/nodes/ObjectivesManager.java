/*
 * Holds the Plans edges that run from an objectives-manager node to Objective nodes, ranked into
 * one sorted map. Three constructors query the graph store for those edges, the two that take a
 * list rank the given edges instead, and filterPlans re-ranks a chosen subset. Ranking puts dated
 * plans first, by start date and then by their priority property, and undated plans after them by
 * priority, numbering the groups 0, 1, 2 and so on. The manager's type and its Assigned_To edge
 * are read when first asked for and then kept.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Priority;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Assigned_To;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.namespace.QName;

public class ObjectivesManager extends AbstractCollaborativeNodeModel<ObjectivesManager> {

	private static final long serialVersionUID = 1L;

	/**
	 * Each constant's text equals its name, so toString output can be fed back to valueOf.
	 */
	public enum ObjectivesManagerType {
		DATED("DATED"),
		UNDATED("UNDATED");

		final String name;

		private ObjectivesManagerType(String n) {
			name = n;
		}

		@Override
		public String toString() {
			return name;
		}
	}


	private ObjectivesManagerType objectivesManagerType = null;
	/**
	 * Keys are ranks assigned by createPlansEdgesMapByPriority, not the plans' own priorities.
	 * Every constructor fills this map, and the getter reloads it only if it is null.
	 */
	private Map<Priority, List<Plans>> plansEdgesMapByPriority = null;

	/**
	 * null means not loaded. When the manager has no Assigned_To edge it stays null, so each
	 * getAssignedTo call queries the store again.
	 */
	private Assigned_To assign=null;

	public ObjectivesManager(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
		this.plansEdgesMapByPriority = findPlansEdgesMapByPriority();
	}

	public ObjectivesManager(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty... properties) throws Exception {
		super(name, status, ucm, properties);
		this.plansEdgesMapByPriority = findPlansEdgesMapByPriority();
	}

	public ObjectivesManager(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);
		this.plansEdgesMapByPriority = findPlansEdgesMapByPriority();
	}

	public ObjectivesManager(String name, GJaxbStatusType status, UsecaseModelManager ucm, List<Plans> plansEdges) throws Exception {
		super(name, status, ucm);
		this.plansEdgesMapByPriority = createPlansEdgesMapByPriority(plansEdges);
	}

	public ObjectivesManager(GJaxbNode model, UsecaseModelManager ucm, List<Plans> plansEdges) throws Exception {
		super(model, ucm);
		this.plansEdgesMapByPriority = createPlansEdgesMapByPriority(plansEdges);
	}

	/**
	 * Searches the groups in the map's iteration order, which is rank order for maps built here.
	 * Returns the first edge whose objective name equals the argument, or null when none matches.
	 */
	public Plans findPlansEdgeByObjectiveName(String name) throws Exception {
		Plans plans = null;
		search:
		for(List<Plans> plansList : plansEdgesMapByPriority.values()) {			
			for(Plans plansEdge: plansList) {
				if(plansEdge.getObjective().getName().equals(name)) {
					plans = plansEdge;
					break search;
				}
			}
		}
		return plans;
	}


	@Override
	public QName getType() {
		return GenericModelHelper.collab("Objectives_Manager");
	}

	public ObjectivesManagerType getObjectivesManagerType() {
		if (objectivesManagerType == null) {
			String type = GenericModelHelper.findProperty("type", this.model.getProperty()).getValue();
			// The type property is upper-cased before valueOf, so 'dated' and 'Dated' both give
			// DATED. The node must carry a type property that matches a constant in this way, or
			// the lookup fails.
			this.objectivesManagerType = ObjectivesManagerType.valueOf(type.toUpperCase());
		}
		return this.objectivesManagerType;
	}

	public Map<Priority, List<Plans>> getPlansEdgesMapByPriority() throws Exception {
		if (plansEdgesMapByPriority == null) {
			this.plansEdgesMapByPriority = findPlansEdgesMapByPriority();
		}
		return plansEdgesMapByPriority;
	}

	/**
	 * Replaces the whole map: edges absent from acceptedPlans are dropped and the remaining ones
	 * are renumbered from rank 0.
	 */
	public void filterPlans(List<Plans> acceptedPlans) throws Exception {
		this.plansEdgesMapByPriority = createPlansEdgesMapByPriority(acceptedPlans);
	}


	/**
	 * Returns objectives in the map's iteration order, one per Plans edge, so an objective planned
	 * by two edges is listed twice.
	 */
	public List<Objective> getUnorderedObjectives() throws Exception {
		List<Objective> objs = new ArrayList<Objective>();
		for(Map.Entry<Priority, List<Plans>> entry  : getPlansEdgesMapByPriority().entrySet()) {
			for(Plans plans :entry.getValue()) {
				objs.add(plans.getObjective());
			}
		}
		return objs;
	}


	// Dated plans come first, ordered by start date then by priority; undated plans follow, ordered by priority
	private Map<Priority, List<Plans>> createPlansEdgesMapByPriority(List<Plans> plansEdges) throws Exception {
		// All three maps are TreeMaps without a comparator, so keys are sorted by natural order
		// and Priority must be Comparable.
		SortedMap<Priority, List<Plans>> undatedPlans = new TreeMap<>();
		SortedMap<LocalDateTime, List<Plans>> datedPlans = new TreeMap<>();
		SortedMap<Priority, List<Plans>> orderedPlans = new TreeMap<>();
		for (Plans plansEdge : plansEdges) {
			String type = GenericModelHelper.findProperty("type", plansEdge.getModel().getProperty()).getValue();
			// This type test is case-sensitive, unlike getObjectivesManagerType. Any value other
			// than exactly UNDATED or DATED aborts the whole ranking with an exception.
			if (type.equals("UNDATED")) {
				// Undated plans are grouped by the edge's getPriority(), whereas dated plans below
				// are grouped by parsing the edge's priority property.
				Priority priority = plansEdge.getPriority();
				if (!undatedPlans.containsKey(priority)) {
					undatedPlans.put(priority, new ArrayList<>());
				}
				undatedPlans.get(priority).add(plansEdge);
			} else if (type.equals("DATED")) {
				// The grouping date falls back from earliest start to latest end, and to
				// LocalDateTime.MAX when both are missing. For example, a plan with only a latest
				// end of 10:00 is grouped with plans starting at 10:00, and a plan with neither
				// date sorts after every dated one.
				LocalDateTime earliestStartDate = plansEdge.getExpectedEarliestStartDate();
				if (earliestStartDate == null) {
					earliestStartDate = plansEdge.getExpectedLatestEndDate();
				}
				if (earliestStartDate == null) {
					earliestStartDate = LocalDateTime.MAX;
				}
				if (!datedPlans.containsKey(earliestStartDate)) {
					datedPlans.put(earliestStartDate, new ArrayList<>());
				}
				datedPlans.get(earliestStartDate).add(plansEdge);
			} else {
				throw new Exception("Type on plans edge not defined !!!");
			}
		}
		// One counter runs through both loops, so undated ranks continue after the dated ones. For
		// example, two plans with different priorities on the earliest date, one plan on a later
		// date and two undated priorities give ranks 0 and 1, then 2, then 3 and 4.
		Float orderPriority = 0.0f;
		for (Map.Entry<LocalDateTime, List<Plans>> entryByDate : datedPlans.entrySet()) {
			// Sorted by priority, so the plans of one start date take their ranks in priority order.
			Map<Priority, List<Plans>> subPriorityPlans = new TreeMap<Priority, List<Plans>>();
			for (Plans plansEdgeWithSameStartDate : entryByDate.getValue()) {
				// The priority property is stripped of surrounding whitespace and parsed as a
				// float; a missing property or non-numeric text makes the ranking throw. Plans
				// that share both date and priority share one rank.
				Priority subPriority = new Priority(
						Float.parseFloat(GenericModelHelper.findProperty("priority", plansEdgeWithSameStartDate.getModel().getProperty()).getValue().strip()));
				if (!subPriorityPlans.containsKey(subPriority)) {
					subPriorityPlans.put(subPriority, new ArrayList<>());
				}
				subPriorityPlans.get(subPriority).add(plansEdgeWithSameStartDate);
			}
			for (Map.Entry<Priority, List<Plans>> entrySubPrio :subPriorityPlans.entrySet()) {
				// Post-increment uses the counter's current value as this group's rank, then moves
				// it on for the next group.
				orderedPlans.put(new Priority(orderPriority++), entrySubPrio.getValue());
			}
		}
		for (Map.Entry<Priority, List<Plans>> entryPrio : undatedPlans.entrySet()) {
			orderedPlans.put(new Priority(orderPriority++), entryPrio.getValue());
		}
		return orderedPlans;
	}


	private Map<Priority, List<Plans>> findPlansEdgesMapByPriority() throws Exception {
		GJaxbQuery queryReq = new GJaxbQuery();
		// Matches this manager by its collaboration-qualified modelNodeId and returns each Plans
		// edge to an Objective node together with both ends.
		queryReq.setQuery(
				"match (p:`" + GenericModelHelper.collab("Objectives_Manager") + "` { modelNodeId: '" + Neo4JId.createIdUsingCollaboration(getId(), getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName()) + "'})-[e:`" + GenericModelHelper.collab("Plans") + "`]->(o:`"+GenericModelHelper.collab("Objective")+"`) return p, e, o");
		queryReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		queryReq.getSelectedKnowledgeSpace().setCollaborationName(getUcManager().getCollaborationName());
		queryReq.getSelectedKnowledgeSpace().setKnowledgeName(getUcManager().getKnowledgeSpaceName());
		GJaxbQueryResponse queryResp = getUcManager().getCoreClient().query(queryReq);

		List<Plans> plansEdges = new ArrayList<Plans>();
		// Without a single result the list stays empty and the map comes back empty. Each returned
		// edge id is mapped to the Plans instance the use-case manager holds for it.
		if (queryResp.getSingle() != null) {
			for (GJaxbEdge pEdge: queryResp.getSingle().getGenericModel().getEdge()) {
				plansEdges.add(ucManager.findEdgeInstanceByIdAndType(pEdge.getId(), Plans.class));
			}
		}
		return createPlansEdgesMapByPriority(plansEdges);
	}



	private Assigned_To findAssignedTo() throws Exception {
		GJaxbQuery queryReq = new GJaxbQuery();
		// Same query shape as the Plans lookup, but the Assigned_To edge may point to a node of
		// any type.
		queryReq.setQuery("match (p:`" + GenericModelHelper.collab("Objectives_Manager") + "` { modelNodeId: '" + Neo4JId.createIdUsingCollaboration(getId(), getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName()) + "'})-[e:`" + GenericModelHelper.collab("Assigned_To") + "`]->(r) return p, e, r");
		queryReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		queryReq.getSelectedKnowledgeSpace().setCollaborationName(getUcManager().getCollaborationName());
		queryReq.getSelectedKnowledgeSpace().setKnowledgeName(getUcManager().getKnowledgeSpaceName());
		GJaxbQueryResponse queryResp = getUcManager().getCoreClient().query(queryReq);

		List<Assigned_To> assignTosEdges = new ArrayList<Assigned_To>();
		if (queryResp.getSingle() != null) {
			for (GJaxbEdge pEdge: queryResp.getSingle().getGenericModel().getEdge()) {
				assignTosEdges.add(ucManager.findEdgeInstanceByIdAndType(pEdge.getId(), Assigned_To.class));
			}
		}
		// Only the first returned edge is kept when several exist, so which one wins depends on
		// the store's result order.
		if(!assignTosEdges.isEmpty()) {
			return assignTosEdges.get(0);
		}		
		return null;
	}


	public Assigned_To getAssignedTo() throws Exception {
		if(assign==null) {
			assign = findAssignedTo();
		}
		return assign;
	}

	@Override
	public GJaxbGenericModel getGenericModel() throws Exception {
		GJaxbGenericModel model = super.getGenericModel();
		// Adds this manager's own node and, for each Plans edge, the edge and its objective's
		// node. The delete calls then remove any entry the base model already held or that several
		// edges share.
		model.getNode().add(this.model);

		for (List<Plans> plansEdgeList : getPlansEdgesMapByPriority().values()) {
			for (Plans plansEdge : plansEdgeList) {
				model.getEdge().add(plansEdge.getModel());
				model.getNode().add(plansEdge.getObjective().getModel());
			}
		}

		GenericModelHelper.deleteDuplicateNodes(model.getNode());
		GenericModelHelper.deleteDuplicateEdges(model.getEdge());

		return model;
	}

}
