/*
 * Keeps a resource's scheduling facts: the time slots when it is busy, the assets it acts on, and
 * whether it is fixed onto another node. The busy slots are gathered once, in each constructor,
 * from two sources: planned tasks assigned to this resource in the human task service, and Plans
 * edges from its graph node to personal tasks. isAvailable checks a Plans window against those
 * slots. findActsOnTerritoriesOrResources and isFixed query the graph only on first use and keep
 * the answer in a field. Every identifier placed in a Cypher query is escaped first by
 * toCypherStringContent.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.humantask.GJaxbGetTodoList;
import fr.belmerix.gind.humantask.GJaxbGetTodoListResponse;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.TimeSlot;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public abstract class Resource<T extends Resource<?>> extends Asset<T> {

    /**
     * Cache for findActsOnTerritoriesOrResources; it stays null when the query finds nothing, so
     * an empty answer is queried again on the next call.
     */
    private List<Asset> actsOnTerritoriesOrResources = null;

    /**
     * Set once by each constructor and never null afterwards; isAvailable reads it directly.
     */
    private List<TimeSlot> defaultUnavailabilityTimeSlots = null;

    /**
     * Null means the graph has not been queried yet; afterwards it holds the answer for the life
     * of the instance.
     */
    private Boolean isFixed = null;

    protected Resource(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty[] properties) throws Exception {
        super(name, status, ucm, properties);
        // Must come after the super call, because the slot lookup reads getId() and ucManager,
        // which the Asset constructor provides.
        this.defaultUnavailabilityTimeSlots = initializeDefaultUnavailabilityTimeSlots();
    }

    protected Resource(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
        super(name, status, ucm);
        this.defaultUnavailabilityTimeSlots = initializeDefaultUnavailabilityTimeSlots();
    }

    protected Resource(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
        super(model, ucm);
        this.defaultUnavailabilityTimeSlots = initializeDefaultUnavailabilityTimeSlots();
    }

    public TimeSlot[] getDefaultUnavailabilityTimeSlots() {
        // Copies the list into a new array, so changing the array leaves the stored slots
        // untouched.
        return defaultUnavailabilityTimeSlots.toArray(new TimeSlot[defaultUnavailabilityTimeSlots.size()]);
    }

    /**
     * Each source is skipped when its client is absent; with neither client the result is an empty
     * list, and the resource then counts as always available.
     */
    private List<TimeSlot> initializeDefaultUnavailabilityTimeSlots() throws Exception {
        List<TimeSlot> unavailabilityTimeSlots = new ArrayList<TimeSlot>();

        if (ucManager.getHumanTaskApi() != null) {
            GJaxbGetTodoList getTodoListReq = new GJaxbGetTodoList();
            getTodoListReq.setAssignedToId(getId());

            GJaxbGetTodoListResponse getTodoListResp = ucManager.getHumanTaskApi().getTodoList(getTodoListReq);
            if (getTodoListResp.getTodoList() != null) {
                for (GJaxbTask task : getTodoListResp.getTodoList().getTask()) {
                    // we only consider planned tasks.
                    if (task.getPlansEdge() == null) {
                        // A task without a Plans edge has no expected dates, so it cannot block
                        // any time.
                        continue;
                    }
                    GJaxbEdge plansEdge = task.getPlansEdge().getEdge();
                    // The Plans object is built from the raw edge only to read its dates; the
                    // other constructor arguments are left null.
                    Plans plans = new Plans(plansEdge, null, null, null);
                    // Both ends are needed to form a slot, so a plan with only a start date or
                    // only an end date is dropped.
                    if (plans.getExpectedStartDate() != null && plans.getExpectedEndDate() != null) {
                        TimeSlot ts = new TimeSlot(plans.getExpectedStartDate(), plans.getExpectedEndDate(), GenericModelHelper.getName(task.getNode()));
                        unavailabilityTimeSlots.add(ts);
                    }
                }
            }
        }

        if (ucManager.getModelsClient() != null) {
            GJaxbQuery query = new GJaxbQuery();
            // Finds Plans edges that leave this resource's node and point to Personal_Task nodes;
            // the node id includes the collaboration and the knowledge space.
            query.setQuery("match (r { modelNodeId: '" + toCypherStringContent(Neo4JId.createIdUsingCollaboration(getId(), ucManager.getCollaborationName(), ucManager.getKnowledgeSpaceName())) + "'})-[e:`" + GenericModelHelper.collab("Plans") + "`]->(t:`" + GenericModelHelper.collab("Personal_Task") + "`) return r, e, t");
            query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            query.getSelectedKnowledgeSpace().setCollaborationName(ucManager.getCollaborationName());
            query.getSelectedKnowledgeSpace().setKnowledgeName(ucManager.getKnowledgeSpaceName());
            GJaxbQueryResponse queryResp = ucManager.getCoreClient().query(query);

            List<Plans> plansEdges = new ArrayList<Plans>();
            if (queryResp.getSingle() != null && queryResp.getSingle().getGenericModel() != null) {
                for (GJaxbEdge pEdge : queryResp.getSingle().getGenericModel().getEdge()) {
                    plansEdges.add(ucManager.findEdgeInstanceByIdAndType(pEdge.getId(), Plans.class));
                }
            }

            for (Plans plans : plansEdges) {
                if (plans.getExpectedStartDate() != null && plans.getExpectedEndDate() != null) {
                    TimeSlot ts = new TimeSlot(plans.getExpectedStartDate(), plans.getExpectedEndDate(), plans.getTarget().getName());
                    unavailabilityTimeSlots.add(ts);
                }
            }
        }

        return unavailabilityTimeSlots;
    }

    /**
     * Collects the targets of Acts_On edges from this resource and from every active Group that is
     * linked to it through any chain of Belongs_To edges.
     */
    public List<Asset> findActsOnTerritoriesOrResources() throws Exception {
        if (actsOnTerritoriesOrResources == null) {
            GJaxbQuery req = new GJaxbQuery();

            req.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            req.getSelectedKnowledgeSpace().setCollaborationName(getUcManager().getCollaborationName());
            req.getSelectedKnowledgeSpace().setKnowledgeName(getUcManager().getKnowledgeSpaceName());

            String actorValidId = Neo4JId.createIdUsingCollaboration(getId(), getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName());

            // The Belongs_To pattern has no arrow, so the chain may run in either direction.
            // Adding a to collect(g) counts the resource's own Acts_On edges as well, and distinct
            // keeps a target once even when several owners act on it.
            req.setQuery("MATCH (a { modelNodeId: '" + toCypherStringContent(actorValidId) + "' }) OPTIONAL MATCH (a)-[:" + Neo4JReqConstant.collab("Belongs_To") + " *]-(g)" + " WHERE g:ACTIVE and g:" + Neo4JReqConstant.collab("Group") + " WITH a, collect(g) + a as owners UNWIND owners as owner MATCH (owner)-[r:" + Neo4JReqConstant.collab("Acts_On") + " ]->(tr) return distinct tr;");
            GJaxbQueryResponse resp = getUcManager().getCoreClient().query(req);
            // With no single result, the list stays null and the method returns null.
            List<GJaxbNode> territories = resp.getSingle() != null ? resp.getSingle().getGenericModel().getNode() : null;
            if (territories != null && !territories.isEmpty()) {
                actsOnTerritoriesOrResources = new ArrayList<Asset>();
                for (GJaxbNode territoryNode : territories) {
                    // Each node is looked up by id and cast to Asset, so the targets must be Asset
                    // instances known to the manager.
                    actsOnTerritoriesOrResources.add((Asset) getUcManager().findNodeInstanceById(territoryNode.getId()));
                }
            }
        }
        return actsOnTerritoriesOrResources;
    }

    /**
     * Returns false only when the plan's window, from its earliest start to its latest end, lies
     * wholly inside some busy slot, with both boundaries included. With a slot from 10:00 to
     * 12:00, a plan from 10:00 to 11:00 is unavailable, but a plan from 11:00 to 13:00 counts as
     * available. A slot is ignored when any of the four dates is null.
     */
    public boolean isAvailable(Plans plans) throws Exception {
        if (!defaultUnavailabilityTimeSlots.isEmpty()) {
            // we check if the plans is done at a time where the resource is busy.
            boolean unavaiblable = false;
            for (TimeSlot actorTs : getDefaultUnavailabilityTimeSlots()) {
                LocalDateTime aStart = plans.getExpectedEarliestStartDate();
                LocalDateTime aEnd = plans.getExpectedLatestEndDate();
                LocalDateTime bStart = actorTs.getStart();
                LocalDateTime bEnd = actorTs.getEnd();

                if (aStart != null && bStart != null && aEnd != null && bEnd != null) {
                    boolean aInB = !aStart.isBefore(bStart) && !aEnd.isAfter(bEnd);
                    if (aInB) {
                        unavaiblable = true;
                    }
                }
            }
            if (unavaiblable) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when at least one Fixed_Onto edge leaves this resource's node.
     */
    public boolean isFixed() throws Exception {
        if (this.isFixed == null) {
            GJaxbQuery queryReq = new GJaxbQuery();
            queryReq.setQuery("match (r1 { modelNodeId : '" + toCypherStringContent(Neo4JId.createIdUsingCollaboration(getId(), this.ucManager.getCollaborationName(), this.ucManager.getKnowledgeSpaceName())) + "' })-[f:" + Neo4JReqConstant.collab("Fixed_Onto") + "]->(r2) return r1, f, r2");
            queryReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            queryReq.getSelectedKnowledgeSpace().setCollaborationName(ucManager.getCollaborationName());
            queryReq.getSelectedKnowledgeSpace().setKnowledgeName(ucManager.getKnowledgeSpaceName());
            GJaxbQueryResponse queryResp = this.ucManager.getCoreClient().query(queryReq);

            if (queryResp.getSingle() != null && queryResp.getSingle().getGenericModel() != null && queryResp.getSingle().getGenericModel().getEdge() != null && !queryResp.getSingle().getGenericModel().getEdge().isEmpty()) {
                isFixed = true;
            } else {
                isFixed = false;
            }
        }
        return this.isFixed;
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added in front of a
     * quote is not doubled again; a'b becomes a\'b. A null value is returned as null.
     */
    private static String toCypherStringContent(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

}
