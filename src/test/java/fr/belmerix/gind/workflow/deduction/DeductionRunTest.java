/*
 * Drives deduction strategies against a governance preloaded with the example knowledge and checks
 * which objectives manager reaches the strategy and how its plans are grouped by priority. Most
 * tests go through RecordingStrategy, which keeps the manager it was handed. The last test
 * subclasses the none-or-several family directly and records every manager list it receives. Tests
 * that need a different knowledge state build their own Knowledge under a fresh name, so the
 * example published once before all tests stays as read from its file.
 */
package fr.belmerix.gind.workflow.deduction;

import static fr.belmerix.gind.workflow.deduction.RecordingStrategy.node;
import static fr.belmerix.gind.workflow.deduction.RecordingStrategy.satisfaction;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.Knowledge;
import fr.belmerix.gind.workflow.deduction.campaign.CampaignResult;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Priority;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.ObjectivesManager;
import fr.belmerix.gind.workflow.report.GJaxbDeductionModeType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J1: initialize then deduceSolution, up to the objectives manager handed to the strategy. */
class DeductionRunTest {

	/**
	 * Shared by every test that reads the example; tests that need other content create a
	 * Knowledge under another name instead.
	 */
	static final Knowledge KNOWLEDGE = new Knowledge("deductionRun");
	static GJaxbGenericModel example;

	@BeforeAll
	static void publish() throws Exception {
		// Runs once per class; example keeps the published model so tests can pick its nodes by
		// id, such as project and manager.
		example = KNOWLEDGE.publish(Knowledge.modelFromFile(RecordingStrategy.EXAMPLE));
	}

	/** Objective names by priority value. */
	static Map<Float, List<String>> plans(ObjectivesManager manager) throws Exception {
		// A LinkedHashMap keeps the order of the manager's own map, which the string comparison in
		// the last test depends on, while Map.equals elsewhere ignores order. If two Priority keys
		// share a value, the later list replaces the earlier one.
		Map<Float, List<String>> res = new LinkedHashMap<>();
		for (Map.Entry<Priority, List<Plans>> entry : manager.getPlansEdgesMapByPriority().entrySet()) {
			List<String> names = new ArrayList<>();
			for (Plans plans : entry.getValue()) {
				names.add(plans.getObjective().getName());
			}
			res.put(entry.getKey().getValue(), names);
		}
		return res;
	}

	@Test
	void deductionHandsTheObjectivesManagerOfTheInputToTheStrategy() throws Exception {
		// Seeds a marker node before the run; the query after the deduction expects no such node,
		// so the run is expected to have emptied the knowledge space.
		assertNotNull(CoreGovClient.singleQuery(KNOWLEDGE.core, "create (n:temp) return n", Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE));
		// The done-task input says function pump was carried out as task T1; the deduction is
		// expected to load it, so FromWhatWasDone.of answers for pump afterwards.
		GJaxbProperty done = GenericModelHelper.createProperty(FromWhatWasDone.INPUT_PROPERTY,
				"[{\"functionId\":\"pump\",\"taskId\":\"T1\",\"name\":\"Pump water\",\"actorIds\":[\"alice\"],\"done\":true}]");

		RecordingStrategy strategy = new RecordingStrategy(KNOWLEDGE, node(example, "project"))
				.deduce(List.of(satisfaction(node(example, "manager")), done));

		assertNull(CoreGovClient.singleQuery(KNOWLEDGE.core, "match (n:temp) return n", Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE));
		assertEquals("T1", FromWhatWasDone.of("pump").taskId());
		assertEquals("manager", strategy.objectivesManager.getId());
		// The example's manager plans three objectives with priorities 0, 1 and 2, one objective
		// each.
		assertEquals(Map.of(0f, List.of("Pump out the water"), 1f, List.of("Dry the walls"), 2f, List.of("Restore electricity")),
				plans(strategy.objectivesManager));
	}

	@Test
	void embeddedManagerComesBeforeTheDatabaseOne() throws Exception {
		// An objectives manager given inside the satisfaction input, planning only dryWalls at
		// priority 0; it carries no name, and the expected name Dry the walls matches the
		// objective with that id in the published example.
		GJaxbGenericModel embedded = Knowledge.model("""
				{"node":[{"id":"m2","type":"{http://fr.belmerix.gind/collaborative-model}Objectives_Manager","status":["ACTIVE"]},
				         {"id":"dryWalls","type":"{http://fr.belmerix.gind/collaborative-model}Objective","status":["ACTIVE"]}],
				 "edge":[{"id":"m2Plans","type":"{http://fr.belmerix.gind/collaborative-model}Plans","source":"m2","target":"dryWalls",
				          "property":[{"name":"type","value":"UNDATED"},{"name":"priority","value":"0"}]}]}""");
		RecordingStrategy strategy = new RecordingStrategy(KNOWLEDGE, node(example, "project")).deduce(List.of(satisfaction(node(example, "manager"), embedded)));

		// m2 is chosen over the database manager named in the same satisfaction.
		assertEquals("m2", strategy.objectivesManager.getId());
		assertEquals(Map.of(0f, List.of("Dry the walls")), plans(strategy.objectivesManager));
	}

	@Test
	void datedPlansOfOneStartDateAreRankedByPriority() throws Exception {
		// Both plans are DATED with the same earliest start, so only their priority properties
		// tell them apart: pumpOut gets 0 and dryWalls 1.
		GJaxbGenericModel embedded = Knowledge.model("""
				{"node":[{"id":"m3","type":"{http://fr.belmerix.gind/collaborative-model}Objectives_Manager","status":["ACTIVE"]},
				         {"id":"dryWalls","type":"{http://fr.belmerix.gind/collaborative-model}Objective","status":["ACTIVE"]},
				         {"id":"pumpOut","type":"{http://fr.belmerix.gind/collaborative-model}Objective","status":["ACTIVE"]}],
				 "edge":[{"id":"m3PlansDry","type":"{http://fr.belmerix.gind/collaborative-model}Plans","source":"m3","target":"dryWalls",
				          "property":[{"name":"type","value":"DATED"},{"name":"priority","value":"1"},{"name":"expected earliest start date","value":"2026-03-02T08:00"}]},
				         {"id":"m3PlansPump","type":"{http://fr.belmerix.gind/collaborative-model}Plans","source":"m3","target":"pumpOut",
				          "property":[{"name":"type","value":"DATED"},{"name":"priority","value":"0"},{"name":"expected earliest start date","value":"2026-03-02T08:00"}]}]}""");
		RecordingStrategy strategy = new RecordingStrategy(KNOWLEDGE, node(example, "project")).deduce(List.of(satisfaction(node(example, "manager"), embedded)));

		// Map equality ignores order, so this checks the key each objective lands under, not the
		// iteration order.
		assertEquals(Map.of(0f, List.of("Pump out the water"), 1f, List.of("Dry the walls")), plans(strategy.objectivesManager));
	}

	@Test
	void withoutManagerInTheInputTheDefaultOneIsBuiltAndPublished() throws Exception {
		Knowledge knowledge = new Knowledge("deductionDefaultManager");
		GJaxbGenericModel model = Knowledge.modelFromFile(RecordingStrategy.EXAMPLE);
		// no manager in the knowledge, and an active objective that treats nothing
		model.getNode().removeIf(n -> n.getId().equals("manager"));
		// Drops every edge leaving the removed manager, so no Plans edge starts from a node that
		// is no longer there.
		model.getEdge().removeIf(e -> e.getSource().getId().equals("manager"));
		// Adds Idle, an active objective with no edges, which the expected default manager leaves
		// out of its plans.
		model.getNode().add(Knowledge.model("""
				{"node":[{"id":"idle","type":"{http://fr.belmerix.gind/collaborative-model}Objective","status":["ACTIVE"],
				          "property":[{"name":"name","value":"Idle"}]}]}""").getNode().getFirst());
		knowledge.publish(model);

		RecordingStrategy strategy = new RecordingStrategy(knowledge, node(model, "project")).deduce(List.of());

		// The default manager puts all three example objectives under the single priority 0;
		// sorting hides their order within that list.
		assertEquals(1, plans(strategy.objectivesManager).size());
		assertEquals(List.of("Dry the walls", "Pump out the water", "Restore electricity"),
				plans(strategy.objectivesManager).get(0f).stream().sorted().toList());
		// Exactly one Objectives_Manager node is expected in the database afterwards, and it is
		// the one handed to the strategy.
		GJaxbGenericModel published = CoreGovClient.singleQuery(knowledge.core,
				"match (m:`" + GenericModelHelper.collab("Objectives_Manager") + "`) return m", Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE);
		assertEquals(List.of(strategy.objectivesManager.getId()), published.getNode().stream().map(GJaxbNode::getId).toList());
	}

	@Test
	void withoutActiveObjectiveTheDeductionStops() throws Exception {
		Knowledge knowledge = new Knowledge("deductionNoObjective");
		// The only objective is NOT_VALIDATED, so the knowledge holds no active objective.
		knowledge.publish(Knowledge.model("""
				{"node":[{"id":"o1","type":"{http://fr.belmerix.gind/collaborative-model}Objective","status":["NOT_VALIDATED"]}]}"""));
		RecordingStrategy strategy = new RecordingStrategy(knowledge, null);

		Exception e = assertThrows(Exception.class, () -> strategy.deduce(List.of()));

		assertEquals("no objectives are present in the knowledge.", e.getMessage());
		// The failure comes before any manager is chosen, so the strategy never records one.
		assertNull(strategy.objectivesManager);
	}

	@Test
	void noneOrSeveralFamilyGetsTheManagersOfTheKnowledgeSpace() throws Exception {
		List<List<String>> handedOn = new ArrayList<>();
		// A minimal strategy of the none-or-several family whose deduce step only records, per
		// call, each manager's id followed by its plans map.
		class Several extends AbstractDeductionStrategyFromNoneOrSeveralObjectivesManagers {
			Several() throws Exception {
			}

			@Override
			public void doDeduceProcessNoneOrSeveralObjectivesManagers(GJaxbCampaign campaign, GJaxbDeductionModeType mode, String collaboration,
					String knowledgeSpace, List<ObjectivesManager> managers, List<GJaxbProperty> data, GJaxbNode project,
					BlockingQueue<CampaignResult> queue) throws Exception {
				List<String> ids = new ArrayList<>();
				for (ObjectivesManager manager : managers) {
					ids.add(manager.getId() + " " + plans(manager));
				}
				handedOn.add(ids);
			}

			@Override
			public String getName() {
				return "several";
			}

			@Override
			public String getFavoriteDomains() {
				return "";
			}

			@Override
			public String getJavascriptFunction() {
				return "";
			}

			@Override
			public JSONObject getJavascriptFunctionParameters() {
				return new JSONObject();
			}

			@Override
			public String getDescription() {
				return "";
			}
		}
		// A knowledge with one active objective and no manager at all.
		Knowledge withoutManager = new Knowledge("deductionWithoutManager");
		withoutManager.publish(Knowledge.model("""
				{"node":[{"id":"o1","type":"{http://fr.belmerix.gind/collaborative-model}Objective","status":["ACTIVE"]}]}"""));

		// A fresh strategy per knowledge, initialized on that knowledge's clients; nothing else is
		// given: null options, empty data and a null project.
		for (Knowledge knowledge : List.of(KNOWLEDGE, withoutManager)) {
			Several strategy = new Several();
			strategy.initialize(knowledge.core, knowledge.models, null, null, Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE, null);
			strategy.deduceSolution(new GJaxbCampaign(), GJaxbDeductionModeType.ALL_SOLUTIONS, Knowledge.COLLABORATION,
					Knowledge.KNOWLEDGE_SPACE, List.of(), null, new LinkedBlockingQueue<>());
		}

		// The first run gets the example's single manager, with its plans printed in LinkedHashMap
		// order and Float form such as 0.0. The second gets an empty list, so this family builds
		// no default manager where the knowledge has none.
		assertEquals(List.of(List.of("manager {0.0=[Pump out the water], 1.0=[Dry the walls], 2.0=[Restore electricity]}"), List.of()),
				handedOn);
	}
}
