/*
 * Computes aggregated indicator values over a process graph, from its start event to an end event.
 * run seeds a [0,0] accumulator for each active indicator. CUMULATIVE and MULTIPLICATIVE
 * indicators go to a marked traversal that folds every reachable Task-like node into one total.
 * MAXBYPATH and MINBYPATH indicators go to a recursive walk that keeps a separate cloned total for
 * each loop-free path reaching the end. At each node whose type is, or inherits from, collab Task
 * or Process, the indicator manager interprets a value, falling back to the theoric value and then
 * to a precise zero, and writes it into the node's matching property. Both walks keep scratch
 * state in node user data ("mark" and "depthResult"), and run merges their results into one
 * HLEmbeddedProcessCalculatorResults.
 */
package fr.belmerix.gind.workflow.utils.indicators;

import fr.belmerix.gind.commons.utils.list.ListUtil;
import fr.belmerix.gind.indicators.GJaxbAggregationType;
import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRange;
import fr.belmerix.gind.modeler.genericmodel.GJaxbSimulatedValue;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;
import fr.belmerix.gind.modeler.metamodel.GJaxbConceptType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Sequence_Flow;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.AbstractProcessGraphModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.End_Event;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Start_Event;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Beyond the manager, instances hold no state of their own: per-run state lives in the maps built
 * by run and in node user data, so two runs over the same process share those user-data slots.
 */
public class HLEmbeddedProcessCalculator {

    private static final Logger LOG = LoggerFactory.getLogger(HLEmbeddedProcessCalculator.class.getName());

    public enum GraphSearch {
        DEPTH, BREADTH
    }

    /**
     * Supplies both the indicator definitions, whose aggregation type decides which walk handles
     * an indicator, and interpretFromNode, which gives each node's value.
     */
    private HLIndicatorManager indicatorManager;

    public HLEmbeddedProcessCalculator(HLIndicatorManager indicatorManager) {
        this.indicatorManager = indicatorManager;
    }

    // Take theoric as simulated one if simulated returns nothing
    private static GJaxbIndicatorValueType withTheoricWhenNotSimulated (GJaxbIndicatorValueType indVal) {

        // A missing simulated part and one with neither precise nor ranges set are both treated as
        // empty.
        GJaxbSimulatedValue simulated = indVal.getSimulatedValue();
        boolean simulatedEmpty = (simulated == null) || (! simulated.isSetPrecise() && ! simulated.isSetRanges());

        GJaxbTheoricValue theoric = indVal.getTheoricValue();

        // A new value is built only when simulated is empty and theoric has content. The new
        // object carries a simulated part and no theoric part.
        if (simulatedEmpty && (theoric != null) && (theoric.isSetPrecise() || theoric.isSetRanges())) {

            GJaxbIndicatorValueType added = new GJaxbIndicatorValueType();

            added.setSimulatedValue(new GJaxbSimulatedValue());

            // Precise wins over ranges when theoric has both.
            if (theoric.isSetPrecise()) {
                added.getSimulatedValue().setPrecise(theoric.getPrecise());
            } else {
                // Each range is copied field by field, so later edits to the result's ranges don't
                // reach the theoric ranges. For example, theoric ranges [1,3] give simulated
                // ranges [1,3].
                for (GJaxbRange range: theoric.getRanges()) {
                    GJaxbRange copy = new GJaxbRange();
                    copy.setMin(range.getMin());
                    copy.setMax(range.getMax());
                    added.getSimulatedValue().getRanges().add(copy);
                }
            }

            return added;

        } else {
            // Otherwise the argument itself is returned, not a copy, so callers that edit the
            // result edit the original.
            return indVal;
        }
    }

    /**
     * Returns the merged results of both walks, or an empty result when the process has no tasks.
     * A null or empty indicatorsToActivate activates every indicator the manager knows; otherwise
     * only the listed ids are activated.
     */
    public HLEmbeddedProcessCalculatorResults run(fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process process, End_Event end, List<String> globalConditionsToEvaluate, Map<String, Object> context, String... indicatorsToActivate )
            throws Exception {

        HLEmbeddedProcessCalculatorResults res = new HLEmbeddedProcessCalculatorResults();

        //Initialization of Map<GIndicator, MinMaxValue>
        Map<String, GJaxbIndicatorValueType> indicatorsValuesForBreadth = new HashMap<>();

        // Per-path indicators are collected here for the depth walk, and whole-graph ones in the
        // map above for the breadth walk.
        Map<String, GJaxbIndicatorValueType> indicatorsValuesForDepth = new HashMap<>();

        this.indicatorManager.getIndicators().forEach((k, v) -> {

            boolean activate = false;

            if(indicatorsToActivate == null || indicatorsToActivate.length == 0) {
                activate = true;
            } else {
                if(Arrays.asList(indicatorsToActivate).contains(k)) {
                    activate = true;
                }
            }

            if(activate) {

                Indicator ind = this.indicatorManager.getIndicators().get(k);

                // Indicators with any aggregation type other than these four land in neither map
                // and get no result.
                if (ind.getDefinition().getAggregationType().equals(GJaxbAggregationType.CUMULATIVE)
                        || ind.getDefinition().getAggregationType().equals(GJaxbAggregationType.MULTIPLICATIVE)) {

                    // The seed range is [0,0]. Cumulative sums start from it. For multiplicative
                    // indicators the breadth walk replaces it with the first value met instead of
                    // multiplying by zero.
                    GJaxbIndicatorValueType indVal = new GJaxbIndicatorValueType();
                    indVal.setSimulatedValue(new GJaxbSimulatedValue());
                    indVal.getSimulatedValue().getRanges().add(new GJaxbRange());
                    indVal.getSimulatedValue().getRanges().get(0).setMin(0f);
                    indVal.getSimulatedValue().getRanges().get(0).setMax(0f);

                    indicatorsValuesForBreadth.put(k, indVal);

                } else {
                    if (ind.getDefinition().getAggregationType().equals(GJaxbAggregationType.MAXBYPATH)
                            || ind.getDefinition().getAggregationType().equals(GJaxbAggregationType.MINBYPATH)) {

                        // Depth indicators also start at [0,0]. depthExploration always adds to
                        // this range whatever the aggregation type, so each recorded path carries
                        // the sum along that path.
                        GJaxbIndicatorValueType indVal = new GJaxbIndicatorValueType();
                        indVal.setSimulatedValue(new GJaxbSimulatedValue());
                        indVal.getSimulatedValue().getRanges().add(new GJaxbRange());
                        indVal.getSimulatedValue().getRanges().get(0).setMin(0f);
                        indVal.getSimulatedValue().getRanges().get(0).setMax(0f);

                        indicatorsValuesForDepth.put(k, indVal);
                    }
                }

            }

        });

        // With no tasks neither walk runs and res stays empty.
        if(process.getTasks().length > 0) {

            Start_Event startEvent = process.getStartEvent();
            End_Event endEvent = null;
            // An explicit end overrides the process's own end event as the depth walk's target.
            if (end != null) {
                endEvent = end;
            } else {
                endEvent = process.getEndEvent();
            }

            // Clears results a previous run left on this end event so the depth walk starts with
            // no recorded paths.
            endEvent.setUserData("depthResult", null);

            if (indicatorsValuesForBreadth.size() > 0) {
                // The breadth walk changes the accumulators in indicatorsValuesForBreadth in place
                // and returns one result without a path that holds them.
                HLEmbeddedProcessCalculatorResults breadthRes = breadthFirstSearch(process, startEvent, endEvent, indicatorsValuesForBreadth, globalConditionsToEvaluate, context);

                res.getAllPaths().addAll(breadthRes.getAllPaths());
            }

            if (indicatorsValuesForDepth.size() > 0) {
                // Adds one result for each loop-free start-to-end path found.
                HLEmbeddedProcessCalculatorResults depthRes = depthFirstSearch(process, startEvent, endEvent, indicatorsValuesForDepth, globalConditionsToEvaluate, context);

                res.getAllPaths().addAll(depthRes.getAllPaths());
            }
        }

        return res;
    }

    /**
     * Recursive step of the depth walk. It folds currentNode into the path's accumulators, then
     * either records the finished path at endEvent or recurses into each successor not yet on the
     * path. The accumulators of currentPathResult are changed in place, while each child receives
     * deep clones, so sibling branches never see each other's additions.
     */
    private void depthExploration(fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process process, AbstractProcessGraphModel<?> currentNode,
                                  End_Event endEvent, HLPathResult currentPathResult, List<String> globalConditionsToEvaluate, Map<String, Object> context) throws Exception {

        LOG.trace("currentNode: {}", currentNode.getName());

        {
            for (Map.Entry<String, GJaxbIndicatorValueType> entry : currentPathResult.getIndicators().entrySet()) {
                String indicatorId = entry.getKey();
                GJaxbIndicatorValueType currentIndicator = entry.getValue();

                // validTypes is the node's type plus every type it inherits, so subtypes of Task
                // or Process also contribute. Nodes outside those types only pass control along.
                List<QName>validTypes = ListUtil.deleteDuplicate(EffectiveMetaModelPluginManager.getInstance().getInherits(currentNode.getType()).stream().map(GJaxbConceptType::getType).collect(Collectors.toList()));
                validTypes.add(currentNode.getType());
                if (validTypes.contains(GenericModelHelper.collab("Task")) || validTypes.contains(GenericModelHelper.collab("Process"))) {
                    // interpretFromNode may return null, which is replaced by an empty value
                    // below.
                    GJaxbIndicatorValueType indVal = indicatorManager.interpretFromNode(indicatorId, currentNode, process, context, null);

                    if (indVal == null) {
                        indVal = new GJaxbIndicatorValueType();
                    }
                    // Fallback chain when there is no simulated part: a copy of the theoric value,
                    // then a precise 0, so a node with no value at all adds nothing.
                    if ((indVal.getSimulatedValue() == null)) {
                        indVal.setSimulatedValue(withTheoricWhenNotSimulated(indVal).getSimulatedValue());
                        if (indVal.getSimulatedValue() == null) {
                            indVal.setSimulatedValue(new GJaxbSimulatedValue());
                            indVal.getSimulatedValue().setPrecise(0f);
                        }
                    }

                    //Update the properties of the task with their current value
                    GJaxbProperty prop = GenericModelHelper.findProperty(indicatorId, currentNode.getModel().getProperty());
                    // The property is written before the second fallback below, so a node whose
                    // simulated part exists but is empty stores that empty value rather than the
                    // theoric one.
                    prop.setValue(Indicator.toString(indVal));

                    // The second fallback covers a simulated part that exists but is empty. If
                    // theoric is empty too, neither branch below adds anything.
                    indVal = withTheoricWhenNotSimulated(indVal);

                    // A precise value is added to both bounds: [2,2] plus precise 3 gives [5,5].
                    // Ranges add Indicator.getMinValueInRanges to min and getMaxValueInRanges to
                    // max.
                    if (indVal.getSimulatedValue().isSetPrecise()) {
                        currentIndicator.getSimulatedValue().getRanges().get(0).setMin(currentIndicator.getSimulatedValue().getRanges().get(0).getMin() + indVal.getSimulatedValue().getPrecise());
                        currentIndicator.getSimulatedValue().getRanges().get(0).setMax(currentIndicator.getSimulatedValue().getRanges().get(0).getMax() + indVal.getSimulatedValue().getPrecise());
                    } else if (indVal.getSimulatedValue().isSetRanges()) {
                        currentIndicator.getSimulatedValue().getRanges().get(0).setMin(currentIndicator.getSimulatedValue().getRanges().get(0).getMin() + Indicator.getMinValueInRanges(indVal.getSimulatedValue().getRanges()));
                        currentIndicator.getSimulatedValue().getRanges().get(0).setMax(currentIndicator.getSimulatedValue().getRanges().get(0).getMax() + Indicator.getMaxValueInRanges(indVal.getSimulatedValue().getRanges()));
                    }

                }
            }
        }

        LOG.trace("indicators:\n{}", Indicator.printIndicatorsValuesMap(currentPathResult.getIndicators()));

        LOG.trace("current: {} ({}), end: {} ({})", currentNode.getName(), currentNode.getId(), endEvent.getType().getLocalPart(), endEvent.getId());
        // Ids, not object identity, decide whether the end has been reached.
        if (!currentNode.getId().equals(endEvent.getId())) {

            List<Sequence_Flow> outputSequenceFlowEdges = new ArrayList<>();

            // Only start events and tasks expose successors here. Any other node type short of the
            // end gets an empty list and triggers the exception below.
            if(currentNode instanceof Start_Event) {
                Start_Event se = (Start_Event) currentNode;
                outputSequenceFlowEdges = Arrays.asList(se.getDirectSuccessors());
            } else if(currentNode instanceof Task) {
                Task t = (Task) currentNode;
                outputSequenceFlowEdges = Arrays.asList(t.getDirectSuccessors());
            }

            if (outputSequenceFlowEdges.isEmpty()) {
                //TODO: if some nodes have no outgoing edges, how to handle the model comparison ?
                //maybe add the enpoint automatically
                throw new Exception("This node has not outputEdges and it is not an EndEvent: " + currentNode.getName());
            } else {

                LOG.trace("number of output sequence flows of '{}': {}", currentNode.getName(), outputSequenceFlowEdges.size());

                for (Sequence_Flow outputSequenceFlowEdge : outputSequenceFlowEdges) {
                    // The edge target is resolved by id against the process. An id not found there
                    // stops the whole walk with an exception.
                    AbstractProcessGraphModel<?> nextNode = process.findTaskOrEventById(outputSequenceFlowEdge.getModel().getTarget().getId());

                    if (nextNode == null) {
                        throw new Exception("next node is null !!!");
                    }

                    //no loop allowed !
                    if (currentPathResult.getPath().stream().filter((n) -> { return n.getId().equals(nextNode.getId()); }).count() == 0) {
                        // Reached only when nextNode is not already on the path, so cycles never
                        // recurse forever. A branch whose successors are all on the path ends
                        // without being recorded. The work grows with the number of simple paths.
                        HLPathResult newPathResult = new HLPathResult();
                        newPathResult.getPath().addAll(currentPathResult.getPath());
                        newPathResult.getPath().add(nextNode);

                        //copy current indicator state
                        currentPathResult.getIndicators().forEach((k,v) -> {
                            // Each indicator is deep-cloned so the recursive call adds to its own
                            // copy. A clone failure is rethrown as RuntimeException because the
                            // lambda cannot throw checked exceptions, and it aborts the walk.
                            try {
                                newPathResult.getIndicators().put(k, GenericModelHelper.clone(v, v.getClass()));
                            } catch (Exception e1) {
                                throw new RuntimeException(e1);
                            }
                        });


                        LOG.trace("go to {} -> {}", currentNode.getName(), nextNode.getName());
                        // Recursion depth equals the path length, so very long processes deepen
                        // the call stack accordingly.
                        depthExploration(process, nextNode, endEvent, newPathResult, globalConditionsToEvaluate, context);
                    }

                }
            }

        } else { //terminate
            // The result list is created on the first arrival at the end, and each later completed
            // path is appended to it.
            if (endEvent.getModel().getUserData("depthResult") == null) {
                endEvent.setUserData("depthResult", new ArrayList<>());
            }

            // The saved snapshot is cloned again so it stays fixed even if this path's
            // accumulators change afterwards.
            HLPathResult saveResult = new HLPathResult();
            saveResult.getPath().addAll(currentPathResult.getPath());
            currentPathResult.getIndicators().forEach((k,v) -> {
                try {
                    saveResult.getIndicators().put(k, GenericModelHelper.clone(v, v.getClass()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            ((List<HLPathResult>) endEvent.getModel().getUserData("depthResult")).add(saveResult);

            LOG.trace("path detected: {}", saveResult);
        }
    }


    /**
     * Starts the depth walk from a one-node path holding startEvent, then collects every path
     * recorded under the end event's "depthResult". The seed map's values go in without cloning,
     * so any contribution from the start node lands in the caller's seed objects before the first
     * clone is taken.
     */
    private HLEmbeddedProcessCalculatorResults depthFirstSearch(fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process process, Start_Event startEvent, End_Event end, Map<String, GJaxbIndicatorValueType> indicatorsValues, List<String> globalConditionsToEvaluate, Map<String, Object> context)
            throws Exception {

        HLPathResult pathResult = new HLPathResult();
        pathResult.getPath().add(startEvent);

        pathResult.getIndicators().putAll(indicatorsValues);

        depthExploration(process, startEvent, end, pathResult, globalConditionsToEvaluate, context);

        HLEmbeddedProcessCalculatorResults res = new HLEmbeddedProcessCalculatorResults();
        // Reads the list that depthExploration filled. run resets it before this walk, so only
        // paths from this call are returned.
        res.getAllPaths().addAll((List<HLPathResult>) end.getModel().getUserData("depthResult"));

        return res;
    }

    /**
     * Visits each node reachable from startEvent once and folds every Task- or Process-typed node
     * into currentIndicatorsValues in place, whatever path leads there. The loop stops only when
     * no unmarked successor remains, so nodes beyond the end event are visited too if edges lead
     * there.
     */
    private HLEmbeddedProcessCalculatorResults breadthFirstSearch(fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process process, Start_Event startEvent, End_Event end,
                                                                  Map<String, GJaxbIndicatorValueType> currentIndicatorsValues, List<String> globalConditionsToEvaluate, Map<String, Object> context)
            throws Exception {

        //Set current node as traversed node
        LinkedList<AbstractProcessGraphModel<?>> queue = new LinkedList<AbstractProcessGraphModel<?>>();

        // A node is marked when it is queued, not when it is visited, so a node with several
        // predecessors is queued only once.
        startEvent.setUserData("mark", true);
        queue.addFirst(startEvent);

        // multiplicative indicators already holding a first value
        Set<String> initializedIndicators = new HashSet<>();
        // initializedIndicators lets the first multiplicative contribution replace the [0,0] seed.
        // Without it every product would stay 0.
        while (queue.size() > 0) {
            AbstractProcessGraphModel<?> currentNode = queue.poll();

            LOG.trace("currentNode: {}", currentNode.getName());

            for (Map.Entry<String, GJaxbIndicatorValueType> entry : currentIndicatorsValues.entrySet()) {
                String indicatorId = entry.getKey();

                // Same type test as the depth walk: the node's own type plus every inherited type.
                List<QName>validTypes = EffectiveMetaModelPluginManager.getInstance().getInherits(currentNode.getType()).stream().map(GJaxbConceptType::getType).collect(Collectors.toList());
                validTypes.add(currentNode.getType());
                if (validTypes.contains(GenericModelHelper.collab("Task")) || validTypes.contains(GenericModelHelper.collab("Process"))) {
                    GJaxbIndicatorValueType indVal = indicatorManager.interpretFromNode(indicatorId, currentNode, process, context, null);

                    if (indVal == null) {
                        indVal = new GJaxbIndicatorValueType();
                    }
                    if ((indVal.getSimulatedValue() == null)) {
                        indVal.setSimulatedValue(withTheoricWhenNotSimulated(indVal).getSimulatedValue());
                        if (indVal.getSimulatedValue() == null) {
                            indVal.setSimulatedValue(new GJaxbSimulatedValue());
                            indVal.getSimulatedValue().setPrecise(0f);
                        }
                    }

                    //Update the properties of the task with their current value
                    GJaxbProperty prop = GenericModelHelper.findProperty(indicatorId, currentNode.getModel().getProperty());
                    // As in the depth walk, the property receives the value before the
                    // empty-simulated fallback is applied.
                    prop.setValue(Indicator.toString(indVal));

                    indVal = withTheoricWhenNotSimulated(indVal);

                    // The definition's aggregation type picks addition or multiplication.
                    // Indicators reaching this walk are only CUMULATIVE or MULTIPLICATIVE.
                    Indicator ind = indicatorManager.getIndicators().get(indicatorId);

                    if (indVal.getSimulatedValue().isSetPrecise()) {
                        // Cumulative example: [0,0] with tasks of precise 5 and then 3 becomes
                        // [5,5] and then [8,8].
                        if (ind.getDefinition().getAggregationType().equals(GJaxbAggregationType.CUMULATIVE)) {
                            currentIndicatorsValues.get(indicatorId).getSimulatedValue().getRanges().get(0).setMin(currentIndicatorsValues.get(indicatorId).getSimulatedValue().getRanges().get(0).getMin() + indVal.getSimulatedValue().getPrecise());
                            currentIndicatorsValues.get(indicatorId).getSimulatedValue().getRanges().get(0).setMax(currentIndicatorsValues.get(indicatorId).getSimulatedValue().getRanges().get(0).getMax() + indVal.getSimulatedValue().getPrecise());

                        } else if (ind.getDefinition().getAggregationType().equals(GJaxbAggregationType.MULTIPLICATIVE)) {
                            // Multiplicative example: precise 0.9 first sets [0.9,0.9], then
                            // precise 0.8 gives [0.72,0.72].
                            if (!initializedIndicators.contains(indicatorId)) {
                                currentIndicatorsValues.get(indicatorId).getSimulatedValue().getRanges().get(0).setMin(indVal.getSimulatedValue().getPrecise());
                                currentIndicatorsValues.get(indicatorId).getSimulatedValue().getRanges().get(0).setMax(indVal.getSimulatedValue().getPrecise());
                                initializedIndicators.add(indicatorId);
                            } else {
                                currentIndicatorsValues.get(indicatorId).getSimulatedValue().getRanges().get(0).setMin(currentIndicatorsValues.get(indicatorId).getSimulatedValue().getRanges().get(0).getMin() * indVal.getSimulatedValue().getPrecise());
                                currentIndicatorsValues.get(indicatorId).getSimulatedValue().getRanges().get(0).setMax(currentIndicatorsValues.get(indicatorId).getSimulatedValue().getRanges().get(0).getMax() * indVal.getSimulatedValue().getPrecise());
                            }
                        }
                    } else if (indVal.getSimulatedValue().isSetRanges()) {
                        if (ind.getDefinition().getAggregationType().equals(GJaxbAggregationType.CUMULATIVE)) {
                            // Ranges widen the total by their lower bound on min and their upper
                            // bound on max.
                            currentIndicatorsValues.get(indicatorId).getSimulatedValue().getRanges().get(0).setMin(currentIndicatorsValues.get(indicatorId).getSimulatedValue().getRanges().get(0).getMin() + Indicator.getMinValueInRanges(indVal.getSimulatedValue().getRanges()));
                            currentIndicatorsValues.get(indicatorId).getSimulatedValue().getRanges().get(0).setMax(currentIndicatorsValues.get(indicatorId).getSimulatedValue().getRanges().get(0).getMax() + Indicator.getMaxValueInRanges(indVal.getSimulatedValue().getRanges()));
                        } else if (ind.getDefinition().getAggregationType().equals(GJaxbAggregationType.MULTIPLICATIVE)) {
                            // The same first-value rule applies to ranges: the first contribution
                            // sets the bounds, and later ones multiply them.
                            if (!initializedIndicators.contains(indicatorId)) {
                                currentIndicatorsValues.get(indicatorId).getSimulatedValue().getRanges().get(0).setMin(Indicator.getMinValueInRanges(indVal.getSimulatedValue().getRanges()));
                                currentIndicatorsValues.get(indicatorId).getSimulatedValue().getRanges().get(0).setMax(Indicator.getMaxValueInRanges(indVal.getSimulatedValue().getRanges()));
                                initializedIndicators.add(indicatorId);
                            } else {
                                currentIndicatorsValues.get(indicatorId).getSimulatedValue().getRanges().get(0).setMin(currentIndicatorsValues.get(indicatorId).getSimulatedValue().getRanges().get(0).getMin() * Indicator.getMinValueInRanges(indVal.getSimulatedValue().getRanges()));
                                currentIndicatorsValues.get(indicatorId).getSimulatedValue().getRanges().get(0).setMax(currentIndicatorsValues.get(indicatorId).getSimulatedValue().getRanges().get(0).getMax() * Indicator.getMaxValueInRanges(indVal.getSimulatedValue().getRanges()));
                            }
                        }
                    }
                }
            }

            // As in the depth walk, only start events and tasks yield successors. Other nodes
            // simply add nothing to the queue here, with no exception.
            List<Sequence_Flow> outputSequenceFlowEdges = new ArrayList<>();
            if(currentNode instanceof Start_Event) {
                Start_Event se = (Start_Event) currentNode;
                outputSequenceFlowEdges = Arrays.asList(se.getDirectSuccessors());
            } else if(currentNode instanceof Task) {
                Task t= (Task) currentNode;
                outputSequenceFlowEdges = Arrays.asList(t.getDirectSuccessors());
            }

            LOG.trace("outputSequenceFlowEdges: {}", outputSequenceFlowEdges);

            for (Sequence_Flow outputSequenceFlowEdge : outputSequenceFlowEdges) {

                AbstractProcessGraphModel<?> outputNode = process.findTaskOrEventById(outputSequenceFlowEdge.getModel().getTarget().getId());
                // Unmarked successors are queued and marked at once, which keeps each node to a
                // single visit.
                if (outputNode.getModel().getUserData("mark") == null) {
                    queue.addFirst(outputNode);

                    outputNode.getModel().setUserData("mark", true);
                }

            }
        }

        //Reinit all the tag mark
        for (Task t : process.getTasks()) {
            // Clears the marks so a later walk on the same process does not treat these nodes as
            // already visited. Only tasks and the process's own start and end events are reset.
            t.getModel().setUserData("mark", null);
        }
        process.getStartEvent().setUserData("mark", null);
        process.getEndEvent().setUserData("mark", null);

        // A single result without a path that carries the same accumulator objects the caller
        // passed in.
        HLEmbeddedProcessCalculatorResults res = new HLEmbeddedProcessCalculatorResults();
        HLPathResult pres = new HLPathResult();
        pres.getIndicators().putAll(currentIndicatorsValues);
        res.getAllPaths().add(pres);

        return res;
    }

}
