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

	private static final Knowledge KNOWLEDGE = new Knowledge("printerTest");

	static final String TWO_CHECKS = """
			{"node":[
			 {"id":"p","type":"{http://fr.belmerix.gind/collaborative-model}Process","property":[{"name":"name","value":"Ship"}]},
			 {"id":"s","type":"{http://fr.belmerix.gind/collaborative-model}Start_Event","property":[{"name":"name","value":"Start"}]},
			 {"id":"c1","type":"{http://fr.belmerix.gind/collaborative-model}Task","property":[{"name":"name","value":"Check"}]},
			 {"id":"c2","type":"{http://fr.belmerix.gind/collaborative-model}Task","property":[{"name":"name","value":"Check"}]},
			 {"id":"e","type":"{http://fr.belmerix.gind/collaborative-model}End_Event","property":[{"name":"name","value":"End"}]}
			],"edge":[
			 {"id":"g1","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"s","target":"c1"},
			 {"id":"g2","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"c1","target":"c2"},
			 {"id":"g3","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"c2","target":"e"},
			 {"id":"g4","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"s","target":"e"}
			]}""";

	static final String SHIPPING = """
			{"node":[
			 {"id":"p","type":"{http://fr.belmerix.gind/collaborative-model}Process","property":[{"name":"name","value":"Ship"}]},
			 {"id":"s","type":"{http://fr.belmerix.gind/collaborative-model}Start_Event","property":[{"name":"name","value":"Start"}]},
			 {"id":"t1","type":"{http://fr.belmerix.gind/collaborative-model}Task","property":[{"name":"name","value":"Choose transport"}]},
			 {"id":"t2","type":"{http://fr.belmerix.gind/collaborative-model}Task","property":[{"name":"name","value":"Drive \\"big\\" truck to C:\\\\dock"}]},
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

		assertEquals("""
				strict digraph G {
				  "Start";
				  "End";
				  "Choose transport";
				  "Drive \\"big\\" truck to C:\\\\dock";
				  "Start" -> "Choose transport";
				  "Choose transport" -> "Drive \\"big\\" truck to C:\\\\dock";
				  "Drive \\"big\\" truck to C:\\\\dock" -> "End";
				}
				""", ProcessConsoleGraphPrinter.getInstance().generateAscii(process));
		assertEquals(process.toString(), ProcessConsoleGraphPrinter.getInstance().generateAscii(process));
		assertEquals(0, Frame.getFrames().length, "no window outside IN_JUNIT_TEST");
	}

	@Test
	void graphHoldsOneVertexPerTaskAndTheFlowsOfTheTasks() throws Exception {
		UsecaseModelManager ucm = new UsecaseModelManager(KNOWLEDGE.core, KNOWLEDGE.models, null, Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE, null);
		var graph = ProcessConsoleGraphPrinter.getInstance().convertToJGraphT(Process.buildFromGenericModel(Knowledge.model(TWO_CHECKS), ucm, null));

		// the two tasks named "Check" stay two vertices; the direct flow from start to end is not a task flow
		assertEquals(4, graph.vertexSet().size());
		assertEquals(3, graph.edgeSet().size());
	}
}
