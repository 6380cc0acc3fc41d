/*
 * Turns a small JSON process model (start, two tasks, end, chained by three sequence flows) into a
 * Process through a UsecaseModelManager, and checks the DOT text that
 * ProcessConsoleGraphPrinter.generateAscii gives for it. The first test fixes the exact text,
 * requires process.toString() to give the same text, and requires that no AWT Frame was created.
 * The second test gives both tasks one name and expects them to stay two vertices.
 */
package fr.belmerix.gind.workflow.utils.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.belmerix.gind.workflow.Knowledge;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process;

import java.awt.Frame;

import org.junit.jupiter.api.Test;

/**
 * J6: the DOT text of a process, its vertices named after the tasks.
 */
class ProcessConsoleGraphPrinterTest {

	/**
	 * A single static Knowledge serves both tests; each test still builds its own
	 * UsecaseModelManager from its core and models.
	 */
	private static final Knowledge KNOWLEDGE = new Knowledge("printerTest");

	/**
	 * The edges point at the node ids s, t1, t2 and e, while the vertices in the expected DOT text
	 * come from each node's "name" property. The second test edits this text with String.replace,
	 * which works because "Choose transport" and "Drive truck" each occur only once, in their name
	 * property.
	 */
	static final String SHIPPING = """
			{"node":[
			 {"id":"p","type":"{http://fr.belmerix.gind/collaborative-model}Process","property":[{"name":"name","value":"Ship"}]},
			 {"id":"s","type":"{http://fr.belmerix.gind/collaborative-model}Start_Event","property":[{"name":"name","value":"Start"}]},
			 {"id":"t1","type":"{http://fr.belmerix.gind/collaborative-model}Task","property":[{"name":"name","value":"Choose transport"}]},
			 {"id":"t2","type":"{http://fr.belmerix.gind/collaborative-model}Task","property":[{"name":"name","value":"Drive truck"}]},
			 {"id":"e","type":"{http://fr.belmerix.gind/collaborative-model}End_Event","property":[{"name":"name","value":"End"}]}
			],"edge":[
			 {"id":"f1","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"s","target":"t1"},
			 {"id":"f2","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"t1","target":"t2"},
			 {"id":"f3","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"t2","target":"e"}
			]}""";

	@Test
	void processIsPrintedAsDotText() throws Exception {
		UsecaseModelManager ucm = new UsecaseModelManager(KNOWLEDGE.core, KNOWLEDGE.models, null, Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE, null);
		Process process = Process.buildFromGenericModel(Knowledge.model(SHIPPING), ucm, null);

		// The assertion fixes the order: start and end vertices first, then the tasks, then one
		// edge per sequence flow in the order f1, f2, f3. A printer that emits the same graph in
		// another order fails here.
		assertEquals("""
				strict digraph G {
				  "Start";
				  "End";
				  "Choose transport";
				  "Drive truck";
				  "Start" -> "Choose transport";
				  "Choose transport" -> "Drive truck";
				  "Drive truck" -> "End";
				}
				""", ProcessConsoleGraphPrinter.getInstance().generateAscii(process));
		// toString() of a Process must match the printer's output exactly, so a change to either
		// format has to be made in both.
		assertEquals(process.toString(), ProcessConsoleGraphPrinter.getInstance().generateAscii(process));
		// Frame.getFrames() lists every Frame this application created, so the check fails if
		// building or printing the process created any window.
		assertEquals(0, Frame.getFrames().length, "no window outside IN_JUNIT_TEST");
	}

	@Test
	void tasksOfTheSameNameStayTwoVertices() throws Exception {
		UsecaseModelManager ucm = new UsecaseModelManager(KNOWLEDGE.core, KNOWLEDGE.models, null, Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE, null);
		// Both task names become "Check", which leaves two nodes with equal names but different
		// ids (t1 and t2).
		Process process = Process.buildFromGenericModel(Knowledge.model(SHIPPING.replace("Choose transport", "Check").replace("Drive truck", "Check")), ucm, null);

		// A strict DOT digraph treats vertices with the same quoted name as one vertex, so without
		// the " #2" suffix t1 and t2 would merge and the edge between them would become a
		// self-loop. The later task, t2, is the one that gets the suffix.
		assertEquals("""
				strict digraph G {
				  "Start";
				  "End";
				  "Check";
				  "Check #2";
				  "Start" -> "Check";
				  "Check" -> "Check #2";
				  "Check #2" -> "End";
				}
				""", ProcessConsoleGraphPrinter.getInstance().generateAscii(process));
	}
}
