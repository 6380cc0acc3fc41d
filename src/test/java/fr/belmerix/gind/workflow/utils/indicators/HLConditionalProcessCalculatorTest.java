/*
 * Checks HLConditionalProcessCalculator on a process where Choose transport either leads to Drive
 * truck or, through the negated otherwise flow, straight to the end. process() builds the model
 * with the condition substituted, creates the indicator manager and evaluates each task's
 * duration, so it must run before duration() or outcomes are used. Each Outcome gives the decision
 * that selects it, keyed by task name and variable name, the ids of the executed tasks and the
 * summed indicator range. The candidate values of a variable come from the choices a task declares
 * or from a checkbox, and a condition reading no task variable yields no scenario at all.
 */
package fr.belmerix.gind.workflow.utils.indicators;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.Knowledge;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;
import fr.belmerix.gind.workflow.utils.indicators.HLConditionalProcessCalculator.Outcome;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The outcomes of a process with a conditional branch, one per scenario. */
class HLConditionalProcessCalculatorTest {

	private static final String INDICATORS = """
			[{"concept":"Task","name":"duration"}]""";

	/**
	 * The escaped quotes become plain quotes once the text is put into the JSON, so the condition
	 * compares the variable transport of Choose transport with "Truck".
	 */
	private static final String TRUCK = "@transport[Choose transport] == \\\"Truck\\\"";

	/** Choose transport (1), then Drive truck (between 3 and 5) only when the transport chosen is "Truck"; otherwise the process ends. */
	private static final String PROCESS = """
			{"node":[
			 {"id":"p","type":"{http://fr.belmerix.gind/collaborative-model}Process","status":["ACTIVE"],"property":[{"name":"name","value":"Deliver"}]},
			 {"id":"s","type":"{http://fr.belmerix.gind/collaborative-model}Start_Event","status":["ACTIVE"],"property":[{"name":"name","value":"Start"}]},
			 {"id":"choose","type":"{http://fr.belmerix.gind/collaborative-model}Task","status":["ACTIVE"],"property":[{"name":"name","value":"Choose transport"},
			   {"name":"Task:duration","value":"{\\"theoricValue\\":{\\"precise\\":1}}"}]},
			 {"id":"drive","type":"{http://fr.belmerix.gind/collaborative-model}Task","status":["ACTIVE"],"property":[{"name":"name","value":"Drive truck"},
			   {"name":"Task:duration","value":"{\\"theoricValue\\":{\\"ranges\\":[{\\"min\\":3,\\"max\\":5}]}}"}]},
			 {"id":"e","type":"{http://fr.belmerix.gind/collaborative-model}End_Event","status":["ACTIVE"],"property":[{"name":"name","value":"End"}]}],
			 "edge":[
			 {"id":"f1","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"s","target":"choose"},
			 {"id":"f2","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"choose","target":"drive",
			   "property":[{"name":"Condition Evaluation","value":"CONDITION"}]},
			 {"id":"f2__otherwise","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"choose","target":"e",
			   "property":[{"name":"Condition Evaluation","value":"boolean condition = CONDITION;\\nboolean otherwise = !condition;\\notherwise;"}]},
			 {"id":"f3","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"drive","target":"e"}]}""";

	/** The variable transport of Choose transport, declared with the choices Truck and Boat. */
	private static final String DECLARED_TRANSPORT = """
			[[{"name":"name","value":"transport"},
			  {"name":"metaModel","value":"{\\"type\\":\\"select\\",\\"values\\":{\\"fixedValues\\":{\\"value\\":[{\\"content\\":\\"Truck\\"},{\\"content\\":\\"Boat\\"}]}}}"}]]""";

	/** The output variable done of a function, a checkbox. */
	private static final String CHECKBOX_DONE = """
			[[{"name":"name","value":"done"},{"name":"type","value":"checkbox"},{"name":"defaultValue","value":"false"}]]""";

	private static final Knowledge KNOWLEDGE = new Knowledge("hlConditionalProcessCalculator");

	/**
	 * Set by process(); duration() and the calculator read it.
	 */
	private HLIndicatorManager manager;

	/** The process whose branch to Drive truck holds the condition, its tasks evaluated. */
	private Process process(String condition) throws Exception {
		GJaxbNode project = new GJaxbNode();
		project.setId("project");
		project.getProperty().add(GenericModelHelper.createProperty("indicators", INDICATORS));
		// The project's "indicators" property declares Task:duration, which is why
		// manager.getIndicators() can find it later.
		UsecaseModelManager ucm = new UsecaseModelManager(KNOWLEDGE.core, KNOWLEDGE.models, null, Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE, project);
		manager = ucm.getIndicatorManager();
		// The placeholder is replaced before publishing, so the built flows already hold the real
		// condition.
		GJaxbGenericModel model = KNOWLEDGE.publish(Knowledge.model(PROCESS.replace("CONDITION", condition)));
		Process process = Process.buildFromGenericModel(model, ucm, null);
		// Every task's duration is evaluated here, before outcomes reads it.
		for (Task task : process.getTasks()) {
			manager.evaluateIndicatorOnTask(duration(), task);
		}
		return process;
	}

	private Indicator duration() {
		// Indicators are keyed as concept:name.
		return manager.getIndicators().get("Task:duration");
	}

	@Test
	void eachScenarioOfTheBranchHasItsOwnOutcome() throws Exception {
		Process process = process(TRUCK);

		List<Outcome> outcomes = new HLConditionalProcessCalculator(manager).outcomes(process, List.of(duration()), null);

		assertEquals(2, outcomes.size());
		Outcome byTruck = outcomes.get(0);
		// The decision key is a pair {task name, variable name}, and the first outcome is the
		// Truck choice.
		assertArrayEquals(new String[] { "Choose transport", "transport" }, byTruck.decisions().keySet().iterator().next());
		assertEquals("Truck", byTruck.decisions().values().iterator().next());
		assertEquals(Set.of("choose", "drive"), byTruck.executedTaskIds());
		// Choose (1) plus Drive truck ([3, 5]) gives [1 + 3, 1 + 5] = [4, 6].
		assertArrayEquals(new float[] { 4, 6 }, byTruck.indicators().get("Task:duration"));
		Outcome otherwise = outcomes.get(1);
		assertEquals(Set.of("choose"), otherwise.executedTaskIds());
		// Only Choose transport runs, so the range is its precise 1 on both ends.
		assertArrayEquals(new float[] { 1, 1 }, otherwise.indicators().get("Task:duration"));
		// both scenarios reach the end: the otherwise flow is followed when the branch is not
		assertEquals(List.of(Set.of("s", "choose", "drive", "e"), Set.of("s", "choose", "e")), HLConditionalProcessCalculator.scenarioNodes(process).executed());
		// the process itself ranges over its scenarios
		GJaxbIndicatorValueType overScenarios = manager.interpretFromNode("Task:duration", process, process, null, null);
		assertEquals(1f, overScenarios.getSimulatedValue().getRanges().get(0).getMin());
		assertEquals(6f, overScenarios.getSimulatedValue().getRanges().get(0).getMax());
	}

	@Test
	void theChoicesDeclaredByTheTaskAreTheScenarios() throws Exception {
		Process process = process(TRUCK);
		// Replacing Choose transport's Output Properties with a select declaring Truck and Boat
		// makes these the candidates, in that declared order.
		GenericModelHelper.findProperty("Output Properties", process.getTasks()[0].getModel().getProperty(), true).setValue(DECLARED_TRANSPORT);

		List<Outcome> outcomes = new HLConditionalProcessCalculator(manager).outcomes(process, List.of(duration()), null);

		assertEquals(List.of("Truck", "Boat"), outcomes.stream().map(outcome -> outcome.decisions().values().iterator().next()).toList());
	}

	@Test
	void aCheckboxOfTheFunctionOfTheTaskIsTrueOrFalse() throws Exception {
		// The condition now reads done, a variable declared by a function rather than by a select.
		Process process = process("@done[Choose transport] == true");
		Task choose = process.getTasks()[0];
		// A Human function whose Output Variables Declaration holds the checkbox done.
		Function function = new Function("Choose transport", GJaxbStatusType.ACTIVE, choose.getUcManager(),
				GenericModelHelper.createProperty("type", "Human"), GenericModelHelper.createProperty("Output Variables Declaration", CHECKBOX_DONE));
		Task fromFunction = new Task("Choose transport", 0f, function, null, true, null);
		choose.getModel().getProperty().add(GenericModelHelper.findProperty("Output Properties", fromFunction.getModel().getProperty()));

		List<Outcome> outcomes = new HLConditionalProcessCalculator(manager).outcomes(process, List.of(duration()), null);

		// A checkbox gives two candidates, "true" then "false", and only "true" sends the process
		// through Drive truck.
		assertEquals(List.of("true", "false"), outcomes.stream().map(outcome -> outcome.decisions().values().iterator().next()).toList());
		assertEquals(List.of(Set.of("choose", "drive"), Set.of("choose")), outcomes.stream().map(Outcome::executedTaskIds).toList());
	}

	@Test
	void aConditionReadingNoTaskVariableHasNoScenario() throws Exception {
		// source.name reads no @variable of a task, so there is nothing to enumerate.
		Process process = process("source.name == \\\"Choose transport\\\"");

		assertNull(new HLConditionalProcessCalculator(manager).outcomes(process, List.of(duration()), null));
		assertNull(HLConditionalProcessCalculator.scenarioNodes(process));
		// the process cannot be measured: -1
		assertEquals(-1f, manager.interpretFromNode("Task:duration", process, process, null, null).getTheoricValue().getPrecise());
	}
}
