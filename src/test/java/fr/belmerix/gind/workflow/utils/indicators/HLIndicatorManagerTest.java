/*
 * Checks that HLIndicatorManager evaluates Task indicators in FUNCTION mode, whose expression is
 * code that can read a task property, another indicator or the task's function. Each test gets a
 * fresh process and manager from buildProcess. evaluate() first runs evaluateIndicatorOnTask,
 * which stores the result on the task, and then reads it back through interpretFromNode. The
 * remaining tests cover a results object with no path, which gives an empty value, and code that
 * fails to parse, which throws and leaves the stored value without a simulated part.
 */
package fr.belmerix.gind.workflow.utils.indicators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbSimulatedValue;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.IndicatorValueHelper;
import fr.belmerix.gind.workflow.Knowledge;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;

import java.util.NoSuchElementException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Indicators of tasks defined by KPIL function code, evaluated by HLIndicatorManager. */
class HLIndicatorManagerTest {

	/**
	 * duration and setup take their values from the task properties; the rest compute theirs, and
	 * broken's expression lacks an operand after the multiplication.
	 */
	private static final String INDICATORS = """
			[{"concept":"Task","name":"duration"},
			 {"concept":"Task","name":"setup"},
			 {"concept":"Task","name":"cost","defaultUncertainlyMode":"FUNCTION",
			  "expression":"{ return this.getPropertyNumber(\\"rate\\") * this.getIndicator(\\"Task:duration\\"); }"},
			 {"concept":"Task","name":"broken","defaultUncertainlyMode":"FUNCTION",
			  "expression":"{ return this.getPropertyNumber(\\"rate\\") * ; }"},
			 {"concept":"Task","name":"grade","defaultUncertainlyMode":"FUNCTION",
			  "expression":"{ if (this.getPropertyNumber(\\"rate\\") > 2) { return 1; } else { return 2; } }"},
			 {"concept":"Task","name":"guarded","defaultUncertainlyMode":"FUNCTION",
			  "expression":"{ if (this.getFunction() != null && this.getFunction().getPropertyNumber(\\"rate\\") > 2) { return 1; } else { return 2; } }"},
			 {"concept":"Task","name":"refund","defaultUncertainlyMode":"FUNCTION",
			  "expression":"{ return -(this.getPropertyNumber(\\"rate\\") - 5); }"}]""";

	/** Weld (rate 2.5, duration 4, setup 1), then Grind (duration between 2 and 4, setup 1). */
	private static final String PROCESS = """
			{"node":[
			 {"id":"p","type":"{http://fr.belmerix.gind/collaborative-model}Process","status":["ACTIVE"],"property":[{"name":"name","value":"Repair"}]},
			 {"id":"s","type":"{http://fr.belmerix.gind/collaborative-model}Start_Event","status":["ACTIVE"],"property":[{"name":"name","value":"Start"}]},
			 {"id":"weld","type":"{http://fr.belmerix.gind/collaborative-model}Task","status":["ACTIVE"],"property":[{"name":"name","value":"Weld"},{"name":"rate","value":"2.5"},
			   {"name":"Task:duration","value":"{\\"theoricValue\\":{\\"precise\\":4}}"},{"name":"Task:setup","value":"{\\"theoricValue\\":{\\"precise\\":1}}"}]},
			 {"id":"grind","type":"{http://fr.belmerix.gind/collaborative-model}Task","status":["ACTIVE"],"property":[{"name":"name","value":"Grind"},
			   {"name":"Task:duration","value":"{\\"theoricValue\\":{\\"ranges\\":[{\\"min\\":2,\\"max\\":4}]}}"},{"name":"Task:setup","value":"{\\"theoricValue\\":{\\"precise\\":1}}"}]},
			 {"id":"e","type":"{http://fr.belmerix.gind/collaborative-model}End_Event","status":["ACTIVE"],"property":[{"name":"name","value":"End"}]}],
			 "edge":[
			 {"id":"f1","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"s","target":"weld"},
			 {"id":"f2","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"weld","target":"grind"},
			 {"id":"f3","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"grind","target":"e"}]}""";

	private static final Knowledge KNOWLEDGE = new Knowledge("hlIndicatorManager");

	/**
	 * Rebuilt before every test together with manager.
	 */
	private Process process;
	private HLIndicatorManager manager;

	@BeforeEach
	void buildProcess() throws Exception {
		GJaxbNode project = new GJaxbNode();
		project.setId("project");
		project.getProperty().add(GenericModelHelper.createProperty("indicators", INDICATORS));
		UsecaseModelManager ucm = new UsecaseModelManager(KNOWLEDGE.core, KNOWLEDGE.models, null, Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE, project);
		// The model is published and built again for each test, so values stored by one test do
		// not reach the next.
		process = Process.buildFromGenericModel(KNOWLEDGE.publish(Knowledge.model(PROCESS)), ucm, null);
		manager = ucm.getIndicatorManager();
	}

	/**
	 * The evaluation must come first: interpretFromNode reads what it stored on the task.
	 */
	private GJaxbIndicatorValueType evaluate(String indicatorId, Task task) throws Exception {
		manager.evaluateIndicatorOnTask(manager.getIndicators().get(indicatorId), task);
		return manager.interpretFromNode(indicatorId, task, process, null, null);
	}

	@Test
	void functionCodeReadsAPropertyAndAnotherIndicatorOfTheTask() throws Exception {
		Task weld = process.getTasks()[0];

		// Weld's rate 2.5 times its duration 4 gives 10.
		assertEquals(10f, evaluate("Task:cost", weld).getSimulatedValue().getPrecise());
	}

	/**
	 * grade returns from inside a branch; guarded calls the task's function only when it has one,
	 * and Weld has none; refund negates a negative value.
	 */
	@ParameterizedTest
	@CsvSource({ "Task:grade, 1", "Task:guarded, 2", "Task:refund, 2.5" })
	void functionCodeGivesTheValueItReturns(String indicatorId, float expected) throws Exception {
		Task weld = process.getTasks()[0];

		// grade: 2.5 > 2 gives 1; guarded: Weld has no function, so the else branch gives 2;
		// refund: -(2.5 - 5) = 2.5.
		assertEquals(expected, evaluate(indicatorId, weld).getSimulatedValue().getPrecise());
	}

	@Test
	void noPathCarryingTheIndicatorGivesAnEmptyValue() {
		// A freshly created results object has no path carrying Task:duration.
		GJaxbSimulatedValue value = new HLEmbeddedProcessCalculatorResults().getMaxMin_MaxMax("Task:duration");

		assertFalse(value.isSetPrecise() || value.isSetRanges());
	}

	@Test
	void functionCodeThatDoesNotParseIsNotEvaluated() throws Exception {
		Task weld = process.getTasks()[0];

		// the parser gives no method declaration, and evaluateIndicatorOnTask takes it without looking
		assertThrows(NoSuchElementException.class, () -> evaluate("Task:broken", weld));
		// The value stored under Task:broken on Weld's model after the failed evaluation holds the
		// function code but no simulated value.
		GJaxbIndicatorValueType kept = IndicatorValueHelper.parseIndicatorValue(GenericModelHelper.findProperty("Task:broken", weld.getModel().getProperty()).getValue());
		assertTrue(kept.getTheoricValue().isSetFunctionCode());
		assertFalse(kept.isSetSimulatedValue());
	}
}
