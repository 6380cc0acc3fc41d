/*
 * Tests how processes are built, planned, validated, copied and exported, and how tasks are made
 * from functions of the delivery knowledge. Processes are either assembled by hand with link,
 * which wires flows the way the builders do, or built from a flat or nested generic model. Stock
 * nodes in those models are crossed, and subprocess nodes get a scope of their own. Exporting adds
 * conditional flows: the flow after Choose transport gets a condition, and otherwise and bypass
 * flows carry its negation along with the objectives they release. The remaining tests create
 * single task nodes and check their type, belonging, location, line colour and stock or partner
 * data. All tests share one published knowledge, and each builds its own manager through
 * usecase().
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpactedInstance;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.Knowledge;
import fr.belmerix.gind.workflow.deduction.AbstractDeductionStrategy;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Person;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.PartnerFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.StockChain;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.ObjectivesManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.FunctionLinkConditions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Sequence_Flow;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J4: processes built from functions (tasks with their actor, impacted asset and partner) or from a
 * generic model, then planned, copied and exported with their derived conditional flows.
 */
class ProcessTest {

	/**
	 * One store for the whole class. Each test makes a new manager over it, so objects published
	 * by one test (such as YARD) can be seen by the tests that run after it.
	 */
	private static final Knowledge KNOWLEDGE = new Knowledge("processTest");

	/**
	 * The condition expected on the flow leaving Choose transport. FLAT's f2 carries the same
	 * text, and the otherwise scripts negate it.
	 */
	static final String CONDITION = "@transport[Choose transport] == \"Truck\"";

	@BeforeAll
	static void publishKnowledge() throws Exception {
		KNOWLEDGE.publish(Knowledge.modelFromFile("src/test/resources/process/delivery-knowledge.json"));
	}

	static UsecaseModelManager usecase() throws Exception {
		// No human-task service and no project node are given.
		return new UsecaseModelManager(KNOWLEDGE.core, KNOWLEDGE.models, null, Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE, null);
	}

	/** Links two elements the way the process builders do. */
	static Sequence_Flow link(Process process, AbstractProcessGraphModel<?> source, AbstractProcessGraphModel<?> target) throws Exception {
		// The flow is registered in the process and then attached to both ends. Without the
		// attachment, its endpoints would not see the flow as a successor or predecessor.
		Sequence_Flow flow = new Sequence_Flow("SequenceFlow", process.getUcManager(), source, target);
		process.getSequenceFlows().add(flow);
		// The source must be a Start_Event or a Task, and the target an End_Event or a Task. Any
		// other node type makes the cast fail.
		if (source instanceof Start_Event start) {
			start.addDirectSuccessors(flow);
		} else {
			((Task) source).addDirectSuccessors(flow);
		}
		if (target instanceof End_Event end) {
			end.addDirectPredecessors(flow);
		} else {
			((Task) target).addDirectPredecessors(flow);
		}
		return flow;
	}

	static String property(String name, List<GJaxbProperty> properties) {
		GJaxbProperty property = GenericModelHelper.findProperty(name, properties);
		// Returns null when the property is missing, so callers can compare directly or check for
		// absence.
		return property != null ? property.getValue() : null;
	}

	static GJaxbNode.BrokenEdges.BrokenEdge brokenEdge(String type, GJaxbNode node) {
		// The first broken edge of the collaborative type with that name, or null when the node
		// has none. The test at 656 relies on the null case.
		return GenericModelHelper.findFirstBrokenEdgeOfType(GenericModelHelper.collab(type), node.getBrokenEdges().getBrokenEdge());
	}

	@Test
	void deducedProcessIsPlannedCopiedAndExportedWithItsOtherwiseAndBypassFlows() throws Exception {
		UsecaseModelManager ucm = usecase();
		Objective deliver = (Objective) ucm.findNodeInstanceById("o1");
		// A single Plans edge to objective o1, from a new manager, shared by all three tasks.
		Plans plans = new Plans("plans", ucm, new ObjectivesManager("Plan", GJaxbStatusType.ACTIVE, ucm), deliver);
		// f2 is turned into the partner version for o1, which is why the task below is named
		// "Drive truck (Truck 1)".
		Function truck = PartnerFunctions.forObjective((Function) ucm.findNodeInstanceById("f2"), deliver);
		Task choose = new Task("Choose transport", 0f, (Function) ucm.findNodeInstanceById("f1"), plans, false, null);
		Task drive = new Task(truck.getName(), 0f, truck, plans, false, null);
		Task hand = new Task("Hand over", 0f, (Function) ucm.findNodeInstanceById("f3"), plans, true, null);
		// Only Choose transport gets an actor, so it is the only task expected to have an
		// Assigned_To broken edge (target p1).
		choose.setAssignedActor((Person) ucm.findNodeInstanceById("p1"));

		Process process = new Process("Deliver", GJaxbStatusType.ACTIVE, ucm);
		process.addTask(choose);
		process.addTask(drive);
		process.addTask(hand);
		link(process, process.getStartEvent(), choose);
		// The only flow whose source is Choose transport. The condition and the otherwise flow are
		// checked against it.
		Sequence_Flow conditioned = link(process, choose, drive);
		link(process, drive, hand);
		link(process, hand, process.getEndEvent());
		// planify gives each of the three tasks a Plans edge (three are counted below), and
		// validProcess throws if the resulting graph is invalid.
		process.planify();
		AbstractDeductionStrategy.validProcess(process);

		// the tasks: the partner played by the truck driver, the actor, the impacted asset, the objective
		assertEquals("Drive truck (Truck 1)", drive.getName());
		assertTrue(property("requires", drive.getModel().getProperty()).contains("\"id\":\"g1\""));
		// The partner is g1: it appears in the requires property and also sets the task's place
		// id.
		assertEquals("g1", property(Task.PLACE_ID_PROPERTY, drive.getModel().getProperty()));
		assertEquals("p1", brokenEdge("Assigned_To", choose.getModel()).getTargetId());
		// The Created_By broken edge of Hand over holds a satisfies property naming objective o1.
		assertTrue(property("satisfies", brokenEdge("Created_By", hand.getModel()).getEdge().getProperty()).contains("\"value\":\"o1\""));
		assertEquals(3, process.getPlans().size());

		// the exported model: the condition of the Implies link, its otherwise flow and the bypass
		GJaxbGenericModel exported = process.getGenericModel();
		// link created this flow without a condition. It carries CONDITION once the model has been
		// exported.
		assertEquals(CONDITION, property(FunctionLinkConditions.CONDITION_EVALUATION, conditioned.getModel().getProperty()));
		// The otherwise flow reuses the conditioned flow's id with OTHERWISE_SUFFIX and goes
		// straight from Choose transport to the end event, skipping both later tasks.
		GJaxbEdge otherwise = exported.getEdge().stream().filter(e -> e.getId().equals(conditioned.getId() + FunctionLinkConditions.OTHERWISE_SUFFIX)).findFirst().orElseThrow();
		assertEquals(choose.getId(), otherwise.getSource().getId());
		assertEquals(process.getEndEvent().getId(), otherwise.getTarget().getId());
		// Here the script is only the negation, with no commented header. Compare the otherwise
		// test, where released objectives add a header.
		assertEquals("boolean condition = " + CONDITION + ";\nboolean otherwise = !condition;\notherwise;",
				property(FunctionLinkConditions.CONDITION_EVALUATION, otherwise.getProperty()));
		// The bypass id joins the ids of Choose transport and Hand over with "__bypass__", and it
		// uses the same evaluation as the otherwise flow.
		GJaxbEdge bypass = exported.getEdge().stream().filter(e -> e.getId().equals(choose.getId() + "__bypass__" + hand.getId())).findFirst().orElseThrow();
		assertEquals(property(FunctionLinkConditions.CONDITION_EVALUATION, otherwise.getProperty()), property(FunctionLinkConditions.CONDITION_EVALUATION, bypass.getProperty()));

		// the copy: same graph under new ids, each of its flows reaching its registered ends
		Process copy = process.copy();
		assertEquals(process.toString(), copy.toString());
		assertNotEquals(process.getId(), copy.getId());
		assertTrue(copy.getStartEvent().getId().startsWith(process.getStartEvent().getId() + "_cloned"));
		assertEquals(List.of("Choose transport", "Drive truck (Truck 1)", "Hand over"), Arrays.stream(copy.getTasks()).map(Task::getName).toList());
		// There are four flows because only the ones made by link are counted, not the exported
		// otherwise and bypass flows. Each copied flow must be bound to copied ends, never left
		// without a source or target.
		assertEquals(4, copy.getSequenceFlows().size());
		for (Sequence_Flow flow : copy.getSequenceFlows()) {
			assertNotNull(flow.getSource(), flow.toString());
			assertNotNull(flow.getTarget(), flow.toString());
		}
		// The copy is registered in the manager under its new id.
		assertEquals(copy, ucm.findNodeInstanceById(copy.getId()));
		assertEquals(3, copy.getPlans().size());
	}

	@Test
	void otherwiseFlowReleasesTheObjectivesOfTheTasksItSkips() throws Exception {
		UsecaseModelManager ucm = usecase();
		Objective deliver = (Objective) ucm.findNodeInstanceById("o1");
		Plans plans = new Plans("plans", ucm, new ObjectivesManager("Plan", GJaxbStatusType.ACTIVE, ucm), deliver);
		Task choose = new Task("Choose transport", 0f, (Function) ucm.findNodeInstanceById("f1"), plans, false, null);
		// Here the flag is set on Drive truck, which the otherwise flow skips, and planify is
		// never called.
		Task drive = new Task("Drive truck", 0f, (Function) ucm.findNodeInstanceById("f2"), plans, true, null);
		Process process = new Process("Deliver", GJaxbStatusType.ACTIVE, ucm);
		process.addTask(choose);
		process.addTask(drive);
		link(process, process.getStartEvent(), choose);
		Sequence_Flow conditioned = link(process, choose, drive);
		link(process, drive, process.getEndEvent());

		GJaxbEdge otherwise = process.getGenericModel().getEdge().stream()
				.filter(e -> e.getId().equals(conditioned.getId() + FunctionLinkConditions.OTHERWISE_SUFFIX)).findFirst().orElseThrow();
		// The released objectives are stored as JSON: one property list per objective, holding the
		// id o1 and the name "Deliver parcel".
		assertEquals("[[{\"name\":\"id\",\"value\":\"o1\"},{\"name\":\"name\",\"value\":\"Deliver parcel\"}]]",
				property(FunctionLinkConditions.RELEASES_OBJECTIVES, otherwise.getProperty()));
		String condition = property(FunctionLinkConditions.CONDITION_EVALUATION, otherwise.getProperty());
		assertTrue(condition.startsWith("// otherwise: "), condition);
		// The header opens with "// otherwise: " and lists the released objectives as comment
		// lines before the same negation script used above.
		assertTrue(condition.endsWith("//   - Deliver parcel\nboolean condition = " + CONDITION + ";\nboolean otherwise = !condition;\notherwise;"), condition);
	}

	/**
	 * A process whose Load task goes through the stock st both to Drive and to End. Only f2 has a
	 * condition. The doubled backslashes become escaped quotes inside the JSON string.
	 */
	static final String FLAT = """
			{"node":[
			 {"id":"p","type":"{http://fr.belmerix.gind/collaborative-model}Process","property":[{"name":"name","value":"Ship"}]},
			 {"id":"s","type":"{http://fr.belmerix.gind/collaborative-model}Start_Event","property":[{"name":"name","value":"Start"}]},
			 {"id":"t1","type":"{http://fr.belmerix.gind/collaborative-model}Task","property":[{"name":"name","value":"Choose transport"}]},
			 {"id":"t2","type":"{http://fr.belmerix.gind/collaborative-model}Task","property":[{"name":"name","value":"Load"}]},
			 {"id":"st","type":"{http://fr.belmerix.gind/collaborative-model}Stock","property":[{"name":"name","value":"Dock"}]},
			 {"id":"t3","type":"{http://fr.belmerix.gind/collaborative-model}Task","property":[{"name":"name","value":"Drive"}]},
			 {"id":"e","type":"{http://fr.belmerix.gind/collaborative-model}End_Event","property":[{"name":"name","value":"End"}]}
			],"edge":[
			 {"id":"f1","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"s","target":"t1"},
			 {"id":"f2","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"t1","target":"t2",
			  "property":[{"name":"Condition Evaluation","value":"@transport[Choose transport] == \\"Truck\\""}]},
			 {"id":"f3","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"t2","target":"st"},
			 {"id":"f4","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"st","target":"t3"},
			 {"id":"f5","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"st","target":"e"},
			 {"id":"f6","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"t3","target":"e"}
			]}""";

	static List<String> flows(Process process) {
		// One "source->target" string per flow, taken from the model node names and kept in list
		// order.
		return process.getSequenceFlows().stream()
				.map(f -> GenericModelHelper.getName(f.getModel().getSource()) + "->" + GenericModelHelper.getName(f.getModel().getTarget())).toList();
	}

	@Test
	void flatModelKeepsItsConditionsAndCrossesItsStocks() throws Exception {
		UsecaseModelManager ucm = usecase();
		Process process = Process.buildFromGenericModel(Knowledge.model(FLAT), ucm, null);

		// The stock is crossed: Load->Dock plus Dock->Drive and Dock->End become Load->Drive and
		// Load->End. That turns the six edges into five flows.
		assertEquals(List.of("Start->Choose transport", "Choose transport->Load", "Load->Drive", "Load->End", "Drive->End"), flows(process));
		// Index 1 is Choose transport->Load, the flow that kept f2's condition.
		assertEquals(CONDITION, property(FunctionLinkConditions.CONDITION_EVALUATION, process.getSequenceFlows().get(1).getModel().getProperty()));
		assertTrue(process.getPlans().isEmpty(), "the builder adds the tasks without planning them");
		process.planify();
		// Calling planify a second time still leaves three plans, not six. Each one is named
		// "plans_process_" plus the task id and is UNDATED.
		process.planify();
		assertEquals(List.of("plans_process_t1", "plans_process_t2", "plans_process_t3"), process.getPlans().stream().map(Plans::getId).toList());
		assertEquals(Plans.PlansType.UNDATED, process.getPlans().getFirst().getPlansType());
		AbstractDeductionStrategy.validProcess(process);

		// A flow with no source or target makes the same process invalid.
		process.getSequenceFlows().add(new Sequence_Flow("unlinked", ucm));
		assertEquals("Invalid process !!!", assertThrows(Exception.class, () -> AbstractDeductionStrategy.validProcess(process)).getMessage());
	}

	/**
	 * The gateway gw splits toward the subprocess Unload and an extra end event, Cancelled. The
	 * Compose edges place s2, t3 and e2 inside Unload, which gives it a scope with its own start
	 * and end.
	 */
	static final String NESTED = """
			{"node":[
			 {"id":"p","type":"{http://fr.belmerix.gind/collaborative-model}Process","property":[{"name":"name","value":"Ship"}]},
			 {"id":"s","type":"{http://fr.belmerix.gind/collaborative-model}Start_Event","property":[{"name":"name","value":"Start"}]},
			 {"id":"t1","type":"{http://fr.belmerix.gind/collaborative-model}Task","property":[{"name":"name","value":"Choose transport"}]},
			 {"id":"gw","type":"{http://fr.belmerix.gind/collaborative-model}Exclusive_Gateway","property":[{"name":"name","value":"Which?"}]},
			 {"id":"sp","type":"{http://fr.belmerix.gind/collaborative-model}SubProcess_Task","property":[{"name":"name","value":"Unload"}]},
			 {"id":"e","type":"{http://fr.belmerix.gind/collaborative-model}End_Event","property":[{"name":"name","value":"End"}]},
			 {"id":"e9","type":"{http://fr.belmerix.gind/collaborative-model}End_Event","property":[{"name":"name","value":"Cancelled"}]},
			 {"id":"s2","type":"{http://fr.belmerix.gind/collaborative-model}Start_Event","property":[{"name":"name","value":"Start 2"}]},
			 {"id":"t3","type":"{http://fr.belmerix.gind/collaborative-model}Task","property":[{"name":"name","value":"Open doors"}]},
			 {"id":"e2","type":"{http://fr.belmerix.gind/collaborative-model}End_Event","property":[{"name":"name","value":"End 2"}]}
			],"edge":[
			 {"id":"f1","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"s","target":"t1"},
			 {"id":"f2","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"t1","target":"gw"},
			 {"id":"f3","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"gw","target":"sp"},
			 {"id":"f4","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"gw","target":"e9"},
			 {"id":"f5","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"sp","target":"e"},
			 {"id":"f6","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"s2","target":"t3"},
			 {"id":"f7","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"t3","target":"e2"},
			 {"id":"c1","type":"{http://fr.belmerix.gind/uml-model}Compose","mode":"COMPOSITION","source":"s2","target":"sp"},
			 {"id":"c2","type":"{http://fr.belmerix.gind/uml-model}Compose","mode":"COMPOSITION","source":"t3","target":"sp"},
			 {"id":"c3","type":"{http://fr.belmerix.gind/uml-model}Compose","mode":"COMPOSITION","source":"e2","target":"sp"}
			]}""";

	@Test
	void nestedModelGetsOneScopePerSubprocess() throws Exception {
		UsecaseModelManager ucm = usecase();
		Process process = Process.buildNestedFromGenericModel(Knowledge.model(NESTED), ucm);

		// the flow through the gateway reaches the subprocess and, for its extra end event, the end of the scope
		assertEquals(Set.of("Start->Choose transport", "Choose transport->Unload", "Choose transport->End", "Unload->End"), Set.copyOf(flows(process)));
		SubProcess_Task unload = (SubProcess_Task) process.getTasks()[1];
		assertEquals(Set.of("Start 2->Open doors", "Open doors->End 2"), Set.copyOf(flows(unload.getSubProcess())));
		// Without a function, the subprocess counts through its inner task, Open doors. Once f3 is
		// set, it counts as the single task Unload.
		assertEquals(List.of("Choose transport", "Open doors"), AbstractDeductionStrategy.getEffectiveTasks(process).stream().map(Task::getName).toList());
		unload.setFunction((Function) ucm.findNodeInstanceById("f3"));
		assertEquals(List.of("Choose transport", "Unload"), AbstractDeductionStrategy.getEffectiveTasks(process).stream().map(Task::getName).toList());

		// End 2 is retyped as a Task, which leaves the subprocess without an end event, so
		// building the model fails with a message naming Unload.
		String subprocessWithoutEnd = NESTED.replace("}End_Event\",\"property\":[{\"name\":\"name\",\"value\":\"End 2\"", "}Task\",\"property\":[{\"name\":\"name\",\"value\":\"End 2\"");
		Exception noEnd = assertThrows(Exception.class, () -> Process.buildNestedFromGenericModel(Knowledge.model(subprocessWithoutEnd), usecase()));
		assertEquals("No end event in \u00ab Unload \u00bb", noEnd.getMessage());
	}

	@Test
	void taskOfAFunctionFollowsItsType() throws Exception {
		UsecaseModelManager ucm = usecase();
		// f4 makes a Computer task that belongs to its machine m1 and has no Assigned_To edge.
		GJaxbNode sort = Task.createTask((Function) ucm.findNodeInstanceById("f4"), null, null, null, ucm.getIndicatorManager(), KNOWLEDGE.core, Knowledge.COLLABORATION,
				Knowledge.KNOWLEDGE_SPACE, false);
		assertEquals("Computer", property("type", sort.getProperty()));
		assertEquals("m1", brokenEdge("Belongs_To", sort).getTargetId(), "a task run by a machine belongs to it");
		assertNull(brokenEdge("Assigned_To", sort));

		Function fax = (Function) ucm.findNodeInstanceById("f5");
		// f5 has an unknown type, so creation fails with "Operation unknown". f6 has no type
		// property at all and fails with a message naming the function.
		assertTrue(assertThrows(Exception.class, () -> Task.createTask(fax, null, null, null, null, KNOWLEDGE.core, Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE, false))
				.getMessage().startsWith("Operation unknown"));
		Function untyped = (Function) ucm.findNodeInstanceById("f6");
		assertEquals("type property not defined on function: Untyped", assertThrows(Exception.class,
				() -> Task.createTask(untyped, null, null, null, null, KNOWLEDGE.core, Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE, false)).getMessage());
	}

	/**
	 * A territory with a polygon. Its broken Fixed_Onto edge holds the crane, which is a Good
	 * located at a single point inside that polygon.
	 */
	static final String YARD = """
			{"node":[
			 {"id":"yard_c__collab__ks","type":"c:Territory","status":["ACTIVE"],"property":[{"name":"name","value":"Yard"}],
			  "geolocation":{"itemView":[{"multiPolygons":{"polygon":[{"point":[{"latitude":48.0,"longitude":-1.0},
			   {"latitude":48.0,"longitude":-0.8},{"latitude":48.2,"longitude":-0.8},{"latitude":48.0,"longitude":-1.0}]}]}}]},
			  "brokenEdges":{"brokenEdge":[{"edge":{"id":"craneOnYard","type":"c:Fixed_Onto"},"sourceId":"crane","targetId":"yard"}]}},
			 {"id":"crane","type":"c:Good","status":["ACTIVE"],"property":[{"name":"name","value":"Crane"}],
			  "geolocation":{"itemView":[{"point":{"latitude":48.05,"longitude":-0.9}}]}}
			]}""".replace("c:", "{http://fr.belmerix.gind/collaborative-model}");

	@Test
	void taskOnAnAreaStandsAtTheEquipmentFixedOntoIt() throws Exception {
		// This publishes into the shared knowledge, so the yard and the crane stay visible to any
		// test whose manager is made afterwards.
		KNOWLEDGE.publish(Knowledge.model(YARD));
		UsecaseModelManager ucm = usecase();
		GJaxbImpactedInstance yard = new GJaxbImpactedInstance();
		yard.setInstance(new GJaxbImpactedInstance.Instance());
		yard.getInstance().setId("yard");

		// The yard is given as the impacted instance. The task is placed at the crane fixed onto
		// it (48.05, -0.9), not on the territory's polygon, and is stored as the first point of a
		// multi-line.
		GJaxbNode task = Task.createTask((Function) ucm.findNodeInstanceById("f1"), null, null, List.of(yard), ucm.getIndicatorManager(),
				KNOWLEDGE.core, Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE, false);

		GJaxbPointType place = task.getGeolocation().getItemView().getFirst().getMultiLines().getLine().getFirst().getPoint().getFirst();
		assertEquals(List.of(48.05, -0.9), List.of(place.getLatitude(), place.getLongitude()));
		assertEquals(Task.PLACE_ITEM, property(Task.PLACE_KIND_PROPERTY, task.getProperty()));
	}

	@Test
	void actorAssignedToALocatedTaskWithoutLineColoursANewLine() throws Exception {
		UsecaseModelManager ucm = usecase();
		GJaxbNode task = Task.createTask((Function) ucm.findNodeInstanceById("f1"), null, null, null, ucm.getIndicatorManager(),
				KNOWLEDGE.core, Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE, false);
		// The task is given an empty item view and a colour. assignActorToTask must then add a new
		// line, and that line takes the task's colour as its stroke.
		task.setGeolocation(new GJaxbNode.Geolocation());
		task.getGeolocation().getItemView().add(new GJaxbNode.Geolocation.ItemView());
		GenericModelHelper.findProperty("color", task.getProperty(), true).setValue("#336699");

		Task.assignActorToTask((Person) ucm.findNodeInstanceById("p1"), task, KNOWLEDGE.core, Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE);

		assertEquals("#336699", task.getGeolocation().getItemView().getFirst().getMultiLines().getLine().getFirst().getLineDefinition().getStrokeColor());
	}

	@Test
	void stockTakenByAFunctionLeadsToTheFunctionsFillingIt() throws Exception {
		UsecaseModelManager ucm = usecase();
		Function drive = (Function) ucm.findNodeInstanceById("f2");

		// f2 takes 2.0 from stock st1, named Parcels. Sort parcels is the function that fills that
		// stock upstream.
		assertEquals(Map.of("st1", 2.0), StockChain.quantities(drive.getConsumes()));
		assertEquals("Parcels", drive.getConsumes().getStockItems().get(0).getStock().getName());
		assertEquals(Map.of("st1", "Parcels"), StockChain.stocksTaken(drive));
		assertEquals(List.of("Sort parcels"), StockChain.upstreamFunctions(drive).stream().map(Function::getName).toList());
	}

	@Test
	void copiedResourcesHoldEachStockItemOnce() throws Exception {
		Function drive = (Function) usecase().findNodeInstanceById("f2");
		// Copying the consumed resources must not duplicate the single stock item.
		assertEquals(1, drive.getConsumes().copy().getStockItems().size());
	}

	@Test
	void partnerFoundThroughTheConsumersActsOnTheirStockAfterAnObjectivePlayedIt() throws Exception {
		UsecaseModelManager ucm = usecase();
		Function drive = (Function) ucm.findNodeInstanceById("f2");
		// forObjective runs first; after that, the lookup through consumers returns the
		// partner-named function, which acts on the Parcels stock.
		PartnerFunctions.forObjective(drive, (Objective) ucm.findNodeInstanceById("o1"));
		Function forLoading = PartnerFunctions.forConsumers(drive).get(0);
		assertEquals("Drive truck (Truck 1)", forLoading.getName());
		assertEquals(Map.of("st1", "Parcels"), PartnerFunctions.actsOn(forLoading));
	}

	@Test
	void taskKeepsAConceptRowWithoutItsType() throws Exception {
		Function choose = (Function) usecase().findNodeInstanceById("f1");
		// The consumes resource is replaced with a FROM_CONCEPT row whose fromConcept is empty.
		// The created task must still carry that row.
		GenericModelHelper.findProperty("consumes", choose.getModel().getProperty(), true).setValue("{\"resource\":[{\"type\":\"FROM_CONCEPT\",\"fromConcept\":{}}]}");
		GJaxbNode task = Task.createTask(choose, null, null, null, null, KNOWLEDGE.core, Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE, false);
		assertTrue(property("consumes", task.getProperty()).contains("FROM_CONCEPT"));
	}
}
