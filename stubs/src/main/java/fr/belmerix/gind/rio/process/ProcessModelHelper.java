// Stand-in for the platform's ProcessModelHelper (shape tests on a process model): only the members this library calls.
package fr.belmerix.gind.rio.process;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.rio.PluginCollaborativeModel;

/**
 * Tests on the sequence flows of a process model: the collaborative-model Sequence_Flow edges
 * that have both a source and a target (nodes are told apart by id).
 */
public class ProcessModelHelper {

	private static final QName SEQUENCE_FLOW = new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Sequence_Flow");

	/** Name of the sequence-flow property holding a branch condition. */
	private static final String CONDITION_PROPERTY = "Condition Evaluation";

	/** True when a sequence flow carries a non-blank "Condition Evaluation" property. */
	public static boolean containsConditionalExpression(GJaxbGenericModel model) {
		for (GJaxbEdge edge : sequenceFlows(model)) {
			for (GJaxbProperty p : edge.getProperty()) {
				if (CONDITION_PROPERTY.equals(p.getName()) && p.getValue() != null && !p.getValue().isBlank()) {
					return true;
				}
			}
		}
		return false;
	}

	/** True when the sequence flows form a cycle (a flow from a node to itself included). */
	public static boolean containsLoop(GJaxbGenericModel model) {
		Map<String, List<String>> successors = new HashMap<String, List<String>>();
		for (GJaxbEdge edge : sequenceFlows(model)) {
			successors.computeIfAbsent(edge.getSource().getId(), k -> new ArrayList<String>()).add(edge.getTarget().getId());
		}
		// Iterative depth-first search: 1 = on the current path, 2 = done.
		Map<String, Integer> state = new HashMap<String, Integer>();
		for (String start : successors.keySet()) {
			if (state.containsKey(start)) {
				continue;
			}
			Deque<String> path = new ArrayDeque<String>();
			Deque<Iterator<String>> next = new ArrayDeque<Iterator<String>>();
			state.put(start, 1);
			path.push(start);
			next.push(successors.getOrDefault(start, List.of()).iterator());
			while (!path.isEmpty()) {
				Iterator<String> it = next.peek();
				if (it.hasNext()) {
					String n = it.next();
					Integer s = state.get(n);
					if (s == null) {
						state.put(n, 1);
						path.push(n);
						next.push(successors.getOrDefault(n, List.of()).iterator());
					} else if (s == 1) {
						return true;
					}
				} else {
					state.put(path.pop(), 2);
					next.pop();
				}
			}
		}
		return false;
	}

	/**
	 * True when the indicators of the process can be computed path by path: the sequence flows
	 * hold no loop and, unless {@code acceptConditionalExpressions}, no branch condition.
	 */
	public static boolean isBasicWorkflow(GJaxbGenericModel model, boolean acceptConditionalExpressions) {
		return !containsLoop(model) && (acceptConditionalExpressions || !containsConditionalExpression(model));
	}

	private static List<GJaxbEdge> sequenceFlows(GJaxbGenericModel model) {
		List<GJaxbEdge> flows = new ArrayList<GJaxbEdge>();
		if (model == null) {
			return flows;
		}
		for (GJaxbEdge edge : model.getEdge()) {
			if (SEQUENCE_FLOW.equals(edge.getType()) && edge.getSource() != null && edge.getTarget() != null
					&& edge.getSource().getId() != null && edge.getTarget().getId() != null) {
				flows.add(edge);
			}
		}
		return flows;
	}
}
