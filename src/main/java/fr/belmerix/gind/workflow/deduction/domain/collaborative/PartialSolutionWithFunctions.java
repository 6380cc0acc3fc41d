/*
 * Builds one candidate solution for an objective from a graph path that links the objective to
 * functions, and checks that those functions can be staffed. The constructor picks the path's main
 * function and drops it when the objective's problem impacts none of the instances its concepts
 * need. Otherwise it adapts the function to the objective, scores the path, gathers candidate
 * actors per expertise and narrows them to actors assigned to the objective in the stored graph.
 * When no main function survives, the main function, pertinence and actor map all read as null.
 * The static check walks a function's needed, implied and supporting functions recursively,
 * sharing a cache of ids, and adds error messages and repair entries when a function has no usable
 * actor.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpact;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpactedInstance;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.models.generic.modeler.utils.GeometryHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.deduction.AbstractDeductionStrategy;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Actor;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Group;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Person;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.ConceptResources;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.PartnerFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.StockChain;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.WaitTasks;
import fr.belmerix.gind.workflow.report.GJaxbErrorReport;
import fr.belmerix.gind.workflow.report.GJaxbMessageType;
import fr.belmerix.gind.workflow.utils.RepairHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartialSolutionWithFunctions {

    private static Logger LOG = LoggerFactory.getLogger(PartialSolutionWithFunctions.class);

    /**
     * Null until the constructor keeps a main function; then it holds the product computed by
     * calculatePertinenceIndice over the whole path.
     */
    private Pertinence pertinence = null;
    /**
     * Starts at 1.0 for every instance; within this class only setPriority changes it.
     */
    private Priority priority = new Priority(1.0F);

    private Function mainFunction = null;
    private Plans plansEdge = null;
    private GJaxbGenericModel pathObjToFunct = null;
    private UsecaseModelManager usecaseManager = null;

    /**
     * Candidate actors grouped by Expertise and kept in the TreeMap's key order; null when no main
     * function is kept. The constructor may empty a bucket without removing its key.
     */
    private TreeMap<Expertise, List<Actor<?>>> possibleActorsToResolveProblem = null;

    public PartialSolutionWithFunctions(GJaxbGenericModel pathObjToFunct, Plans plansEdge, UsecaseModelManager usecaseManager) throws Exception {
        this.pathObjToFunct = pathObjToFunct;
        this.plansEdge = plansEdge;
        this.usecaseManager = usecaseManager;
        // Null when no Function node in the path has an outgoing Satisfies edge; every later step
        // is guarded on mainFunction.
        this.mainFunction = findMainFunction(pathObjToFunct);
        if (mainFunction != null) {
            // The function is dropped when some of its concepts are not met by the
            // instances impacted by the objective's problem
            List<QName> unmet = ConceptResources.unmetConcepts(mainFunction.getModel(),
                    impactedInstances(plansEdge.getObjective()), usecaseManager);
            if (!unmet.isEmpty()) {
                LOG.info("Function '{}' not kept for '{}': the problem impacts no {}", mainFunction.getName(),
                        plansEdge.getObjective().getName(),
                        unmet.stream().map(QName::getLocalPart).toList());
                // Clearing the function here makes the later guards skip adaptation, scoring and
                // the actor search.
                mainFunction = null;
            }
        }
        if (mainFunction != null) {
            // Adapt the function to the objective it is planned for
            mainFunction = PartnerFunctions.forObjective(mainFunction, plansEdge.getObjective());
        }
        LOG.trace("DEBUG-PLAN: PartialSolutionWithFunctions ctor - objective='{}' mainFunction={}",
                plansEdge.getObjective().getName(), mainFunction == null ? "NULL" : mainFunction.getId());
        if (mainFunction != null) {
            // Scored from every edge of the path, not only the function's own edges: for example,
            // two edges scored 0.8 and 0.5 give 0.4.
            this.pertinence = new Pertinence(calculatePertinenceIndice(pathObjToFunct));
            this.possibleActorsToResolveProblem = mainFunction.findPossibleActorsToResolveObjective(plansEdge.getObjective());
            LOG.trace("DEBUG-PLAN: (ctor) findPossibleActorsToResolveObjective returned {} expertise buckets, totalActors={}",
                    possibleActorsToResolveProblem == null ? -1 : possibleActorsToResolveProblem.size(),
                    possibleActorsToResolveProblem == null ? -1 : possibleActorsToResolveProblem.values().stream().mapToInt(List::size).sum());
            // Assignments come from the stored graph through a query, not from the function's
            // candidate lists.
            List<Actor<?>> actorsAssigned = findActorsAssignedToObj(plansEdge.getObjective().getModel());
            LOG.trace("DEBUG-PLAN: (ctor) actorsAssigned (manually pre-assigned) size={}", actorsAssigned == null ? -1 : actorsAssigned.size());
            // With no assignment every candidate stays. Otherwise each bucket keeps only assigned
            // actors, matched through List.contains and so through the actors' equals. Buckets are
            // filtered in place, and an emptied bucket keeps its key.
            if (actorsAssigned != null && !actorsAssigned.isEmpty()) {
                for (java.util.Map.Entry<Expertise, List<Actor<?>>> entry : this.possibleActorsToResolveProblem.entrySet()) {
                    List<Actor<?>> possibleActors = entry.getValue();
                    possibleActors.removeIf(actor -> !actorsAssigned.contains(actor));
                }
            }
        }
    }

    /** Flattens the objective's impacted asset/role nodes into instances. */
    private static List<GJaxbImpactedInstance> impactedInstances(Objective objective) {
        // Only the map's keys are used; their impact lists are not read.
        List<GJaxbImpactedInstance> impacted = new ArrayList<>();
        for (AbstractNodeModel<?> node : objective.getAssetsOrRolesImpactedByProblem().keySet()) {
            GJaxbImpactedInstance instance = new GJaxbImpactedInstance();
            instance.setInstance(new GJaxbImpactedInstance.Instance());
            instance.getInstance().setId(node.getId());
            instance.getInstance().setName(node.getName());
            // The model's type is preferred; the node's own type is used only when it has no
            // model.
            instance.getInstance().setType(node.getModel() != null ? node.getModel().getType() : node.getType());
            impacted.add(instance);
        }
        return impacted;
    }

    /**
     * Multiplies one factor per edge. An edge with neither property contributes 1, so an empty or
     * unscored path yields 1. Example: edges carrying pertinence 0.9, accuracy 0.5 and nothing
     * give 0.9 × 0.5 × 1 = 0.45. A non-numeric value makes Double.parseDouble throw
     * NumberFormatException.
     */
    public double calculatePertinenceIndice(GJaxbGenericModel path) {
        double res = 1;
        for (GJaxbEdge edge : path.getEdge()) {
            // An edge's "pertinence" takes precedence over its "accuracy"
            GJaxbProperty satisfiesProp = GenericModelHelper.findProperty("pertinence", edge.getProperty());
            // A pertinence property whose value is null falls through to accuracy, just like a
            // missing one.
            if (satisfiesProp != null && satisfiesProp.getValue() != null) {
                double pertinence = Double.parseDouble(satisfiesProp.getValue());
                res *= pertinence;
            } else {
                GJaxbProperty nearProp = GenericModelHelper.findProperty("accuracy", edge.getProperty());
                if (nearProp != null && nearProp.getValue() != null) {
                    double near = Double.parseDouble(nearProp.getValue());
                    res *= near;
                }
            }
        }
        return res;
    }

    public Pertinence getPertinence() {
        return pertinence;
    }

    public void setPertinence(Pertinence pertinence) {
        this.pertinence = pertinence;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public GJaxbGenericModel getPathObjToFunct() {
        return pathObjToFunct;
    }

    public UsecaseModelManager getUsecaseManager() {
        return usecaseManager;
    }

    public Function getMainFunction() {
        return mainFunction;
    }

    public Plans getPlansEdge() {
        return plansEdge;
    }

    public TreeMap<Expertise, List<Actor<?>>> getPossibleActorsToResolveProblem() {
        return possibleActorsToResolveProblem;
    }

    /**
     * Scans collaboration Function nodes in the order the manager lists them and takes the source
     * of the first outgoing Satisfies edge; the labelled break ignores any later match. Returns
     * null when none is found.
     */
    private Function findMainFunction(GJaxbGenericModel path) throws Exception {
        GJaxbNode satisfiesFunction = null;
        GenericModelManager man = new GenericModelManager(path);
        List<GJaxbNode> functions = man.getNodesByType(GenericModelHelper.collab("Function"));
        search:
        for (GJaxbNode function : functions) {
            List<GJaxbEdge> edges = man.findOutputEdgesOfNode(function); // we search Satisfies edge
            for (GJaxbEdge edge : edges) {
                if (GenericModelHelper.collab("Satisfies").equals(edge.getType())) {
                    satisfiesFunction = edge.getSource();
                    break search;
                }
            }
        }

        if (satisfiesFunction != null) {
            // If it's a freezed function, we search from a near relation that it's an active function
            if (satisfiesFunction.getStatus().contains(GJaxbStatusType.FREEZE)) {
                GJaxbNode nearSatisfiesFunction = findFirstPreceedingActiveNearNode(satisfiesFunction, man, new HashSet<>());
                // A frozen node with no active Near predecessor is kept as it is.
                if (nearSatisfiesFunction != null) {
                    satisfiesFunction = nearSatisfiesFunction;
                }
            }
            // If already known by the usecase manager, reuse that instance
            if (usecaseManager.findNodeInstanceById(satisfiesFunction.getId()) != null) {
                return (Function) usecaseManager.findNodeInstanceById(satisfiesFunction.getId());
            }

            // Reached only for ids the usecase manager does not know yet;
            // getPossibleActorsByExpertise is called on the new instance and its result is not
            // kept here.
            Function mainFunction = usecaseManager.newInstance(Function.class, satisfiesFunction);
            mainFunction.getPossibleActorsByExpertise();
            return mainFunction;

        }
        return null;
    }

    /**
     * Depth-first search over incoming Near edges. The node itself is returned when it is ACTIVE,
     * and null is returned when no active node is reachable. Each node is walked once, so Near
     * edges looping through inactive nodes end the walk.
     */
    private GJaxbNode findFirstPreceedingActiveNearNode(GJaxbNode node, GenericModelManager man, Set<String> visitedIds) {
        // ACTIVE is tested before the visited check, so an active node reached again by another
        // route is still returned.
        if (node.getStatus().contains(GJaxbStatusType.ACTIVE)) {
            return node;
        }
        // Set.add returns false for an id already seen, which ends that branch.
        if (!visitedIds.add(node.getId())) {
            return null;
        }
        List<GJaxbEdge> edges = man.findInputEdgesOfNode(node); // we search Near edges
        // Predecessors are tried in edge order and the first branch that reaches an active node
        // wins, so the result is the first found depth-first, not necessarily the nearest.
        for (GJaxbEdge edge : edges) {
            if (edge.getType().equals(GenericModelHelper.core("Near"))) {
                GJaxbNode preceedingActiveNode = findFirstPreceedingActiveNearNode(edge.getSource(), man, visitedIds);
                if (preceedingActiveNode != null) {
                    return preceedingActiveNode;
                }
            }
        }
        return null;
    }


    /**
     * Returns an empty list, not null, for a null objective node or an answer without a generic
     * model.
     */
    private List<Actor<?>> findActorsAssignedToObj(GJaxbNode obj) throws Exception {
        List<Actor<?>> actors = new ArrayList<>();
        if (obj != null) {
            GJaxbQuery query = new GJaxbQuery();
            // The id is escaped because it sits inside a double-quoted Cypher literal. Only Person
            // or Group targets of Assigned_To are returned, each once.
            query.setQuery(
                    "match (o:" + Neo4JReqConstant.collab("Objective") + " { modelNodeId: \"" +
                            escapeCypherString(Neo4JId.createIdUsingCollaboration(obj.getId(), usecaseManager.getCollaborationName(), usecaseManager.getKnowledgeSpaceName()))
                            + "\"})-[:" + Neo4JReqConstant.collab("Assigned_To") + "]->(p) where p:" + Neo4JReqConstant.collab("Person") + " or p:"
                            + Neo4JReqConstant.collab("Group") + " return distinct p;");
            // Names the same collaboration and knowledge space that were used to build the
            // searched node id.
            query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            query.getSelectedKnowledgeSpace().setCollaborationName(usecaseManager.getCollaborationName());
            query.getSelectedKnowledgeSpace().setKnowledgeName(usecaseManager.getKnowledgeSpaceName());

            GJaxbQueryResponse queryResp = usecaseManager.getCoreClient().query(query);
            List<GJaxbNode> res = new ArrayList<>();
            if (queryResp.getSingle() != null && queryResp.getSingle().getGenericModel() != null) {
                res = queryResp.getSingle().getGenericModel().getNode();
            }

            for (GJaxbNode actorNode : res) {
                // Relies on mainFunction being set, which the constructor ensures before calling.
                // Known ids reuse the manager's instance instead of creating a duplicate.
                Actor<?> actor = (Actor<?>) mainFunction.getUcManager().findNodeInstanceById(actorNode.getId());
                if (actor == null) {
                    // Any node that is not a Person is instantiated as a Group.
                    if (actorNode.getType().equals(GenericModelHelper.collab("Person"))) {
                        actor = mainFunction.getUcManager().newInstance(Person.class, actorNode);
                    } else {
                        actor = mainFunction.getUcManager().newInstance(Group.class, actorNode);
                    }
                }
                actors.add(actor);
            }
        }
        return actors;
    }

    /**
     * Backslashes are doubled first so the backslashes added before quotes are not doubled again:
     * ab"c becomes ab\"c and x\y becomes x\\y. Null in gives null out.
     */
    private static String escapeCypherString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
    }

    /**
     * Returns true when the function, and recursively its needed, implied and supporting
     * functions, each have a usable actor or need none. Failures are written to the given report
     * and repair rather than thrown. The shared cache holds ids already expanded: a cached
     * function returns true at once, which also ends cycles such as A needing B and B needing A.
     */
    public static boolean allFunctionsInSolutionAtLeastOneActor(Function function, TreeMap<Expertise, List<Actor<?>>> mapActors, Objective objective, GJaxbErrorReport errorReport, GJaxbErrorReport.Repair repair, AbstractDeductionStrategy.ACTORS_SELECTION_MODE actorsSelectionMode,
                                                                List<String> caches_functionAlreadyUsed) throws Exception {
        List<Actor<?>> allActors = new ArrayList<>();
        LOG.trace("DEBUG-PLAN: allFunctionsInSolutionAtLeastOneActor - function='{}' objective='{}' actorsSelectionMode={} mapActors buckets={} totalActorsInMap={} caches_functionAlreadyUsed.contains={}",
                function.getId(), objective.getName(), actorsSelectionMode,
                mapActors == null ? -1 : mapActors.size(),
                mapActors == null ? -1 : mapActors.values().stream().mapToInt(List::size).sum(),
                caches_functionAlreadyUsed.contains(function.getId()));
        // Selection mode filter: ONLY_PERSON keeps Person-typed actors, ONLY_GROUP keeps
        // Group-typed ones, and any other mode keeps every actor. The expertise keys are not used.
        mapActors.forEach((k, v) -> {
            for (Actor<?> actor : v) {
                if (AbstractDeductionStrategy.ACTORS_SELECTION_MODE.ONLY_PERSON.equals(actorsSelectionMode) && actor.getType().equals(GenericModelHelper.collab("Person"))) {
                    allActors.add(actor);
                } else if (AbstractDeductionStrategy.ACTORS_SELECTION_MODE.ONLY_GROUP.equals(actorsSelectionMode) && actor.getType().equals(GenericModelHelper.collab("Group"))) {
                    allActors.add(actor);
                } else if (!AbstractDeductionStrategy.ACTORS_SELECTION_MODE.ONLY_PERSON.equals(actorsSelectionMode)
                        && !AbstractDeductionStrategy.ACTORS_SELECTION_MODE.ONLY_GROUP.equals(actorsSelectionMode)) {
                    allActors.add(actor);
                }
            }
        });
        LOG.trace("DEBUG-PLAN: allFunctionsInSolutionAtLeastOneActor - allActors.size()={}", allActors.size());

        boolean valid = true;
        // A cached function skips every check and returns true.
        if (!caches_functionAlreadyUsed.contains(function.getId())) {
            // Mediations and functions run by a machine need no actor
            if (allActors.isEmpty() && !WaitTasks.isMediation(function)
                    && !StockChain.isRunByMachine(function)) {
                reportNoActorAvailable(function, objective, errorReport, repair);
                valid = false;
            }
            // Needed functions are always checked. The recursive call comes before && valid, so
            // each one is checked and reported even after an earlier failure.
            if (function.getNeedsFunctions() != null) {
                for (Function preFunction : function.getNeedsFunctions().values()) {
                    // The id enters the cache only inside these loops, so a function with no
                    // linked function is never recorded and is checked again when reached by
                    // another route.
                    caches_functionAlreadyUsed.add(function.getId());
                    // Each linked function gets its own candidate map, computed against the same
                    // objective.
                    valid = allFunctionsInSolutionAtLeastOneActor(preFunction, preFunction.findPossibleActorsToResolveObjective(objective), objective, errorReport, repair, actorsSelectionMode, caches_functionAlreadyUsed) && valid;
                }
            }
            // Implied functions, and then supporting ones, are entered only while nothing has
            // failed so far, so one failure stops the reports from these later branches.
            if (valid) {
                if (function.getImpliesFunctions() != null) {
                    for (Function postFunction : function.getImpliesFunctions().values()) {
                        caches_functionAlreadyUsed.add(function.getId());
                        valid = allFunctionsInSolutionAtLeastOneActor(postFunction, postFunction.findPossibleActorsToResolveObjective(objective), objective, errorReport, repair, actorsSelectionMode, caches_functionAlreadyUsed) && valid;
                    }
                }
            }
            if (valid) {
                if (function.getSupportsFunctions() != null) {
                    for (Function suppFunction : function.getSupportsFunctions().values()) {
                        caches_functionAlreadyUsed.add(function.getId());
                        valid = allFunctionsInSolutionAtLeastOneActor(suppFunction, suppFunction.findPossibleActorsToResolveObjective(objective), objective, errorReport, repair, actorsSelectionMode, caches_functionAlreadyUsed) && valid;
                    }
                }
            }
        }
        LOG.trace("DEBUG-PLAN: allFunctionsInSolutionAtLeastOneActor - function='{}' returning valid={}", function.getId(), valid);
        return valid;
    }

    // Reports that no actor (Person, Good or Group) can resolve the given function:
    // no candidate actor at all, candidates not authorized on the impacted assets,
    // or objective without valid geolocation
    private static void reportNoActorAvailable(Function function, Objective objective,
                                               GJaxbErrorReport errorReport,
                                               GJaxbErrorReport.Repair repair) throws Exception {
        // Candidates are read from the function's whole expertise map rather than the
        // objective-specific map the caller filtered. This tells a function with no actor at all
        // apart from one whose actors were all rejected.
        List<Actor<?>> rawCandidateActors = function.getPossibleActorsByExpertise().values().stream()
                .flatMap(Collection::stream).toList();
        // First case: no candidate exists at all, so a single message is written and the function
        // itself goes into the repair.
        if (rawCandidateActors.isEmpty()) {
            GJaxbMessageType msg = new GJaxbMessageType();
            msg.setContent("No actor (Person, Good or Group) found for function: " + function.getName());
            errorReport.getReportMessage().add(msg);
            RepairHelper.addFunction(repair, function);
            return;
        }
        Map<AbstractNodeModel<?>, List<GJaxbImpact>> impactedAssets = objective
                .getAssetsOrRolesImpactedByProblem();
        // Second case: the objective has impacted assets. One message and one repair entry are
        // added per asset, and each message lists every asset name, so three assets give three
        // identical messages.
        if (!impactedAssets.isEmpty()) {
            for (AbstractNodeModel<?> asset : impactedAssets.keySet()) {
                GJaxbMessageType msg = new GJaxbMessageType();
                msg.setContent("No actor (Person, Good or Group) authorized to act on impacted assets: "
                        + impactedAssets.keySet().stream().map(a -> a.getName()).toList());
                errorReport.getReportMessage().add(msg);
                RepairHelper.addImpactedAssetFunction(repair, asset, function);
            }
            return;
        }
        // Third case: the text depends on whether the objective or any concerned actuality has a
        // valid geolocation; when neither has one, the message asks for a geolocation to be set.
        boolean objectiveHasGeo = GeometryHelper.getInstance()
                .hasValidGeoLocation(objective.getModel());
        boolean actualityHasGeo = objective.getActualitiesConcerned().stream()
                .anyMatch(a -> GeometryHelper.getInstance()
                        .hasValidGeoLocation(a.getModel()));
        GJaxbMessageType msg = new GJaxbMessageType();
        if (!objectiveHasGeo && !actualityHasGeo) {
            msg.setContent("No actor (Person, Good or Group) authorized for function '"
                    + function.getName() + "': " + rawCandidateActors.size()
                    + " candidate actor(s) found, but none could be matched because objective '"
                    + objective.getName() + "' (and its actuality) has no valid geolocation to check"
                    + " against the actors' authorized territories/resources. Set a geolocation on the objective"
                    + " or its actuality.");
        } else {
            msg.setContent("No actor (Person, Good or Group) authorized for function '"
                    + function.getName() + "': " + rawCandidateActors.size()
                    + " candidate actor(s) found, but none is authorized on a territory/resource"
                    + " containing objective '" + objective.getName() + "' (or its actuality).");
        }
        errorReport.getReportMessage().add(msg);
        RepairHelper.addFunction(repair, function);
    }

    @Override
    public String toString() {
        // Any exception raised while building the text is rethrown unchecked, since toString
        // declares none. A null function or pertinence prints as null.
        try {
            return mainFunction + " for " + plansEdge.getObjective() + " (" + pertinence + ")";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
