/*
 * Builds one deduction from the example knowledge before all tests, then asks it for every
 * solution of every planned objective and checks what comes back. The search returns a TreeMap by
 * priority, then a map by Plans edge, then a TreeMap by pertinence holding partial solutions;
 * found flattens that into strings so a whole result can be compared at once. The other tests
 * cover the first-good-solution mode, objectives assigned to an actor, the actor-selection modes,
 * needed functions nobody provides, and frozen functions linked by Near in both directions. Each
 * search call gets its own error report, so messages never carry over between tests.
 */
package fr.belmerix.gind.workflow.deduction;

import static fr.belmerix.gind.workflow.deduction.RecordingStrategy.node;
import static fr.belmerix.gind.workflow.deduction.RecordingStrategy.satisfaction;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.workflow.Knowledge;
import fr.belmerix.gind.workflow.deduction.AbstractDeductionStrategy.ACTORS_SELECTION_MODE;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PartialReduceSolutionWithFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PartialSolutionWithFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Pertinence;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PlanWithFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Priority;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Actor;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.report.GJaxbDeductionModeType;
import fr.belmerix.gind.workflow.report.GJaxbErrorReport;
import fr.belmerix.gind.workflow.report.GJaxbMessageType;
import fr.belmerix.gind.workflow.utils.RepairHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J2: the functions that satisfy each planned objective, by priority and pertinence. */
class SolutionSearchTest {

	/**
	 * Shared by every test that uses strategy; it is published once in deduce and never changed
	 * afterwards.
	 */
	static final Knowledge KNOWLEDGE = new Knowledge("solutionSearch");
	/**
	 * Set once by deduce before any test runs; tests only read it and start new searches from it.
	 */
	static RecordingStrategy strategy;

	@BeforeAll
	static void deduce() throws Exception {
		// The example is published first so that the nodes looked up by id ("project", "manager")
		// exist in the store the deduction reads.
		GJaxbGenericModel example = KNOWLEDGE.publish(Knowledge.modelFromFile(RecordingStrategy.EXAMPLE));
		strategy = new RecordingStrategy(KNOWLEDGE, node(example, "project")).deduce(List.of(satisfaction(node(example, "manager"))));
	}

	/** For each priority, "objective: {pertinence=[functions]}". */
	static Map<Float, List<String>> found(GJaxbDeductionModeType mode, GJaxbErrorReport errorReport) throws Exception {
		// Every search here passes null as the last argument. Because the outer map is a TreeMap,
		// priorities come out in ascending order: 0, then 1, then 2.
		TreeMap<Priority, Map<Plans, TreeMap<Pertinence, List<PartialSolutionWithFunctions>>>> solutions = strategy.findAllPossibleSolutionsByProblem(
				Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE, strategy.objectivesManager, mode, KNOWLEDGE.core, errorReport, null);
		// A LinkedHashMap keeps the priority order of the TreeMap, so a failing assertion prints
		// the priorities in that order.
		Map<Float, List<String>> res = new LinkedHashMap<>();
		solutions.forEach((priority, byPlans) -> {
			List<String> objectives = new ArrayList<>();
			byPlans.forEach((plans, byPertinence) -> {
				// Insertion order matters here because the map's toString becomes part of the
				// compared string. The pertinence TreeMap yields 0.8 before 0.5, which gives
				// "{0.8=[Dehumidify], 0.5=[Ventilate]}", and an objective with no solution gives
				// "{}".
				Map<Double, List<String>> functions = new LinkedHashMap<>();
				byPertinence.forEach((pertinence, sols) -> functions.put(pertinence.getValue(),
						sols.stream().map(s -> s.getMainFunction().getName()).toList()));
				// getName declares a checked exception, which a forEach lambda cannot throw, so it
				// is rethrown unchecked and fails the test.
				try {
					objectives.add(plans.getObjective().getName() + ": " + functions);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			res.put(priority.getValue(), objectives);
		});
		return res;
	}

	/**
	 * A repair has to be attached, because the search records objectives that have no function in
	 * getRepair(), and allFunctionsHaveAnActor passes that repair on.
	 */
	static GJaxbErrorReport errorReport() {
		GJaxbErrorReport errorReport = new GJaxbErrorReport();
		errorReport.setRepair(RepairHelper.newRepair());
		return errorReport;
	}

	@Test
	void functionsSatisfyingEachObjectiveRankedByPertinence() throws Exception {
		GJaxbErrorReport errorReport = errorReport();

		// Restore electricity still appears at priority 2 with an empty map. An objective with no
		// satisfying function is kept in the result, not dropped.
		assertEquals(Map.of(0f, List.of("Pump out the water: {0.9=[Pump water]}"),
				1f, List.of("Dry the walls: {0.8=[Dehumidify], 0.5=[Ventilate]}"),
				2f, List.of("Restore electricity: {}")), found(GJaxbDeductionModeType.ALL_SOLUTIONS, errorReport));
		// The same unsatisfied objective is also written to the repair and to exactly one report
		// message.
		assertEquals(List.of("Restore electricity"), errorReport.getRepair().getNoneFunctionForObjective().getObjective().stream()
				.map(o -> GenericModelHelper.getName(o.getNode())).toList());
		assertEquals(List.of("None function satisfies the objective 'Restore electricity'"),
				errorReport.getReportMessage().stream().map(GJaxbMessageType::getContent).toList());
	}

	@Test
	void firstGoodSolutionKeepsOneFunctionPerObjective() throws Exception {
		Map<Float, List<String>> found = found(GJaxbDeductionModeType.FIRST_GOOD_SOLUTION, errorReport());

		assertEquals(List.of("Pump out the water: {0.9=[Pump water]}"), found.get(0f));
		// The mode leaves a single solution per objective, but which of the two drying functions
		// survives is not fixed, so either one is accepted.
		assertEquals(1, found.get(1f).size());
		assertTrue(Set.of("Dry the walls: {0.8=[Dehumidify]}", "Dry the walls: {0.5=[Ventilate]}").contains(found.get(1f).getFirst()));
	}

	@Test
	void anObjectiveAssignedToAnActorOffersOnlyThatActor() throws Exception {
		// Dry the walls assigned to Alice, below Bob on Dehumidify; Pump out the water to the brigade, below Bob on Pump water
		Knowledge knowledge = new Knowledge("solutionSearchAssigned");
		// The four edges are spliced in just after the opening of the edge array, and their
		// trailing comma keeps the original first edge valid. This only works if the example file
		// contains that exact text, including the single space.
		GJaxbGenericModel model = knowledge.publish(Knowledge.model(Files.readString(Path.of(RecordingStrategy.EXAMPLE)).replace("\"edge\": [", """
				"edge": [
				{"id":"aliceProvidesDehumidify","type":"{http://fr.belmerix.gind/collaborative-model}Provides","source":"alice","target":"dehumidify","property":[{"name":"expertise","value":"0.5"}]},
				{"id":"bobProvidesPump","type":"{http://fr.belmerix.gind/collaborative-model}Provides","source":"bob","target":"pump","property":[{"name":"expertise","value":"0.95"}]},
				{"id":"dryWallsToAlice","type":"{http://fr.belmerix.gind/collaborative-model}Assigned_To","source":"dryWalls","target":"alice"},
				{"id":"pumpOutToBrigade","type":"{http://fr.belmerix.gind/collaborative-model}Assigned_To","source":"pumpOut","target":"brigade"},""")));
		RecordingStrategy assigned = new RecordingStrategy(knowledge, node(model, "project")).deduce(List.of(satisfaction(node(model, "manager"))));
		List<Plans> satisfiable = new ArrayList<>();
		List<PartialSolutionWithFunctions> best = new ArrayList<>();
		// Only plans with at least one solution are kept. For each one, the first solution of the
		// first pertinence entry is taken, which is the highest pertinence because the TreeMap
		// orders it first.
		assigned.findAllPossibleSolutionsByProblem(Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE, assigned.objectivesManager,
				GJaxbDeductionModeType.ALL_SOLUTIONS, knowledge.core, errorReport(), null).values().forEach(byPlans -> byPlans.forEach((plans, sols) -> {
					if (!sols.isEmpty()) {
						satisfiable.add(plans);
						best.add(sols.firstEntry().getValue().getFirst());
					}
				}));
		// The objectives manager is given only the plans that have a solution before
		// PlanWithFunctions is built from it.
		assigned.objectivesManager.filterPlans(satisfiable);

		Map<String, List<String>> offered = new LinkedHashMap<>();
		for (PartialReduceSolutionWithFunctions reduced : new PlanWithFunctions(assigned.objectivesManager, best, null).getOrderedAndReducedSolutionForEachProblems()) {
			// All actors the reduced solution offers, across every key of its map, are flattened
			// into one list of names per main function.
			offered.put(reduced.getMainFunction().getName(), reduced.findPossibleActorsToResolveObjective().values().stream().flatMap(List::stream).map(Actor::getName).toList());
		}
		// Bob provides both functions with more expertise, yet each function offers only the actor
		// its objective is assigned to. Map.of equality ignores order.
		assertEquals(Map.of("Pump water", List.of("Fire brigade"), "Dehumidify", List.of("Alice")), offered);
	}

	/** The deduction on the example knowledge with these nodes and edges added. */
	static RecordingStrategy deduceWith(Knowledge knowledge, String nodes, String edges) throws Exception {
		// The caller's fragments are placed right after the opening brackets of the node and edge
		// arrays, so each fragment must end with a comma.
		GJaxbGenericModel model = knowledge.publish(Knowledge.model(Files.readString(Path.of(RecordingStrategy.EXAMPLE))
				.replace("\"node\": [", "\"node\": [" + nodes).replace("\"edge\": [", "\"edge\": [" + edges)));
		return new RecordingStrategy(knowledge, node(model, "project")).deduce(List.of(satisfaction(node(model, "manager"))));
	}

	/** Whether every function of the objective's best solution has an actor in the mode; failures go to the report. */
	static boolean allFunctionsHaveAnActor(RecordingStrategy strategy, Knowledge knowledge, String objective, ACTORS_SELECTION_MODE mode,
			GJaxbErrorReport errorReport) throws Exception {
		// The objective must have at least one solution: otherwise firstEntry returns null and the
		// chained getFirst fails.
		Plans plans = strategy.objectivesManager.findPlansEdgeByObjectiveName(objective);
		// The search writes to its own fresh report, so the caller's report receives only what the
		// actor check adds.
		PartialSolutionWithFunctions best = strategy.findAllPossibleSolutionsByProblem(Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE,
				strategy.objectivesManager, GJaxbDeductionModeType.ALL_SOLUTIONS, knowledge.core, errorReport(), null)
				.get(plans.getPriority()).get(plans).firstEntry().getValue().getFirst();
		return PartialSolutionWithFunctions.allFunctionsInSolutionAtLeastOneActor(best.getMainFunction(), best.getPossibleActorsToResolveProblem(),
				plans.getObjective(), errorReport, errorReport.getRepair(), mode, new ArrayList<>());
	}

	@Test
	void onlyGroupModeCountsGroupsAlone() throws Exception {
		// Dehumidify is provided by Bob alone, Pump water by the brigade and Alice
		assertFalse(allFunctionsHaveAnActor(strategy, KNOWLEDGE, "Dry the walls", ACTORS_SELECTION_MODE.ONLY_GROUP, errorReport()));
		assertTrue(allFunctionsHaveAnActor(strategy, KNOWLEDGE, "Pump out the water", ACTORS_SELECTION_MODE.ONLY_GROUP, errorReport()));
	}

	@Test
	void aNeededFunctionWithoutActorFailsTheSolutionAndIsReportedOnce() throws Exception {
		// Pump water needs Fetch a pump, which nobody provides and which needs Ventilate, provided by Alice
		Knowledge knowledge = new Knowledge("solutionSearchNeeds");
		// This adds a chain Pump water → Fetch a pump → Ventilate. Only the middle function has no
		// provider.
		RecordingStrategy needs = deduceWith(knowledge, """
				{"id":"fetchPump","type":"{http://fr.belmerix.gind/collaborative-model}Function","status":["ACTIVE"],"property":[{"name":"name","value":"Fetch a pump"}]},""", """
				{"id":"pumpNeedsFetch","type":"{http://fr.belmerix.gind/collaborative-model}Needs","source":"pump","target":"fetchPump"},
				{"id":"fetchNeedsVentilate","type":"{http://fr.belmerix.gind/collaborative-model}Needs","source":"fetchPump","target":"ventilate"},""");
		GJaxbErrorReport errorReport = errorReport();

		assertFalse(allFunctionsHaveAnActor(needs, knowledge, "Pump out the water", ACTORS_SELECTION_MODE.PERSON_FIRST, errorReport));
		// Exactly one message is reported, for Fetch a pump. Ventilate is not reported because
		// Alice provides it.
		assertEquals(List.of("No actor (Person, Good or Group) found for function: Fetch a pump"),
				errorReport.getReportMessage().stream().map(GJaxbMessageType::getContent).toList());
	}

	@Test
	void frozenFunctionsNearEachOtherDoNotStopTheSearch() throws Exception {
		// Bail water, frozen, satisfies Pump out the water and is near Scoop water, frozen, which is near it again
		Knowledge knowledge = new Knowledge("solutionSearchFrozen");
		// Both added functions are FREEZE and point at each other through Near, which forms a
		// cycle the search has to get out of.
		RecordingStrategy frozen = deduceWith(knowledge, """
				{"id":"bail","type":"{http://fr.belmerix.gind/collaborative-model}Function","status":["FREEZE"],"property":[{"name":"name","value":"Bail water"}]},
				{"id":"scoop","type":"{http://fr.belmerix.gind/collaborative-model}Function","status":["FREEZE"],"property":[{"name":"name","value":"Scoop water"}]},""", """
				{"id":"bailSatisfiesPumpOut","type":"{http://fr.belmerix.gind/collaborative-model}Satisfies","source":"bail","target":"pumpOut","property":[{"name":"pertinence","value":"0.4"}]},
				{"id":"bailNearScoop","type":"{http://fr.belmerix.gind/core-model}Near","source":"bail","target":"scoop"},
				{"id":"scoopNearBail","type":"{http://fr.belmerix.gind/core-model}Near","source":"scoop","target":"bail"},""");
		Plans plans = frozen.objectivesManager.findPlansEdgeByObjectiveName("Pump out the water");

		Map<Double, List<String>> functions = new LinkedHashMap<>();
		frozen.findAllPossibleSolutionsByProblem(Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE, frozen.objectivesManager,
				GJaxbDeductionModeType.ALL_SOLUTIONS, knowledge.core, errorReport(), null).get(plans.getPriority()).get(plans)
				.forEach((pertinence, sols) -> functions.put(pertinence.getValue(), sols.stream().map(s -> s.getMainFunction().getName()).toList()));
		// The frozen Bail water is still offered at its 0.4 pertinence next to Pump water, and the
		// search returns instead of looping.
		assertEquals(Map.of(0.9, List.of("Pump water"), 0.4, List.of("Bail water")), functions);
	}
}
