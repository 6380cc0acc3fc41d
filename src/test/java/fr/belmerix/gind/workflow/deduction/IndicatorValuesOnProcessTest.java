/*
 * Builds small processes from generic-model JSON, publishes them and checks the Function indicator
 * values AbstractDeductionStrategy computes for a process from its tasks. The cases are nested
 * sub-processes, each aggregation type, an empty process, cases refused, and a real value set
 * beside the computed one. Each test makes a UsecaseModelManager whose project declares the
 * indicators in play and builds a Process from the published model. It then runs the computation
 * and reads back the simulated value stored as JSON in the node's indicator property.
 */
package fr.belmerix.gind.workflow.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbSimulatedValue;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.IndicatorValueHelper;
import fr.belmerix.gind.workflow.Knowledge;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.SubProcess_Task;
import fr.belmerix.gind.workflow.utils.indicators.HLIndicatorManager;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The indicators of the Function concept computed on a process from its tasks (AbstractDeductionStrategy.setIndicatorValuesOn…). */
class IndicatorValuesOnProcessTest {

	/**
	 * Namespace prefix of the collaborative types, used only by task(); the JSON constants spell
	 * it out in full.
	 */
	private static final String C = "{http://fr.belmerix.gind/collaborative-model}";

	/** Dismantle (2), then the sub-process Weld parts: Weld ([1, 3]), then Cool down (a Sleep of 2500 ms). */
	private static final String NESTED = """
			{"node":[
			 {"id":"np","type":"{http://fr.belmerix.gind/collaborative-model}Process","status":["ACTIVE"],"property":[{"name":"name","value":"Repair"}]},
			 {"id":"ns","type":"{http://fr.belmerix.gind/collaborative-model}Start_Event","status":["ACTIVE"],"property":[{"name":"name","value":"Start"}]},
			 {"id":"nt","type":"{http://fr.belmerix.gind/collaborative-model}Task","status":["ACTIVE"],"property":[{"name":"name","value":"Dismantle"},
			   {"name":"Function:duration","value":"{\\"theoricValue\\":{\\"precise\\":2}}"}]},
			 {"id":"sp","type":"{http://fr.belmerix.gind/collaborative-model}SubProcess_Task","status":["ACTIVE"],"property":[{"name":"name","value":"Weld parts"}]},
			 {"id":"ss","type":"{http://fr.belmerix.gind/collaborative-model}Start_Event","status":["ACTIVE"],"property":[{"name":"name","value":"Start weld"}]},
			 {"id":"weld","type":"{http://fr.belmerix.gind/collaborative-model}Task","status":["ACTIVE"],"property":[{"name":"name","value":"Weld"},
			   {"name":"Function:duration","value":"{\\"theoricValue\\":{\\"ranges\\":[{\\"min\\":1,\\"max\\":3}]}}"}]},
			 {"id":"cool","type":"{http://fr.belmerix.gind/collaborative-model}Task","status":["ACTIVE"],"property":[{"name":"name","value":"Cool down"},
			   {"name":"operation","value":"Sleep"},{"name":"time in ms","value":"2500"}]},
			 {"id":"se","type":"{http://fr.belmerix.gind/collaborative-model}End_Event","status":["ACTIVE"],"property":[{"name":"name","value":"End weld"}]},
			 {"id":"ne","type":"{http://fr.belmerix.gind/collaborative-model}End_Event","status":["ACTIVE"],"property":[{"name":"name","value":"End"}]}],
			 "edge":[
			 {"id":"nf1","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"ns","target":"nt"},
			 {"id":"nf2","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"nt","target":"sp"},
			 {"id":"nf3","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"sp","target":"ne"},
			 {"id":"sf1","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"ss","target":"weld"},
			 {"id":"sf2","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"weld","target":"cool"},
			 {"id":"sf3","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"cool","target":"se"},
			 {"id":"c1","type":"{http://fr.belmerix.gind/uml-model}Compose","mode":"COMPOSITION","source":"ss","target":"sp"},
			 {"id":"c2","type":"{http://fr.belmerix.gind/uml-model}Compose","mode":"COMPOSITION","source":"weld","target":"sp"},
			 {"id":"c3","type":"{http://fr.belmerix.gind/uml-model}Compose","mode":"COMPOSITION","source":"cool","target":"sp"},
			 {"id":"c4","type":"{http://fr.belmerix.gind/uml-model}Compose","mode":"COMPOSITION","source":"se","target":"sp"}]}""";

	/** Two branches from the start: A (2), and B (5) then C (1). */
	private static final String BRANCHES = """
			{"node":[
			 {"id":"bp","type":"{http://fr.belmerix.gind/collaborative-model}Process","status":["ACTIVE"],"property":[{"name":"name","value":"Inspect"}]},
			 {"id":"bs","type":"{http://fr.belmerix.gind/collaborative-model}Start_Event","status":["ACTIVE"],"property":[{"name":"name","value":"Start"}]},
			 %s, %s, %s,
			 {"id":"be","type":"{http://fr.belmerix.gind/collaborative-model}End_Event","status":["ACTIVE"],"property":[{"name":"name","value":"End"}]}],
			 "edge":[
			 {"id":"bf1","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"bs","target":"a"},
			 {"id":"bf2","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"a","target":"be"},
			 {"id":"bf3","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"bs","target":"b"},
			 {"id":"bf4","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"b","target":"c"},
			 {"id":"bf5","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"c","target":"be"}]}""".formatted(task("a", 2), task("b", 5), task("c", 1));

	/**
	 * A start event joined straight to the end event, with no task in between.
	 */
	private static final String EMPTY = """
			{"node":[
			 {"id":"p0","type":"{http://fr.belmerix.gind/collaborative-model}Process","status":["ACTIVE"],"property":[{"name":"name","value":"Nothing"}]},
			 {"id":"s0","type":"{http://fr.belmerix.gind/collaborative-model}Start_Event","status":["ACTIVE"],"property":[{"name":"name","value":"Start"}]},
			 {"id":"e0","type":"{http://fr.belmerix.gind/collaborative-model}End_Event","status":["ACTIVE"],"property":[{"name":"name","value":"End"}]}],
			 "edge":[
			 {"id":"f0","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"s0","target":"e0"}]}""";

	/** Drive truck's function is implied by Choose transport's only when the transport chosen is "Truck". */
	private static final String GUARDED = """
			{"node":[
			 {"id":"F1","type":"{http://fr.belmerix.gind/collaborative-model}Function","status":["ACTIVE"],"property":[{"name":"name","value":"Choose transport"}]},
			 {"id":"F2","type":"{http://fr.belmerix.gind/collaborative-model}Function","status":["ACTIVE"],"property":[{"name":"name","value":"Drive truck"}]},
			 {"id":"gp","type":"{http://fr.belmerix.gind/collaborative-model}Process","status":["ACTIVE"],"property":[{"name":"name","value":"Deliver"}]},
			 {"id":"gs","type":"{http://fr.belmerix.gind/collaborative-model}Start_Event","status":["ACTIVE"],"property":[{"name":"name","value":"Start"}]},
			 {"id":"gt1","type":"{http://fr.belmerix.gind/collaborative-model}Task","status":["ACTIVE"],"property":[{"name":"name","value":"Choose transport"}]},
			 {"id":"gt2","type":"{http://fr.belmerix.gind/collaborative-model}Task","status":["ACTIVE"],"property":[{"name":"name","value":"Drive truck"}]},
			 {"id":"ge","type":"{http://fr.belmerix.gind/collaborative-model}End_Event","status":["ACTIVE"],"property":[{"name":"name","value":"End"}]}],
			 "edge":[
			 {"id":"i1","type":"{http://fr.belmerix.gind/collaborative-model}Implies","source":"F1","target":"F2",
			   "property":[{"name":"Condition Evaluation","value":"@transport[Choose transport] == \\"Truck\\""}]},
			 {"id":"gf1","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"gs","target":"gt1"},
			 {"id":"gf2","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"gt1","target":"gt2"},
			 {"id":"gf3","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"gt2","target":"ge"}]}""";

	/**
	 * One governance for all tests; each test publishes its own model into it before building the
	 * process.
	 */
	private static final Knowledge KNOWLEDGE = new Knowledge("indicatorValuesOnProcess");

	/** A task whose four indicators have the same theoric value. */
	private static String task(String id, float value) {
		// Template for one indicator property, with %s taking the indicator name; the value is
		// itself JSON, so its quotes are escaped twice. For task("a", 2) the float prints as 2.0,
		// giving a theoricValue with precise 2.0 for each of duration, delay, wait and
		// reliability.
		String property = "{\"name\":\"Function:%s\",\"value\":\"{\\\"theoricValue\\\":{\\\"precise\\\":" + value + "}}\"}";
		// The task is named after its id, and in BRANCHES the three results fill the %s slots in
		// the order a, b, c.
		return "{\"id\":\"" + id + "\",\"type\":\"" + C + "Task\",\"status\":[\"ACTIVE\"],\"property\":[{\"name\":\"name\",\"value\":\"" + id + "\"},"
				+ property.formatted("duration") + "," + property.formatted("delay") + "," + property.formatted("wait") + "," + property.formatted("reliability") + "]}";
	}

	/**
	 * Indicators are declared on the project node as a JSON list of concept and name, optionally
	 * with an aggregation type or a default uncertainty mode; the manager is built over that
	 * project.
	 */
	private static UsecaseModelManager manager(String indicators) throws Exception {
		GJaxbNode project = new GJaxbNode();
		project.setId("project");
		project.getProperty().add(GenericModelHelper.createProperty("indicators", indicators));
		return new UsecaseModelManager(KNOWLEDGE.core, KNOWLEDGE.models, null, Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE, project);
	}

	/** The simulated value of the node's indicator: "2.0" when precise, "1.0..3.0" for a range. */
	private static String simulated(AbstractCollaborativeNodeModel<?> node, String indicatorId) {
		// Looks up the node's property named after the indicator id, parses its JSON into an
		// indicator value and keeps only the simulated part.
		GJaxbSimulatedValue value = IndicatorValueHelper.parseIndicatorValue(GenericModelHelper.findProperty(indicatorId, node.getModel().getProperty()).getValue()).getSimulatedValue();
		// Only the first range is printed, min and max joined by two dots, as in 3.5..5.5.
		return value.isSetPrecise() ? String.valueOf(value.getPrecise()) : value.getRanges().get(0).getMin() + ".." + value.getRanges().get(0).getMax();
	}

	@Test
	void aNestedProcessAddsUpItsSubProcess() throws Exception {
		// Duration is declared without an aggregation type; the values expected below add the
		// tasks up.
		UsecaseModelManager ucm = manager("""
				[{"concept":"Function","name":"duration"}]""");
		// Built with the nested builder; the Compose edges place Start weld, Weld, Cool down and
		// End weld inside Weld parts.
		Process process = Process.buildNestedFromGenericModel(KNOWLEDGE.publish(Knowledge.model(NESTED)), ucm);

		AbstractDeductionStrategy.setIndicatorValuesOnNestedProcess(process, ucm.getIndicatorManager());

		// Tasks are taken in flow order: Dismantle at 0 and Weld parts at 1, and inside the
		// sub-process Weld at 0 and Cool down at 1.
		SubProcess_Task weldParts = (SubProcess_Task) process.getTasks()[1];
		assertEquals("2.5", simulated(weldParts.getSubProcess().getTasks()[1], "Function:duration"), "a Sleep task without duration lasts its delay");
		// Weld [1, 3] plus Cool down 2.5 gives [3.5, 5.5] for the sub-process, and adding
		// Dismantle's 2 gives [5.5, 7.5] for the whole process.
		assertEquals("3.5..5.5", simulated(weldParts, "Function:duration"));
		assertEquals("5.5..7.5", simulated(process, "Function:duration"));
	}

	@Test
	void eachAggregationFollowsItsOwnRule() throws Exception {
		// Every task of BRANCHES carries the same value for all four indicators: A 2, B 5 and C 1.
		UsecaseModelManager ucm = manager("""
				[{"concept":"Function","name":"duration","aggregationType":"CUMULATIVE"},
				 {"concept":"Function","name":"delay","aggregationType":"MAXBYPATH"},
				 {"concept":"Function","name":"wait","aggregationType":"MINBYPATH"},
				 {"concept":"Function","name":"reliability","aggregationType":"MULTIPLICATIVE"}]""");
		Process process = Process.buildFromGenericModel(KNOWLEDGE.publish(Knowledge.model(BRANCHES)), ucm, null);

		AbstractDeductionStrategy.setIndicatorValuesOnProcess(process, ucm.getIndicatorManager());

		// Worked numbers: cumulative 2 + 5 + 1 = 8; path A gives 2 and path B then C gives 6, so
		// the maximum is 6 and the minimum 2; multiplicative 2 x 5 x 1 = 10.
		assertEquals("8.0", simulated(process, "Function:duration"), "every task counts once");
		assertEquals("6.0", simulated(process, "Function:delay"), "the longest path: B then C");
		assertEquals("2.0", simulated(process, "Function:wait"), "the shortest path: A");
		assertEquals("10.0", simulated(process, "Function:reliability"), "the product over the tasks");
	}

	@Test
	void aProcessWithoutTasksIsWorthZero() throws Exception {
		// Cost has no value on any task, and its RANGES_FIXED mode makes the empty result a range
		// rather than a precise number.
		UsecaseModelManager ucm = manager("""
				[{"concept":"Function","name":"duration"},
				 {"concept":"Function","name":"cost","defaultUncertainlyMode":"RANGES_FIXED"}]""");
		Process process = Process.buildFromGenericModel(KNOWLEDGE.publish(Knowledge.model(EMPTY)), ucm, null);

		AbstractDeductionStrategy.setIndicatorValuesOnProcess(process, ucm.getIndicatorManager());

		// With no task, the precise indicator is 0.0 and the ranged one is the range 0.0..0.0.
		assertEquals("0.0", simulated(process, "Function:duration"));
		assertEquals("0.0..0.0", simulated(process, "Function:cost"));
	}

	@Test
	void aProcessWithInputsOrConditionalFunctionLinksIsNotCalculable() throws Exception {
		UsecaseModelManager ucm = manager("""
				[{"concept":"Function","name":"duration"}]""");
		HLIndicatorManager indicatorManager = ucm.getIndicatorManager();
		// GUARDED links function F1 to F2 by an Implies edge whose condition tests the transport
		// chosen in Choose transport.
		Process guarded = Process.buildFromGenericModel(KNOWLEDGE.publish(Knowledge.model(GUARDED)), ucm, null);
		// Tasks 0 and 1 are Choose transport and Drive truck; they get functions F1 and F2, which
		// the conditional Implies edge joins.
		guarded.getTasks()[0].setFunction((Function) ucm.findNodeInstanceById("F1"));
		guarded.getTasks()[1].setFunction((Function) ucm.findNodeInstanceById("F2"));
		Process withInputs = Process.buildFromGenericModel(KNOWLEDGE.publish(Knowledge.model(EMPTY)), ucm, null);
		// The start event of this otherwise empty process gets an Input Properties value, a JSON
		// list of property lists that declares an input named transport.
		withInputs.getStartEvent().getModel().getProperty().add(GenericModelHelper.createProperty("Input Properties", "[[{\"name\":\"name\",\"value\":\"transport\"}]]"));

		// the condition of the link is copied onto the flow entering Drive truck only when the model of the process is made
		assertEquals("Impossible to calculate indicators on process !!!", assertThrows(Exception.class, () -> AbstractDeductionStrategy.setIndicatorValuesOnProcess(guarded, indicatorManager)).getMessage());
		// Both refusals share one message, whether the cause is a conditional link between the
		// tasks' functions or inputs on the start event.
		assertEquals("Impossible to calculate indicators on process !!!", assertThrows(Exception.class, () -> AbstractDeductionStrategy.setIndicatorValuesOnProcess(withInputs, indicatorManager)).getMessage());
	}

	@Test
	void aRealValueJoinsTheValueComputedFromTheTasks() throws Exception {
		// No aggregation type, so the tasks add up as in the nested test: 2 + 5 + 1 = 8 before the
		// change below.
		UsecaseModelManager ucm = manager("""
				[{"concept":"Function","name":"duration"}]""");
		Process process = Process.buildFromGenericModel(KNOWLEDGE.publish(Knowledge.model(BRANCHES)), ucm, null);
		HLIndicatorManager indicatorManager = ucm.getIndicatorManager();
		GJaxbTheoricValue longer = new GJaxbTheoricValue();
		longer.setPrecise(4f);

		// Gives task A, at index 0, a theoric value of 4; the test then reads the process value
		// with no setIndicatorValuesOnProcess call and expects 4 + 5 + 1 = 10.
		indicatorManager.setTheoricValue("Function:duration", process.getTasks()[0], process, longer);
		// A measured value of 9.5 for the whole process.
		indicatorManager.setRealValue("Function:duration", process, process, 9.5f);

		// The real value is stored as realValue in the same JSON property, while the simulated
		// value stays the one computed from the tasks.
		assertEquals(9.5f, new JSONObject(GenericModelHelper.findProperty("Function:duration", process.getModel().getProperty()).getValue()).getFloat("realValue"));
		assertEquals("10.0", simulated(process, "Function:duration"), "A now lasts 4");
		// A real value can be set on the process but not on a start event, and the message names
		// the type of the refused node.
		assertEquals("Impossible to set real value on node : {http://fr.belmerix.gind/collaborative-model}Start_Event",
				assertThrows(Exception.class, () -> indicatorManager.setRealValue("Function:duration", process.getStartEvent(), process, 1f)).getMessage());
	}
}
