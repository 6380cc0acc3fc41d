/*
 * Models one task of a deduced collaborative process as a wrapper around a generic model node,
 * whose properties hold the task's name, duration, nature, main-task flag and indicator values.
 * The public constructor asks ProcessDeductionHelper to create the node from a function and its
 * objectives. It then applies the function's impacts on the objectives' assets to the node's
 * indicators, and builds the Needs, Implies and Supports subtasks, including clones of the
 * preventive and corrective functions selected in the potentialities management. One list of
 * function ids is passed through that recursive construction so a function with requisites is
 * expanded once. Setters copy their values into node properties, and getAllTaskRecursively
 * flattens the resulting tree of subtasks.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbSimplePotentialitiesManagement;
import fr.belmerix.gind.gov.core_gov.FaultMessage;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpact;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpactedInstance;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValue;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRange;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.ProcessDeductionHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Expertise;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Procedures;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Actor;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Asset;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Potentiality;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Problem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.json.JSONObject;

/**
 * A task is both an in-memory object and the node it wraps: the constructor stores this instance
 * in the node's "task" user data, so code holding only the node can get back to the task.
 */
public class Task extends AbstractProcessGraphModel<Task> {

    /**
     * The function this task performs; it is used to find possible actors and to build requisite
     * subtasks.
     */
    private Function function = null;
    /**
     * Objectives this task serves; shared unchanged with every subtask created during
     * construction.
     */
    private Objective[] objectives = null;

    /**
     * Actors able to resolve the objectives, keyed by expertise in sorted order, merged from the
     * function's answers for each objective.
     */
    private Map<Expertise, List<Actor<?>>> possibleActors = null;
    /**
     * Assets impacted by the objectives' problems; parents overwrite or clear this map on their
     * subtasks after construction.
     */
    private Map<Asset<?>, List<GJaxbImpact>> assetsImpactedByProblem = null;
    private int priority = 0;

    private Actor<?> assignedActor = null;

    /**
     * Requisite subtasks keyed by the edge that links the function to its requisite; edges for
     * cloned preventive or corrective functions are created locally with random ids.
     */
    private Map<GJaxbEdge, Task> needsTasks = new HashMap<>();
    private Map<GJaxbEdge, Task> impliesTasks = new HashMap<>();
    private Map<GJaxbEdge, Task> supportsTasks = new HashMap<>();
    /**
     * These two lists are returned live by their getters, so callers add to them directly.
     */
    private List<AbstractCollaborativeModel<?>> preceedingTasks = new ArrayList<>();
    private List<AbstractCollaborativeModel<?>> followingTasks = new ArrayList<>();

    private boolean isMainTask = false;

    /**
     * Tells which preventive functions and corrective procedures are activated per potentiality;
     * when null, no clones are added as subtasks.
     */
    private GJaxbSimplePotentialitiesManagement potentialitiesManagement = null;

    /**
     * Kind of task written into the node's "nature" property; requisite tasks built from activated
     * preventive or corrective clones get PREVENTIVE or CORRECTIVE, all others keep FUNCTIONAL.
     */
    public enum NatureType {
        PREVENTIVE("Preventive"),
        CORRECTIVE("Corrective"),
        FUNCTIONAL("Functional");

        final String name;

        private NatureType(String n) {
            name = n;
        }

        /**
         * Returns the display label, which is the exact text stored in the node property.
         */
        public String toString() {
            return name;
        }
    }

    /**
     * Kept only in this field until setNature is called; the node property is not touched here.
     */
    private NatureType nature = NatureType.FUNCTIONAL;

    /**
     * Wraps an existing node without building subtasks or computing actors, so those fields stay
     * at their defaults.
     */
    public Task(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
        super(model, ucm);
        // Links the node back to this task so the task can be found from the node.
        model.setUserData("task", this);
    }

    /**
     * Builds the node first, then fills fields, applies impacts and recursively creates requisite
     * subtasks. The cache list is shared by every task created in this recursion, and callers pass
     * a fresh list to start a new tree.
     */
    public Task(String name, Float duration, int priority, Function function, Objective[] objectives, boolean mainTask, UsecaseModelManager ucm, GJaxbSimplePotentialitiesManagement potentialitiesManagement, List<String> cache_supported_functions_already_used) throws Exception {
        // The impacted-asset map is computed here for the node's impacted instances and again
        // below for the field, so the two are separate maps.
        this(createDefaultTaskNode(name, duration, function, objectives, getAssetsImpactedByProblem(objectives), mainTask), ucm);
        this.priority = priority;
        this.function = function;
        this.objectives = objectives; // needed for toString()
        setMainTask(mainTask);
        this.potentialitiesManagement = potentialitiesManagement;
        // Needs the function field set just above, because the lookup asks that function for
        // actors per objective.
        possibleActors = findPossibleActorsToResolveObjective(objectives);
        assetsImpactedByProblem = getAssetsImpactedByProblem(objectives);

        // For each asset impacted by an objective's problems, finds the function's impacts caused
        // by an asset with the same id and applies each one to this task's indicator properties.
        for (Objective obj : this.objectives) {
            for (Entry<Asset<?>, List<GJaxbImpact>> assetsImpactedByProblem : obj.getAssetsImpactedByProblem().entrySet()) {
                for (Entry<Asset<?>, List<GJaxbImpact>> impactsCausedByAssetsOnFunction : function.getImpactsCausedByAssetsOnFunction().entrySet()) {
                    // Assets are matched by id rather than by instance, so different objects for
                    // the same asset still match.
                    if (impactsCausedByAssetsOnFunction.getKey().getId().equals(assetsImpactedByProblem.getKey().getId())) {
                        for (GJaxbImpact impact : impactsCausedByAssetsOnFunction.getValue()) {
                            addImpactOnTheoricValue(this, impact);
                        }
                    }
                }
            }
        }

        // Order matters: Needs runs first and adds the current function's id to the shared cache,
        // so later directions and deeper tasks skip that function.
        addNeedsImpliesSupportsOnTask(GenericModelHelper.collab("Needs"), function, objectives, cache_supported_functions_already_used);
        addNeedsImpliesSupportsOnTask(GenericModelHelper.collab("Implies"), function, objectives, cache_supported_functions_already_used);
        addNeedsImpliesSupportsOnTask(GenericModelHelper.collab("Supports"), function, objectives, cache_supported_functions_already_used);

    }

    public NatureType getNature() {
        return nature;
    }

    /**
     * Writes the label into the node so the model shows the same nature as the field.
     */
    public void setNature(NatureType nature) {
        this.nature = nature;
        GenericModelHelper.findProperty("nature", this.model.getProperty(), true).setValue(nature.toString());
    }

    /**
     * Creates and links subtasks for one direction. The requisite functions come from the
     * function's own Needs, Implies or Supports map. For Needs and Implies, clones of the
     * activated preventive or corrective functions are added, each under a new edge.
     */
    private void addNeedsImpliesSupportsOnTask(QName requisiteDirection, Function preceedingFunction, Objective[] objectives, List<String> cache_supported_functions_already_used) throws Exception {
        // Returns null for any direction other than the three collab names.
        Map<GJaxbEdge, Function> requisiteFunctions = findNeedsImpliesSupportsFunctions(preceedingFunction, requisiteDirection);
        Map<String, NatureType> cachesNatureTask = new HashMap<>();
        // Clones are only added when the function declares implementation potentialities;
        // otherwise only the modelled requisites are used.
        if ((preceedingFunction.getImplementationPotentialities() != null) && (preceedingFunction.getImplementationPotentialities().size() > 0)) {

            // Makes sure a map exists when only cloned functions would be added.
            if (requisiteFunctions == null) requisiteFunctions = new HashMap<>();

            if (GenericModelHelper.collab("Needs").equals(requisiteDirection)) {
                // Preventive functions go on the Needs side and corrective procedures on the
                // Implies side, so they are created before or after this task respectively.
                List<Function> activatedPreventivesFunctions = findActivatedPreventivesFunctions(preceedingFunction.getImplementationPotentialities(), potentialitiesManagement);

                for (Function prevFunction : activatedPreventivesFunctions) {
                    List<Function> clonedFunctions = new ArrayList<>();
                    Function clonedFunction = prevFunction.clone();
                    // A random id is stored on the clone's model and mapped to its nature in a
                    // local map, so the nature can be found again when the subtask is built below.
                    String idNature = "nature_" + UUID.randomUUID().toString();
                    clonedFunction.getModel().setUserData("idNature", idNature);
                    cachesNatureTask.put(idNature, NatureType.PREVENTIVE);
                    clonedFunctions.add(clonedFunction);

                    for (Function cFunction : clonedFunctions) {
                        // Each clone gets a fresh edge with only an id, because it has no modelled
                        // edge in the function graph.
                        GJaxbEdge preventiveEdge = new GJaxbEdge();
                        preventiveEdge.setId("preventiveEdge_" + UUID.randomUUID().toString());
                        requisiteFunctions.put(preventiveEdge, cFunction);
                    }
                }
            } else if (GenericModelHelper.collab("Implies").equals(requisiteDirection)) {
                // Same steps as the preventive branch, using the corrective procedures selected
                // for each matching potentiality.
                List<Function> activatedCorrectivesProcedures = findActivatedCorrectivesProcedures(preceedingFunction.getImplementationPotentialities(), potentialitiesManagement);
                for (Function corrProc : activatedCorrectivesProcedures) {
                    List<Function> clonedFunctions = new ArrayList<>();
                    Function clonedFunction = corrProc.clone();
                    String idNature = "nature_" + UUID.randomUUID().toString();
                    clonedFunction.getModel().setUserData("idNature", idNature);
                    cachesNatureTask.put(idNature, NatureType.CORRECTIVE);
                    clonedFunctions.add(clonedFunction);
                    for (Function cFunction : clonedFunctions) {
                        GJaxbEdge correctiveEdge = new GJaxbEdge();
                        correctiveEdge.setId("preventiveEdge_" + UUID.randomUUID().toString());
                        requisiteFunctions.put(correctiveEdge, cFunction);
                    }
                }
            }
        }
        // Null or empty requisites leave this task without subtasks in this direction, and the
        // cache is not updated.
        if ((requisiteFunctions != null) && (!requisiteFunctions.isEmpty())) {
            // The current function is recorded before its requisites are built, so a requisite
            // that leads back to it is skipped. A function with no requisites is never recorded,
            // so it can become a subtask more than once.
            cache_supported_functions_already_used.add(preceedingFunction.getId());

            for (Entry<GJaxbEdge, Function> requisiteFunction : requisiteFunctions.entrySet()) {
                // Skips any function already expanded somewhere in this construction; this is what
                // stops the recursion on cyclic requisites.
                if (!cache_supported_functions_already_used.contains(requisiteFunction.getValue().getId())) {
                    // The subtask inherits this task's priority, objectives, manager and
                    // potentialities management, and is never a main task. Its constructor
                    // recurses with the same cache.
                    Task requisiteTask = new Task(requisiteFunction.getValue().getName(), requisiteFunction.getValue().getDuration(), this.priority, requisiteFunction.getValue(), objectives, false, this.getUcManager(), potentialitiesManagement, cache_supported_functions_already_used);
                    if (cachesNatureTask.get(requisiteFunction.getValue().getModel().getUserData("idNature")) != null) { // requisiteTask nature must be changed to CORRECTIVE or other as cloned function passed ...
                        requisiteTask.setNature(cachesNatureTask.get(requisiteFunction.getValue().getModel().getUserData("idNature")));
                    }
                    // The direction is compared by local part here, while the earlier checks
                    // compare whole QNames.
                    if (requisiteDirection.getLocalPart().equals("Needs")) {
                        requisiteTask.getAssetsImpactedByProblem().putAll(this.assetsImpactedByProblem);
                        this.needsTasks.put(requisiteFunction.getKey(), requisiteTask);
                    } else if (requisiteDirection.getLocalPart().equals("Implies")) {
                        requisiteTask.getAssetsImpactedByProblem().putAll(this.assetsImpactedByProblem);
                        this.impliesTasks.put(requisiteFunction.getKey(), requisiteTask);
                    } else if (requisiteDirection.getLocalPart().equals("Supports")) {
                        this.supportsTasks.put(requisiteFunction.getKey(), requisiteTask);
                        // Supports subtasks end with an empty impacted-asset map. Because
                        // getAssetsImpactedByProblem only rebuilds a null map, the cleared map
                        // stays empty.
                        requisiteTask.getAssetsImpactedByProblem().clear();
                    }
                }
            }
        }
    }

    /**
     * Changes the indicator property named by the impact on the task's node. The stored JSON is
     * parsed, the operator is applied, and the result is written back as JSON. An operator other
     * than + - * / leaves the value as it was, though it is still rewritten.
     */
    public static void addImpactOnTheoricValue(Task requisiteTask, GJaxbImpact impactedValue) throws Exception {

        String indicatorName = impactedValue.getPropertyName();

        String operator = impactedValue.getOperator();
        GJaxbIndicatorValue impactedIndicatorValue = impactedValue.getIndicatorValue();
        // The property value holds only the inner object, so it is wrapped under "indicatorValue"
        // to unmarshal it as a GJaxbIndicatorValue.
        GJaxbIndicatorValue currentTaskIndicatorValue = (GJaxbIndicatorValue) JSONJAXBContext.getInstance().unmarshall("{ \"indicatorValue\": " + GenericModelHelper.findProperty(indicatorName, requisiteTask.getModel().getProperty()).getValue() + " }", GJaxbIndicatorValue.class);
        Float impactValue = 0.0F;
        // A precise impact is used as is. Otherwise the max of the last range is used. For
        // example, ranges [1,2] and [3,5] give an impact of 5.
        if (impactedIndicatorValue.getTheoricValue().isSetPrecise()) {
            impactValue = impactedIndicatorValue.getTheoricValue().getPrecise();
        } else {
            impactValue = impactedIndicatorValue.getTheoricValue().getRanges().get(impactedIndicatorValue.getTheoricValue().getRanges().size() - 1).getMax();
        }
        // Precise current values are changed directly. For example, precise 10 with "+" and impact
        // 3 becomes 13.
        if (operator.equals("+")) {
            if (currentTaskIndicatorValue.getTheoricValue().isSetPrecise()) {
                currentTaskIndicatorValue.getTheoricValue().setPrecise(currentTaskIndicatorValue.getTheoricValue().getPrecise() + impactValue);
            } else {
                // For a range value only the first range is shifted. For example, [2,5] with "+"
                // and impact 3 becomes [5,8]; with "*" and impact 2 it would become [4,10].
                currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).setMin(currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).getMin() + impactValue);
                currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).setMax(currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).getMax() + impactValue);
            }
        } else if (operator.equals("-")) {
            if (currentTaskIndicatorValue.getTheoricValue().isSetPrecise()) {
                currentTaskIndicatorValue.getTheoricValue().setPrecise(currentTaskIndicatorValue.getTheoricValue().getPrecise() - impactValue);
            } else {
                currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).setMin(currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).getMin() - impactValue);
                currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).setMax(currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).getMax() - impactValue);
            }
        } else if (operator.equals("*")) {
            if (currentTaskIndicatorValue.getTheoricValue().isSetPrecise()) {
                currentTaskIndicatorValue.getTheoricValue().setPrecise(currentTaskIndicatorValue.getTheoricValue().getPrecise() * impactValue);
            } else {
                currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).setMin(currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).getMin() * impactValue);
                currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).setMax(currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).getMax() * impactValue);
            }
        } else if (operator.equals("/")) {
            if (currentTaskIndicatorValue.getTheoricValue().isSetPrecise()) {
                currentTaskIndicatorValue.getTheoricValue().setPrecise(currentTaskIndicatorValue.getTheoricValue().getPrecise() / impactValue);
            } else {
                currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).setMin(currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).getMin() / impactValue);
                currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).setMax(currentTaskIndicatorValue.getTheoricValue().getRanges().get(0).getMax() / impactValue);
            }
        }
        // Marshalling yields the wrapped object, so only the inner "indicatorValue" part is stored
        // back, matching the form read above.
        GenericModelHelper.findProperty(indicatorName, requisiteTask.getModel().getProperty()).setValue(
                new JSONObject(
                        JSONJAXBContext.getInstance().marshallAnyElement(currentTaskIndicatorValue)
                ).get("indicatorValue").toString()
        );
    }

    /**
     * Returns the known preventive functions whose ids are selected for a potentiality that the
     * function declares. The order follows the management's potentialities, and a selection
     * repeated in the management adds the function again.
     */
    private List<Function> findActivatedPreventivesFunctions(Map<Potentiality, Procedures> implementationPotentialities, GJaxbSimplePotentialitiesManagement potentialitiesManagement) {
        List<Function> selectedFunctions = new ArrayList<>();
        if (potentialitiesManagement != null) {
            potentialitiesManagement.getPotentiality().forEach(pot -> {
                for (Map.Entry<Potentiality, Procedures> entry : implementationPotentialities.entrySet()) {
                    Potentiality potentiality = entry.getKey();
                    List<Function> knownFunctions = entry.getValue().getPreventivesFunctions();

                    // Potentialities are matched by id, linking the management data to the
                    // function's declared potentialities.
                    if (potentiality.getId().equals(pot.getPotentialityId())) {
                        pot.getPreventivesFunctionsSelected().forEach(prevSelectProc -> {
                            if (knownFunctions != null) {
                                knownFunctions.forEach(prevFunct -> {
                                    if (prevSelectProc.getFunctionId().equals(prevFunct.getId())) selectedFunctions.add(prevFunct);
                                });
                            }
                        });
                    }
                }
            });
        }
        return selectedFunctions;
    }

    /**
     * Same matching as for preventive functions, but over corrective procedures and their selected
     * procedure ids.
     */
    private List<Function> findActivatedCorrectivesProcedures(Map<Potentiality, Procedures> implementationPotentialities, GJaxbSimplePotentialitiesManagement potentialitiesManagement) {
        List<Function> selectedProcedures = new ArrayList<>();
        if (potentialitiesManagement != null) {
            potentialitiesManagement.getPotentiality().forEach(pot -> {
                for (Map.Entry<Potentiality, Procedures> entry : implementationPotentialities.entrySet()) {
                    Potentiality potentiality = entry.getKey();
                    List<Function> knownProcedures = entry.getValue().getCorrectivesProcedures();

                    if (potentiality.getId().equals(pot.getPotentialityId())) {
                        pot.getCorrectivesProceduresSelected().forEach(corrSelectProc -> {
                            if (knownProcedures != null) {
                                knownProcedures.forEach(knownProc -> {
                                    if (corrSelectProc.getProcedureId().equals(knownProc.getId())) selectedProcedures.add(knownProc);
                                });
                            }
                        });
                    }
                }
            });
        }
        return selectedProcedures;
    }

    /**
     * Builds the node for a new task. Objectives become node references and each impacted asset
     * becomes an impacted instance carrying its id, name, type and impacts. Then name and duration
     * are set on the returned node.
     */
    private static GJaxbNode createDefaultTaskNode(String name, Float duration, Function function, Objective[] objectives, Map<Asset<?>, List<GJaxbImpact>> assetsImpactedByProblem, boolean isMain) throws Exception {
        List<GJaxbNode> objNodes = new ArrayList<>();
        for (Objective objective : objectives) {
            objNodes.add(objective.getModel());
        }
        List<GJaxbImpactedInstance> impactedAssets = new ArrayList<>();
        // An asset with a null impact list still becomes an impacted instance, with no impacts.
        for (Map.Entry<Asset<?>, List<GJaxbImpact>> assetImpactedByProblem : assetsImpactedByProblem.entrySet()) {
            GJaxbImpactedInstance impactedAsset = new GJaxbImpactedInstance();
            impactedAsset.setInstance(new GJaxbImpactedInstance.Instance());
            impactedAsset.getInstance().setId(assetImpactedByProblem.getKey().getId());
            impactedAsset.getInstance().setName(assetImpactedByProblem.getKey().getName());
            impactedAsset.getInstance().setType(assetImpactedByProblem.getKey().getType());
            if (assetImpactedByProblem.getValue() != null) {
                impactedAsset.getImpact().addAll(assetImpactedByProblem.getValue());
            }
            impactedAssets.add(impactedAsset);
        }
        // Project, core client, collaboration and knowledge space all come from the function's own
        // manager, not from the manager later given to the task.
        GJaxbNode taskNode = ProcessDeductionHelper.getInstance().createTask(function.getModel(), objNodes, null, impactedAssets, function.getUcManager().getProject(), function.getUcManager().getCoreClient(), function.getUcManager().getCollaborationName(), function.getUcManager().getKnowledgeSpaceName(), isMain);
        GenericModelHelper.findProperty("name", taskNode.getProperty(), true).setValue(name);
        // Duration is stored as a precise theoretic value. For example, 2.5 becomes
        // {"theoricValue":{"precise":2.5}}, the form getDuration parses.
        GenericModelHelper.findProperty("duration", taskNode.getProperty(), true).setValue("{\"theoricValue\":{\"precise\":" + duration + "}}");
        return taskNode;
    }

    public boolean isMainTask() {
        return isMainTask;
    }

    /**
     * Stores the flag as the text "true" or "false" in the node's "mainTask" property as well as
     * in the field.
     */
    public void setMainTask(boolean isMainTask) {
        this.isMainTask = isMainTask;
        GenericModelHelper.findProperty("mainTask", getModel().getProperty(), true).setValue(String.valueOf(isMainTask));
    }

    public Actor<?> getAssignedActor() {
        return assignedActor;
    }

    public List<AbstractCollaborativeModel<?>> getPreceedingTasks() {
        return preceedingTasks;
    }

    public List<AbstractCollaborativeModel<?>> getFollowingTasks() {
        return followingTasks;
    }

    /**
     * Updates the field and asks the helper to record the assignment on the node. A null actor is
     * passed on as a null node.
     */
    public void setAssignedActor(Actor<?> assignedActor) throws FaultMessage, Exception {
        this.assignedActor = assignedActor;
        GJaxbNode actorNode = assignedActor != null ? this.assignedActor.getModel() : null;
        ProcessDeductionHelper.getInstance().assignActorToTask(actorNode, model, getUcManager().getCoreClient(), getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName());
    }

    /**
     * Reads the precise theoretic duration from the node, so a value changed on the node is seen
     * here. It returns 0.0 when the property lookup gives null.
     */
    public Float getDuration() throws Exception {
        Float duration = 0.0F;
        GJaxbProperty durationProp = GenericModelHelper.findProperty("duration", getModel().getProperty(), true);
        // The same wrapping as in addImpactOnTheoricValue is needed to unmarshal the stored inner
        // object.
        if (durationProp != null) {
            GJaxbIndicatorValue value = (GJaxbIndicatorValue) JSONJAXBContext.getInstance().unmarshall("{ \"indicatorValue\" : " + durationProp.getValue() + " }", GJaxbIndicatorValue.class);
            duration = value.getTheoricValue().getPrecise();
        }
        return duration;
    }

    /**
     * Maps a collab direction to the function's matching requisite map.
     */
    private Map<GJaxbEdge, Function> findNeedsImpliesSupportsFunctions(Function preceedingFunction, QName requisiteDirection) throws Exception {
        if (requisiteDirection.equals(GenericModelHelper.collab("Needs"))) return preceedingFunction.getNeedsFunctions();
        else if (requisiteDirection.equals(GenericModelHelper.collab("Implies"))) return preceedingFunction.getImpliesFunctions();
        else if (requisiteDirection.equals(GenericModelHelper.collab("Supports"))) return preceedingFunction.getSupportsFunctions();
        else return null;
    }

    @Override
    public String getId() {
        return model.getId();
    }

    public Map<Expertise, List<Actor<?>>> getPossibleActors() {
        return possibleActors;
    }

    /**
     * Flattens the actor lists of all expertises and removes repeated actors, so an actor with
     * several expertises appears once.
     */
    public List<Actor<?>> getAllActors() {
        List<Actor<?>> allActors = new ArrayList<>();
        for (Entry<Expertise, List<Actor<?>>> entry : possibleActors.entrySet()) {
            allActors.addAll(entry.getValue());
        }
        // The raw cast lets the helper take a list of any element type.
        UsecaseModelManager.deleteDuplicateInstances((List) allActors);
        return allActors;
    }

    public Map<Asset<?>, List<GJaxbImpact>> getAssetsImpactedByProblem() {
        // Only an unset map is built from the objectives, so a cleared map stays empty.
        if (assetsImpactedByProblem == null) {
            assetsImpactedByProblem = getAssetsImpactedByProblem(objectives);
        }
        return assetsImpactedByProblem;
    }

    /**
     * Merges, over all objectives and their problems, the impacts each asset suffers. A null array
     * gives an empty map.
     */
    public static Map<Asset<?>, List<GJaxbImpact>> getAssetsImpactedByProblem(Objective[] objectives) {
        Map<Asset<?>, List<GJaxbImpact>> impactedAssets = new HashMap<>();
        if (objectives != null) {
            for (Objective objective : objectives) {
                for (Problem<?> actu : objective.getProblemConcerned()) {
                    // When several problems impact the same asset, their impacts are joined in a
                    // new list, so no problem's list is changed.
                    for (Entry<Asset<?>, List<GJaxbImpact>> impacted : actu.getAssetsImpactedByProblem().entrySet()) {
                        impactedAssets.computeIfAbsent(impacted.getKey(), k -> new ArrayList<>()).addAll(impacted.getValue());
                    }
                }
            }
        }
        return impactedAssets;
    }

    public Map<GJaxbEdge, Task> getNeedsTasks() {
        return needsTasks;
    }

    public Map<GJaxbEdge, Task> getImpliesTasks() {
        return impliesTasks;
    }

    public Map<GJaxbEdge, Task> getSupportsTasks() {
        return supportsTasks;
    }

    /**
     * Returns this task followed by all its subtasks at any depth, with each task kept once.
     */
    public List<Task> getAllTaskRecursively() {
        List<Task> tasks = new ArrayList<>();
        getAllTaskRecursively(tasks);
        UsecaseModelManager.deleteDuplicateInstances((List) tasks);
        return tasks;
    }

    /**
     * There is no visited set, so it only ends when the needs, supports and implies maps form no
     * cycle, as in the tree the constructor builds.
     */
    private void getAllTaskRecursively(List<Task> tasks) {
        // Merging the three maps into one keyed by edge visits each edge's subtask once, even if
        // the same edge object appears in two maps.
        Map<GJaxbEdge, Task> subtasks = new HashMap<>();
        subtasks.putAll(needsTasks);
        subtasks.putAll(supportsTasks);
        subtasks.putAll(impliesTasks);
        tasks.add(this);
        for (Task task : subtasks.values()) {
            // duplicates are removed afterwards by the public caller
            tasks.add(task);
            task.getAllTaskRecursively(tasks);
        }
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Function getFunction() {
        return function;
    }

    public void setFunction(Function function) {
        this.function = function;
    }

    public Objective[] getObjectives() {
        return objectives;
    }

    /**
     * Asks the function for actors per objective and merges the results. For an expertise returned
     * for several objectives, the list from the later objective replaces the earlier one.
     */
    private Map<Expertise, List<Actor<?>>> findPossibleActorsToResolveObjective(Objective[] objectives) throws Exception {
        TreeMap<Expertise, List<Actor<?>>> actorsMap = new TreeMap<>();
        for (Objective objective : objectives) {
            TreeMap<Expertise, List<Actor<?>>> actorsByExpertise = function.findPossibleActorsToResolveObjective(objective);
            // putAll replaces lists rather than joining them.
            actorsMap.putAll(actorsByExpertise);
        }
        return actorsMap;
    }

    @Override
    public String toString() {
        // Lists the objective names. For example, task "Repair" with objectives A and B gives
        // "Repair for [A, B]", and no objectives give "Repair for []".
        String objs = "[";
        if (objectives != null && objectives.length > 0) {
            for (Objective objective : objectives) {
                objs += objective.getName() + ", ";
            }
            // Removes the separator left after the last name.
            objs = objs.substring(0, objs.length() - ", ".length());
        }
        objs += "]";
        return getName() + " for " + objs;
    }

    /**
     * Rebuilds a task from this task's values rather than copying the node. A fresh cache is used,
     * so the copy's whole requisite subtree is built again.
     */
    public Task copy() throws Exception {
        // The duration is read back from the node, so a duration changed on the node is carried
        // over.
        Task copy = new Task(getName(), getDuration(), priority, function, objectives, isMainTask, getUcManager(), potentialitiesManagement, new ArrayList<>());
        // Carries this node's user data to the new node, replacing the new node's own map.
        copy.getModel().setMapUserData(model.getMapUserData());
        copy.getModel().setUserData("task", this);
        return copy;
    }

}
