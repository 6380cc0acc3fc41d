package fr.belmerix.gind.workflow.utils.indicators;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stateless enumerator of the combinations of a flow. Branches bearing a
 * condition are followed only when their condition holds for the assigned
 * values; from the cartesian product of these values, the distinct scenarios
 * — meaning distinct sets of followed flows — are obtained.
 */
public final class ConditionalScenarios {
    /**
     * A flow of the process, meaning an edge between two labels.
     */
    public record Flow(String id, String source, String target, String condition) {
    }

    /**
     * A scenario, meaning the distinct performers and followed flows reachable
     * with a given combination of conditional values.
     */
    public record Scenario(Set<String> nodes, Set<String> flows, Map<String, String> values) {
    }

    /**
     * The aggregation across the performers of a scenario.
     */
    public enum Aggregation {
        CUMULATIVE, MULTIPLICATIVE, MAX_BY_PATH, MIN_BY_PATH
    }

    /**
     * The evaluation of a branch's condition under the given conditional values.
     */
    @FunctionalInterface
    public interface Conditions {
        boolean follows(Flow flow, Map<String, String> values) throws Exception;
    }

    /**
     * The capacity of the enumeration; beyond it, no scenario is enumerated.
     */
    public static final int MAX_COMBINATIONS = 512;

    private ConditionalScenarios() {
    }

    /**
     * Enumerates the distinct scenarios of a flow.
     *
     * @param start      the initial label of the flow
     * @param flows      the flow
     * @param candidates the values to try for each conditional variable
     * @param conditions the evaluation of a branch condition for a combination of values
     * @return the distinct scenarios, or null when the number of combinations is beyond the capacity
     */
    public static List<Scenario> enumerate(String start, List<Flow> flows, Map<String, List<String>> candidates,
            Conditions conditions) throws Exception {
        // Product of the candidate counts, where an empty list counts as one. For example, sizes
        // 3, 4 and 0 give 12. The check runs after each factor, so the long cannot overflow and
        // the loop stops as soon as the capacity is passed.
        long combinations = 1;
        for (List<String> values : candidates.values()) {
            combinations *= Math.max(1, values.size());
            if (combinations > MAX_COMBINATIONS)
                return null;
        }
        List<String> variables = new ArrayList<>(candidates.keySet());
        Map<Set<String>, Scenario> scenarios = new LinkedHashMap<>();
        int[] choice = new int[variables.size()];
        int i;
        do {
            Map<String, String> values = new HashMap<>();
            for (int v = 0; v < variables.size(); v++) {
                List<String> possible = candidates.get(variables.get(v));
                // A variable with no candidates is assigned null in every combination.
                values.put(variables.get(v), possible.isEmpty() ? null : possible.get(choice[v]));
            }
            Scenario scenario = execute(start, flows, values, conditions);
            // Scenarios are keyed by their set of followed flows. Combinations that follow the
            // same flows collapse into the first one met, and its values are the ones kept.
            // Insertion order is preserved.
            scenarios.putIfAbsent(scenario.flows(), scenario);
            // the next combination, the first variable varying the fastest
            i = 0;
            // Odometer step. With sizes 2 and 3, the choices run (0,0), (1,0), (0,1), (1,1),
            // (0,2), (1,2). The loop ends when every digit wraps back to zero. With no variables,
            // the body runs exactly once.
            while (i < variables.size() && ++choice[i] >= Math.max(1, candidates.get(variables.get(i)).size()))
                choice[i++] = 0;
        } while (i != variables.size());
        return new ArrayList<>(scenarios.values());
    }

    /**
     * Executes a flow under given conditional values.
     *
     * @param start      the initial label of the flow
     * @param flows      the flow
     * @param values     the assigned values of the conditional variables
     * @param conditions the evaluation of a branch condition
     * @return the performers and flows reachable from the start label
     */
    private static Scenario execute(String start, List<Flow> flows, Map<String, String> values,
            Conditions conditions) throws Exception {
        Set<String> nodes = new HashSet<>();
        Set<String> followed = new HashSet<>();
        Deque<String> toVisit = new ArrayDeque<>();
        nodes.add(start);
        toVisit.add(start);
        while (!toVisit.isEmpty()) {
            String node = toVisit.poll();
            for (Flow flow : flows) {
                // A flow with no condition, or a blank one, is always followed. The callback is
                // consulted only for the other flows, and its exceptions propagate out of
                // enumerate.
                if (flow.source().equals(node)
                        && (flow.condition() == null || flow.condition().isBlank()
                                || conditions.follows(flow, values))) {
                    followed.add(flow.id());
                    // A target is queued only the first time it is reached, so cycles in the flow
                    // still terminate.
                    if (nodes.add(flow.target()))
                        toVisit.add(flow.target());
                }
            }
        }
        return new Scenario(nodes, followed, new LinkedHashMap<>(values));
    }

    /**
     * Aggregates the values of the performers of a scenario.
     *
     * @param scenario   the scenario
     * @param start      the initial label of the flow
     * @param flows      the flow
     * @param values     the values of the labels
     * @param aggregation the applied rule
     * @return the aggregated values
     */
    public static float[] aggregate(Scenario scenario, String start, List<Flow> flows,
            Map<String, float[]> values, Aggregation aggregation) throws Exception {
        // Each component is summed or multiplied over the reached nodes, and nodes without a value
        // are skipped. For example, {1,2} and {3,4} give {4,6} when cumulative and {3,8} when
        // multiplicative. Each array is read at indexes 0 and 1.
        if (aggregation == Aggregation.CUMULATIVE || aggregation == Aggregation.MULTIPLICATIVE) {
            boolean product = aggregation == Aggregation.MULTIPLICATIVE;
            float[] result = null;
            for (String node : scenario.nodes()) {
                float[] value = values.get(node);
                if (value == null)
                    continue;
                // The first value is cloned, so the returned array is never the caller's own
                // array.
                result = result == null ? value.clone()
                        : product ? new float[] { result[0] * value[0], result[1] * value[1] }
                                : new float[] { result[0] + value[0], result[1] + value[1] };
            }
            // A scenario whose nodes have no values yields {0, 0}.
            return result != null ? result : new float[] { 0, 0 };
        }
        // the extrema along the followed paths from the start label
        return path(start, scenario, flows, values, aggregation == Aggregation.MAX_BY_PATH, new HashMap<>(),
                new HashSet<>());
    }

    /**
     * The interval of a scenario-aware indicator across the enumerated scenarios.
     *
     * @param scenarios  the enumerated scenarios
     * @param start      the initial label of the flow
     * @param flows      the flow
     * @param values     the values of the labels
     * @param aggregation the applied rule
     * @return the minimum of the first value and the maximum of the second value across the scenarios, or null when there is none
     */
    public static float[] interval(List<Scenario> scenarios, String start, List<Flow> flows,
            Map<String, float[]> values, Aggregation aggregation) throws Exception {
        float[] interval = null;
        for (Scenario scenario : scenarios) {
            float[] value = aggregate(scenario, start, flows, values, aggregation);
            // The lower bound is the minimum of the first components and the upper bound is the
            // maximum of the second. For example, {2,5} and {1,4} give {1,5}. An empty scenario
            // list returns null.
            interval = interval == null ? value.clone()
                    : new float[] { Math.min(interval[0], value[0]), Math.max(interval[1], value[1]) };
        }
        return interval;
    }

    /**
     * Evaluates the extrema of the followed paths from a node to the end
     * labels, in the scenario.
     */
    private static float[] path(String node, Scenario scenario, List<Flow> flows, Map<String, float[]> values,
            boolean longest, Map<String, float[]> known, Set<String> visiting) throws Exception {
        // Results are memoized within one aggregate call, since aggregate passes a fresh map. A
        // sub-path shared by several branches is measured only once.
        float[] result = known.get(node);
        if (result != null)
            return result;
        // A node already on the current path means the followed flows form a cycle. execute
        // tolerates cycles, but path extrema cannot be measured on them.
        if (!visiting.add(node))
            throw new Exception("The process loops on " + node + ": its paths cannot be measured");
        float[] after = null;
        for (Flow flow : flows) {
            if (flow.source().equals(node) && scenario.flows().contains(flow.id())) {
                float[] next = path(flow.target(), scenario, flows, values, longest, known, visiting);
                after = after == null ? next
                        : longest ? new float[] { Math.max(after[0], next[0]), Math.max(after[1], next[1]) }
                                : new float[] { Math.min(after[0], next[0]), Math.min(after[1], next[1]) };
            }
        }
        // The node is released only after its successors are measured. A later branch that reaches
        // it again then reads the result from known instead of reporting a loop.
        visiting.remove(node);
        // A node adds its own value to the best following path, comparing each component
        // separately. With own {1,1} and branches {2,5} and {3,4}, the longest rule gives {4,6}. A
        // node without a value counts as {0,0}.
        float[] own = values.getOrDefault(node, new float[] { 0, 0 });
        result = after == null ? own.clone() : new float[] { own[0] + after[0], own[1] + after[1] };
        known.put(node, result);
        return result;
    }
}
