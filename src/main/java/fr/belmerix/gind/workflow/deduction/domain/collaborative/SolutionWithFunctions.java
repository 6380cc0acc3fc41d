/*
 * Builds a candidate solution for a problem from a path model that links an objective to
 * functions. The constructor finds the function satisfying the objective, falling back to an
 * active node reached over Near edges when it is frozen. It scores the path by multiplying its
 * edge coverage or accuracy percentages and collects, per expertise, the actors able to handle the
 * objective. When the objective has Assigned_To edges in the graph store, those candidate lists
 * are narrowed to the assigned actors. Function and actor objects are reused through the use-case
 * manager's instance lookup before new ones are registered.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.deduction.AbstractDeductionStrategy;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Actor;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Community;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Person;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Objective;
import fr.belmerix.gind.workflow.report.GJaxbDeductionAnalyticReport;
import fr.belmerix.gind.workflow.report.GJaxbDeductionReport;
import fr.belmerix.gind.workflow.utils.RepairHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SolutionWithFunctions {

    private Pertinence pertinence = null;
    private Function mainFunction = null;
    private Problem problem = null;
    private GJaxbGenericModel pathObjToFunct = null;
    private UsecaseModelManager usecaseManager = null;
    /**
     * Candidate actors grouped by expertise, filled in by the constructor; stays null when the
     * path holds no satisfying function.
     */
    private Map<Expertise, List<Actor<?>>> possibleActorsToResolveProblem = null;


    public SolutionWithFunctions(GJaxbGenericModel pathObjToFunct, Problem problem, UsecaseModelManager usecaseManager) throws Exception {
        this.pathObjToFunct = pathObjToFunct;
        this.problem = problem;
        this.usecaseManager = usecaseManager;
        // Must run before findActorsAssignedToObj, which resolves actor instances through
        // mainFunction's manager.
        this.mainFunction = findMainFunction(pathObjToFunct);
        // With no Satisfies edge in the path, pertinence and the candidate map stay null, so their
        // getters return null.
        if (mainFunction != null) {
            this.pertinence = new Pertinence(calculatePertinenceIndice(pathObjToFunct));
            this.possibleActorsToResolveProblem = this.mainFunction.findPossibleActorsToResolveObjective(problem.getObjective());
            // process assigned_to edges
            List<Actor<?>> actorsAssigned = findActorsAssignedToObj(problem.getObjective().getModel());
            // An empty assignment list leaves every candidate list untouched; otherwise each list
            // is filtered in place, and an expertise key remains even if its list ends up empty.
            if (actorsAssigned != null && !actorsAssigned.isEmpty())
                for (Map.Entry<Expertise, List<Actor<?>>> entry : possibleActorsToResolveProblem.entrySet()) {
                    List<Actor<?>> possibleActors = entry.getValue();
                    possibleActors.removeIf(actor -> !actorsAssigned.contains(actor));
                }
        }
    }

    public Map<Expertise, List<Actor<?>>> getPossibleActorsToResolveProblem() {
        return this.possibleActorsToResolveProblem;
    }

    /**
     * Starts at 1.0 and multiplies by each edge's coverage divided by 100, using accuracy only
     * when coverage is absent; edges with neither leave the score unchanged. Example: one edge
     * with coverage 80 and another with only accuracy 50 give 0.8 × 0.5 = 0.4, and a path without
     * edges scores 1.0. A non-numeric value throws NumberFormatException.
     */
    public double calculatePertinenceIndice(GJaxbGenericModel path) {
        double res = 1.0;
        for (GJaxbEdge edge : path.getEdge()) {
            GJaxbProperty satisfiesProp = GenericModelHelper.findProperty("coverage", edge.getProperty());
            if (satisfiesProp != null && satisfiesProp.getValue() != null) {
                double coverage = Double.parseDouble(satisfiesProp.getValue()) / 100.0;
                res *= coverage;
            } else {
                GJaxbProperty nearProp = GenericModelHelper.findProperty("accuracy", edge.getProperty());
                if (nearProp != null && nearProp.getValue() != null) {
                    double near = Double.parseDouble(nearProp.getValue()) / 100.0;
                    res *= near;
                }
            }
        }
        return res;
    }

    public Pertinence getPertinence() {
        return this.pertinence;
    }

    public Function getMainFunction() {
        return this.mainFunction;
    }

    public Problem getProblem() {
        return this.problem;
    }

    /**
     * Stops at the first Function node that has an outgoing Satisfies edge, so which function wins
     * depends on the order getNodesByType returns; the edge's source is that function node itself.
     */
    private Function findMainFunction(GJaxbGenericModel path) throws Exception {
        GJaxbNode satisfiesFunction = null;
        GenericModelManager man = new GenericModelManager(new GJaxbGenericModel[]{path});
        List<GJaxbNode> functions = man.getNodesByType(GenericModelHelper.collab("Function"));
        for (GJaxbNode function : functions) {
            List<GJaxbEdge> edges = man.findOutputEdgesOfNode(function);
            for (GJaxbEdge edge : edges) {
                if (GenericModelHelper.collab("Satisfies").equals(edge.getType())) {
                    satisfiesFunction = edge.getSource();
                    break;
                }
            }
            if (satisfiesFunction != null)
                break;
        }
        if (satisfiesFunction != null) {
            // A frozen function is swapped for the first active node found behind it over incoming
            // Near edges; if none is reachable the frozen node is kept.
            if (satisfiesFunction.getStatus().contains(GJaxbStatusType.FREEZE)) {
                GJaxbNode nearSatisfiesFunction = findFirstPreceedingActiveNearNode(satisfiesFunction, man, new HashSet<>());
                if (nearSatisfiesFunction != null)
                    satisfiesFunction = nearSatisfiesFunction;
            }
            // Reusing the registered instance makes solutions that share a function share one
            // Function object; only a newly registered Function gets getPossibleActorsByExpertise
            // called, and its return value is not used here.
            if (this.usecaseManager.findInstance(satisfiesFunction.getId()) != null) {
                System.out.println("satisfiesFunction.getId(): " + satisfiesFunction.getId());
                System.out.println("satisfiesFunction.getType(): " + satisfiesFunction.getType());
                return (Function) this.usecaseManager.findInstance(satisfiesFunction.getId());
            } else {
                Function mainFunction = this.usecaseManager.newInstance(Function.class, satisfiesFunction);
                mainFunction.getPossibleActorsByExpertise();
                return mainFunction;
            }
        }
        return null;
    }

    /**
     * Depth-first walk over incoming Near edges, returning the node itself when it is active, or
     * null when no active node is reachable. Each node is walked once, so Near edges looping
     * through inactive nodes end the walk.
     */
    private GJaxbNode findFirstPreceedingActiveNearNode(GJaxbNode node, GenericModelManager man, Set<String> visitedIds) {
        if (node.getStatus().contains(GJaxbStatusType.ACTIVE))
            return node;
        // The active check comes first, so an active node is returned even when reached a second
        // time.
        if (!visitedIds.add(node.getId()))
            return null;
        List<GJaxbEdge> edges = man.findInputEdgesOfNode(node);
        for (GJaxbEdge edge : edges) {
            if (edge.getType().equals(GenericModelHelper.core("Near"))) {
                GJaxbNode preceedingActiveNode = findFirstPreceedingActiveNearNode(edge.getSource(), man, visitedIds);
                if (preceedingActiveNode != null)
                    return preceedingActiveNode;
            }

        }
        return null;
    }

    /**
     * Queries the graph store for distinct Person or Community nodes reached from the objective by
     * Assigned_To, with the objective id scoped by collaboration and knowledge space names.
     * Returns an empty list when obj is null or the response carries no model.
     */
    private List<Actor<?>> findActorsAssignedToObj(GJaxbNode obj) throws Exception {
        List<Actor<?>> actors = new ArrayList<>();
        if (obj != null) {
            GJaxbQuery query = new GJaxbQuery();
            query.setQuery("match (o:" +
                    Neo4JReqConstant.collab("Objective") +
                    " { modelNodeId: \"" +
                    Neo4JId.createIdUsingCollaboration(obj.getId(), this.usecaseManager
                            .getCollaborationName(), this.usecaseManager.getKnowledgeSpaceName()) +
                    "\"})-[:" +
                    Neo4JReqConstant.collab("Assigned_To") +
                    "]->(p) where p:" +
                    Neo4JReqConstant.collab("Person") +
                    " or p:" +
                    Neo4JReqConstant.collab("Community") +
                    " return distinct p;");
            // Scopes the query to the same collaboration and knowledge space used to build the
            // objective's node id.
            query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            query.getSelectedKnowledgeSpace().setCollaborationName(this.usecaseManager.getCollaborationName());
            query.getSelectedKnowledgeSpace().setKnowledgeName(this.usecaseManager.getKnowledgeSpaceName());
            GJaxbQueryResponse queryResp = this.usecaseManager.getCoreClient().query(query);
            List<GJaxbNode> res = new ArrayList<>();
            if (queryResp.getSingle() != null && queryResp.getSingle().getGenericModel() != null) {
                res = queryResp.getSingle().getGenericModel().getNode();
            }
            for (GJaxbNode actorNode : res) {
                Actor<?> actor = (Actor<?>) this.mainFunction.getUcManager().findInstance(actorNode.getId());
                if (actor == null) {
                    // Any returned node whose type is not Person is treated as a Community.
                    if (actorNode.getType().equals(GenericModelHelper.collab("Person"))) {
                        actor = mainFunction.getUcManager().newInstance(Person.class, actorNode);
                    } else {
                        actor = mainFunction.getUcManager().newInstance(Community.class, actorNode);
                    }
                }
                actors.add(actor);
            }

        }
        return actors;
    }

    /**
     * Recursively checks that a function and its needed, implied and supporting functions each
     * have at least one candidate actor allowed by the selection mode, appending a message and a
     * repair entry for each function without one; returns false if any lacks one. Ids already in
     * caches_functionAlreadyUsed are skipped and count as valid, and a function's id is added only
     * when it has related functions to recurse into. Implied and supporting functions are checked
     * only while the result is still true.
     */
    public static boolean allFunctionsInSolutionAtLeastOneActor(Function function, Objective objective, GJaxbDeductionReport errorReport,
                                                                AbstractDeductionStrategy.ACTORS_SELECTION_MODE actorsSelectionMode, List<String> caches_functionAlreadyUsed) throws Exception {
        List<Actor<?>> allActors = new ArrayList<>();
        TreeMap<Expertise, List<Actor<?>>> mapActors = function.findPossibleActorsToResolveObjective(objective);
        mapActors.forEach((k, v) -> {
            for (Actor<?> actor : v) {
                // ONLY_PERSON keeps Person actors, ONLY_GROUP keeps Community actors, and any
                // other mode keeps every actor.
                if (AbstractDeductionStrategy.ACTORS_SELECTION_MODE.ONLY_PERSON.equals(actorsSelectionMode) && actor.getType().equals(GenericModelHelper.collab("Person"))) {
                    allActors.add(actor);
                } else if (AbstractDeductionStrategy.ACTORS_SELECTION_MODE.ONLY_GROUP.equals(actorsSelectionMode) && actor.getType().equals(GenericModelHelper.collab("Community"))) {
                    allActors.add(actor);
                } else if (!AbstractDeductionStrategy.ACTORS_SELECTION_MODE.ONLY_PERSON.equals(actorsSelectionMode)
                        && !AbstractDeductionStrategy.ACTORS_SELECTION_MODE.ONLY_GROUP.equals(actorsSelectionMode)) {
                    allActors.add(actor);
                }
            }
        });
        GJaxbDeductionAnalyticReport.Repair repair = errorReport.getDeductionResult().getDeductionAnalyticReport().getRepair();
        boolean valid = true;
        if (!caches_functionAlreadyUsed.contains(function.getId())) {
            if (allActors.isEmpty()) {
                errorReport.setError(errorReport.getError() + "No actor (Person or Good) found for: " + function.getName() + "<br/>");
                RepairHelper.addFunction(repair, function);
                valid = false;
            }
            if (function.getNeedsFunctions() != null) {
                for (Function preFunction : function.getNeedsFunctions().values()) {
                    caches_functionAlreadyUsed.add(function.getId());
                    // The recursive call sits before "&& valid" so it still runs after an earlier
                    // failure, reporting every failing needed function instead of stopping at the
                    // first.
                    valid = allFunctionsInSolutionAtLeastOneActor(preFunction, objective, errorReport, actorsSelectionMode, caches_functionAlreadyUsed) && valid;
                }
            }
            if (valid && function.getImpliesFunctions() != null) {
                for (Function postFunction : function.getImpliesFunctions().values()) {
                    caches_functionAlreadyUsed.add(function.getId());
                    valid = allFunctionsInSolutionAtLeastOneActor(postFunction, objective, errorReport, actorsSelectionMode, caches_functionAlreadyUsed) && valid;
                }
            }
            if (valid && function.getSupportsFunctions() != null) {
                for (Function suppFunction : function.getSupportsFunctions().values()) {
                    caches_functionAlreadyUsed.add(function.getId());
                    valid = allFunctionsInSolutionAtLeastOneActor(suppFunction, objective, errorReport, actorsSelectionMode, caches_functionAlreadyUsed) && valid;
                }
            }
        }
        return valid;
    }

    @Override
    public String toString() {
        return this.mainFunction + " for " + this.problem.getObjective() + " (" + this.pertinence + ")";
    }

}
