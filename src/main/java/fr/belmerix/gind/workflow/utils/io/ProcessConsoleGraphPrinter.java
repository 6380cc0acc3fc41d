/*
 * Turns a Process into a JGraphT directed graph of SimpleNode vertices and exports it as DOT text;
 * when IN_JUNIT_TEST is set, the graph is also shown in a JGraphXAdapterDemo window. One shared
 * instance is created lazily. Its viewer is made only if the flag is already true at that moment,
 * so the flag must be set before the first getInstance call.
 */
package fr.belmerix.gind.workflow.utils.io;

import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Sequence_Flow;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;

import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.nio.dot.DOTExporter;

public class ProcessConsoleGraphPrinter {

	private static ProcessConsoleGraphPrinter INSTANCE = null;

	public static boolean IN_JUNIT_TEST = false;

	private JGraphXAdapterDemo viewer = null;

	private ProcessConsoleGraphPrinter() {
		if (IN_JUNIT_TEST) {
			this.viewer = new JGraphXAdapterDemo("Process");
		}
	}

	public static ProcessConsoleGraphPrinter getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ProcessConsoleGraphPrinter();
		}
		return INSTANCE;
	}

	public String generateAscii(fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process process)
			throws Exception {
		Graph<SimpleNode, DefaultEdge> g = convertToJGraphT(process);

		// Each vertex's DOT id is its toString text. A vertex whose text an earlier vertex already
		// holds gets " #2", " #3", ... added inside the quotes, so that it stays a vertex of its own.
		Map<SimpleNode, String> ids = new HashMap<SimpleNode, String>();
		// computeIfAbsent stores each vertex's id once, so the edges exported later reuse the id
		// of their endpoints.
		DOTExporter<SimpleNode, DefaultEdge> exporter = new DOTExporter<SimpleNode, DefaultEdge>(v -> ids.computeIfAbsent(v, n -> {
			String id = n.toString();
			for (int rank = 2; ids.containsValue(id); rank++) {
				// For text ending in a quote: if "Pay" in quotes is taken, the next try is "Pay
				// #2", then "Pay #3", always rebuilt from the plain text until one is free.
				id = n.toString().replaceFirst("\"$", " #" + rank + "\"");
			}
			return id;
		}));

		Writer writer = new StringWriter();
		exporter.exportGraph(g, writer);
		if (IN_JUNIT_TEST) {
			viewer.show(g);
		}
		return writer.toString();
	}

	public Graph<SimpleNode, DefaultEdge> convertToJGraphT(fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process process) throws Exception {
		Graph<SimpleNode, DefaultEdge> g = new DefaultDirectedGraph<>(DefaultEdge.class);
		// Maps model ids to vertices so that flows, which name their ends by id, can find them.
		Map<String, SimpleNode> cachesNodes = new HashMap<String, SimpleNode>();

		cachesNodes.put(process.getStartEvent().getId(), new SimpleNode(process.getStartEvent().getName()));
		cachesNodes.put(process.getEndEvent().getId(), new SimpleNode(process.getEndEvent().getName()));
		g.addVertex(cachesNodes.get(process.getStartEvent().getId()));
		g.addVertex(cachesNodes.get(process.getEndEvent().getId()));
		for (Task t : process.getTasks()) {
			cachesNodes.put(t.getModel().getId(), new SimpleNode(t.getName()));
			g.addVertex(cachesNodes.get(t.getModel().getId()));
		}

		// Edges are added in a second pass, once every vertex exists. A flow whose end is neither
		// a task nor the start or end event is skipped by the null checks.
		for (Task t : process.getTasks()) {
			for (Sequence_Flow preT : t.getDirectPredecessors()) {
				if (cachesNodes.get(preT.getModel().getSource().getId()) != null && cachesNodes.get(t.getModel().getId()) != null) {
					g.addEdge(cachesNodes.get(preT.getModel().getSource().getId()), cachesNodes.get(t.getModel().getId()));
				}
			}
			// A flow listed as a successor of one task and a predecessor of another yields one
			// edge, since DefaultDirectedGraph refuses a second edge between the same pair.
			for (Sequence_Flow succT : t.getDirectSuccessors()) {
				if (cachesNodes.get(t.getModel().getId()) != null && cachesNodes.get(succT.getModel().getTarget().getId()) != null) {
					g.addEdge(cachesNodes.get(t.getModel().getId()), cachesNodes.get(succT.getModel().getTarget().getId()));
				}
			}
		}
		return g;
	}
}
