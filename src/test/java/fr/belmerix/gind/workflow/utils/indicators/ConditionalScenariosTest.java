/*
 * Tests ConditionalScenarios on a small graph where flow f2 from s to b carries a condition and
 * every other flow is unconditional. enumerate turns each combination of candidate values into a
 * scenario and merges combinations that follow the same flows. aggregate combines the [min, max]
 * values of a scenario's nodes with an Aggregation mode, and interval spans one mode over several
 * scenarios. The second test checks the limits: too many combinations give null, and a loop makes
 * aggregate throw.
 */
package fr.belmerix.gind.workflow.utils.indicators;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.belmerix.gind.workflow.utils.indicators.ConditionalScenarios.Aggregation;
import fr.belmerix.gind.workflow.utils.indicators.ConditionalScenarios.Flow;
import fr.belmerix.gind.workflow.utils.indicators.ConditionalScenarios.Scenario;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ConditionalScenariosTest {

	/** From s, A (2) always, and B ([5, 6]) only when x is "1"; both end in e. */
	private static final List<Flow> FLOWS = List.of(new Flow("f1", "s", "a", null), new Flow("f2", "s", "b", "x == 1"),
			new Flow("f3", "a", "e", null), new Flow("f4", "b", "e", null));
	/**
	 * Each array is a [min, max] pair for a node; s and e carry no value.
	 */
	private static final Map<String, float[]> VALUES = Map.of("a", new float[] { 2, 2 }, "b", new float[] { 5, 6 });

	@Test
	void pathRulesOverTheScenarios() throws Exception {
		// The predicate ignores the flow and tests only x, so every conditional flow is taken for
		// x = "1" and none is for "2" or "3".
		List<Scenario> scenarios = ConditionalScenarios.enumerate("s", FLOWS, Map.of("x", List.of("1", "2", "3")),
				(flow, values) -> "1".equals(values.get("x")));

		assertEquals(2, scenarios.size(), "x = 2 and x = 3 follow the same flows");
		assertEquals(Set.of("s", "a", "b", "e"), scenarios.get(0).nodes());
		// Cumulative adds every valued node of the scenario: a + b = [2 + 5, 2 + 6] = [7, 8].
		assertArrayEquals(new float[] { 7, 8 }, ConditionalScenarios.aggregate(scenarios.get(0), "s", FLOWS, VALUES, Aggregation.CUMULATIVE));
		// Path s-b-e gives [5, 6] and path s-a-e gives [2, 2]; the max path is via b and the min
		// path via a.
		assertArrayEquals(new float[] { 5, 6 }, ConditionalScenarios.aggregate(scenarios.get(0), "s", FLOWS, VALUES, Aggregation.MAX_BY_PATH));
		assertArrayEquals(new float[] { 2, 2 }, ConditionalScenarios.aggregate(scenarios.get(0), "s", FLOWS, VALUES, Aggregation.MIN_BY_PATH));
		// The x = "1" scenario's max path is [5, 6] and the other scenario only reaches a, [2, 2];
		// the interval runs from the lowest min, 2, to the highest max, 6.
		assertArrayEquals(new float[] { 2, 6 }, ConditionalScenarios.interval(scenarios, "s", FLOWS, VALUES, Aggregation.MAX_BY_PATH));
	}

	@Test
	void tooManyCombinationsOrALoopCannotBeMeasured() throws Exception {
		Map<String, List<String>> candidates = new LinkedHashMap<>();
		// Ten two-valued variables make 2^10 = 1024 combinations, which the test expects enumerate
		// to refuse.
		for (int i = 0; i < 10; i++) {
			candidates.put("v" + i, List.of("true", "false"));
		}
		assertNull(ConditionalScenarios.enumerate("s", FLOWS, candidates, (flow, values) -> true));

		// f3 leads from b back to a, so a and b form a cycle.
		List<Flow> loop = List.of(new Flow("f1", "s", "a", null), new Flow("f2", "a", "b", null), new Flow("f3", "b", "a", "back"));
		// With no candidate variables there is a single combination and so a single scenario.
		Scenario looping = ConditionalScenarios.enumerate("s", loop, Map.of(), (flow, values) -> true).get(0);
		assertEquals(Set.of("s", "a", "b"), looping.nodes());
		assertEquals("The process loops on a: its paths cannot be measured",
				assertThrows(Exception.class, () -> ConditionalScenarios.aggregate(looping, "s", loop, VALUES, Aggregation.MAX_BY_PATH)).getMessage());
	}
}
