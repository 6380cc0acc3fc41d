package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges;

import fr.belmerix.gind.ll.LLManager;
import fr.belmerix.gind.ll.parser.LLParser;
import fr.belmerix.gind.ll.parser.ParseResult;
import fr.belmerix.gind.ll.parser.Position;
import fr.belmerix.gind.ll.parser.ast.NodeList;
import fr.belmerix.gind.ll.parser.ast.body.VariableDeclarator;
import fr.belmerix.gind.ll.parser.ast.expr.AssignExpr;
import fr.belmerix.gind.ll.parser.ast.expr.BinaryExpr;
import fr.belmerix.gind.ll.parser.ast.expr.Expression;
import fr.belmerix.gind.ll.parser.ast.expr.LiteralExpr;
import fr.belmerix.gind.ll.parser.ast.expr.NameExpr;
import fr.belmerix.gind.ll.parser.ast.expr.SimpleName;
import fr.belmerix.gind.ll.parser.ast.expr.UnaryExpr;
import fr.belmerix.gind.ll.parser.ast.stmt.BlockStmt;
import fr.belmerix.gind.ll.parser.ast.stmt.ExpressionStmt;
import fr.belmerix.gind.ll.parser.ast.stmt.Statement;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.workflow.deduction.domain.AbstractEdgeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.End_Event;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reasoning over the 'Condition Evaluation' conditions carried by the links
 * between functions.
 *
 * <ul>
 *   <li>the conditions guarding the function of a Task are copied onto the
 *       sequence flows entering this Task;</li>
 *   <li>an 'otherwise' flow towards the end event, carrying the negated
 *       condition, is added next to every conditioned flow;</li>
 *   <li>bypass flows are added around the Tasks that may be skipped.</li>
 * </ul>
 * <p>
 *  The combined and negated conditions follow the condition block convention
 *  ({@link LLManager#toConditionBlock(String)}): the intermediate values are
 *  held by helper boolean variables and the last statement of the block is
 *  the expression taken as the condition.
 */
public final class FunctionLinkConditions {
	private static final Logger LOG = LoggerFactory.getLogger(FunctionLinkConditions.class.getName());

	/**
	 * Property holding the condition guarding a link or a flow.
	 */
	public static final String CONDITION_EVALUATION = "Condition Evaluation";
	/** Suffix of the identifier of an 'otherwise' flow. */
	public static final String OTHERWISE_SUFFIX = "__otherwise";
	/** Prefix of the Tasks moving towards another Task: they are guarded like this Task. */
	public static final String MOVE_NAME_PREFIX = "Move to ";
	/** Prefix of the Tasks waiting before another Task: they are guarded like this Task. */
	public static final String WAIT_NAME_PREFIX = "Wait before ";
	/**
	 * Property of an 'otherwise' flow: the objectives satisfied by the tasks
	 * that the flow skips.
	 */
	public static final String RELEASES_OBJECTIVES = "releasesObjectives";

	private FunctionLinkConditions() {
		// utility class
	}

	/**
	 * Copy the guarding conditions onto a set of Sequence Flows and create the
	 * bypass and otherwise flows they need.
	 *
	 * @return the bypass and {@code otherwise} Sequence Flows to add to the set
	 */
	public static List<GJaxbEdge> copyOnSequenceFlows(List<Task> tasks, List<Sequence_Flow> sequenceFlows,
			End_Event endEvent) {
		Map<String, String> conditionByTaskId = new HashMap<>();
		// conditions guarding the function of a Task
		Map<String, List<String>> guardByTaskId = new HashMap<>();
		List<Function> functions = functionsOf(tasks);
		// a 'Move to' or 'Wait before' Task is guarded like the Task it leads to
		Map<String, Task> moveTargets = moveTargets(tasks, sequenceFlows);
		for (Task task : tasks) {
			// A 'Move to' or 'Wait before' Task takes the guard of the Task it leads to, but it is
			// stored under its own id.
			Task guarded = moveTargets.getOrDefault(task.getId(), task);
			if (guarded.getFunction() == null) {
				continue;
			}
			try {
				guardByTaskId.put(task.getId(), conditionsGuarding(guarded.getFunction(), functions));
			} catch (Exception e) {
				// A Task whose guard can't be read has no entry and is then treated as unguarded.
				// It is never bypassed and gets no 'skipped' otherwise flow.
				LOG.warn("Impossible to find the Condition Evaluation of the links guarding the task {}", task.getName(), e);
			}
		}
		// flows bypassing the Tasks that may be skipped
		Map<String, GJaxbEdge> bypassFlows = new LinkedHashMap<>();
		Map<String, Task> bypassTargets = new HashMap<>();
		Map<String, List<String>> bypassSkipConditions = new HashMap<>();
		for (Sequence_Flow sequenceFlow : sequenceFlows) {
			Task target = findTask(sequenceFlow.getModel().getTarget(), tasks);
			Task source = findTask(sequenceFlow.getModel().getSource(), tasks);
			if (target != null && source != null) {
				// Each flow starts a fresh exploration, with no skip condition and no visited
				// Task.
				addBypassFlows(target, source, new ArrayList<>(), new HashSet<>(), tasks, sequenceFlows, guardByTaskId, bypassFlows, bypassTargets, bypassSkipConditions, moveTargets);
			}
		}
		List<GJaxbEdge> flowModels = new ArrayList<>(sequenceFlows.stream().map(AbstractEdgeModel::getModel).toList());
		// The bypass flows join the graph before released objectives are computed, so a Task that
		// a bypass still reaches isn't counted as skipped.
		flowModels.addAll(bypassFlows.values());
		Map<String, Sequence_Flow> firstFlowBySourceAndCondition = new LinkedHashMap<>();
		Map<String, String> conditionBySourceAndCondition = new HashMap<>();
		// the flows leaving the same source under the same condition share one 'otherwise' flow,
		// which releases the objectives of all their targets
		Map<String, List<String>> releasedBySourceAndCondition = new HashMap<>();
		for (Sequence_Flow sequenceFlow : sequenceFlows) {
			Task target = findTargetTask(sequenceFlow, tasks);
			if (target == null) {
				continue;
			}
			// a 'Move to' or 'Wait before' task is guarded by the conditions of the task it leads to
			Task guarded = moveTargets.getOrDefault(target.getId(), target);
			GJaxbNode flowSource = sequenceFlow.getModel().getSource();
			// the flow leaving a 'Move to' or 'Wait before' task towards the guarded task
			// is already guarded by the flow entering the 'Move to' or 'Wait before' task
			if (guarded.getFunction() == null || (flowSource != null && moveTargets.get(flowSource.getId()) == guarded)) {
				continue;
			}
			// computeIfAbsent stores no null result, so an unreadable guard is recomputed for
			// every flow reaching that Task.
			String condition = conditionByTaskId.computeIfAbsent(target.getId(), id -> conditionGuarding(guarded, tasks));
			if (condition == null) {
				continue;
			}
			GenericModelHelper.findProperty(CONDITION_EVALUATION, sequenceFlow.getModel().getProperty(),
					true).setValue(condition);
			String released = releasedObjectives(target.getModel(), flowModels, taskModelsById(tasks));
			GJaxbNode source = sequenceFlow.getModel().getSource();
			// The key joins the source id ("null" when there is no source) and the canonical
			// condition. Conditions written differently but parsing alike therefore share one
			// otherwise flow.
			String key = (source != null ? source.getId() : null) + "\n" + canonical(condition);
			// The first flow met for a key names the shared otherwise flow: its id followed by
			// "__otherwise".
			firstFlowBySourceAndCondition.putIfAbsent(key, sequenceFlow);
			conditionBySourceAndCondition.putIfAbsent(key, condition);
			releasedBySourceAndCondition.computeIfAbsent(key, k -> new ArrayList<>()).add(released);
		}
		List<GJaxbEdge> addedFlows = new ArrayList<>();
		for (Map.Entry<String, Sequence_Flow> first : firstFlowBySourceAndCondition.entrySet()) {
			String released = mergeReleasedObjectives(releasedBySourceAndCondition.get(first.getKey()));
			// the 'otherwise' flow leaves the source of the conditioned flow and keeps its nature
			GJaxbEdge conditioned = first.getValue().getModel();
			try {
				// The shared flow carries the negation of the first condition recorded for the
				// key, together with the merged objectives of all the targets.
				GJaxbEdge otherwise = createOtherwiseFlow(first.getValue().getId() + OTHERWISE_SUFFIX, conditioned, endEvent, negate(conditionBySourceAndCondition.get(first.getKey())), released);
				if (otherwise != null) {
					addedFlows.add(otherwise);
				}
			} catch (Exception e) {
				LOG.warn("Impossible to create the otherwise flow of the conditioned sequence flow {}", first.getValue().getId(), e);
			}
		}
		// Every bypass flow is returned, even when no otherwise flow can be made for it.
		for (Map.Entry<String, GJaxbEdge> bypass : bypassFlows.entrySet()) {
			addedFlows.add(bypass.getValue());
			Task target = bypassTargets.get(bypass.getKey());
			List<String> targetGuard = guardByTaskId.getOrDefault(target.getId(), List.of());
			if (targetGuard.isEmpty()) {
				// a task without condition can't be skipped
				continue;
			}
			try {
				// the end event is reached when the bypassed tasks are skipped
				// and the target of the bypass isn't chosen either
				List<String> skipConditions = new ArrayList<>(bypassSkipConditions.get(bypass.getKey()));
				// combine can't return null here, because targetGuard isn't empty.
				skipConditions.add(negate(combine(targetGuard)));
				String released = releasedObjectives(target.getModel(), flowModels, taskModelsById(tasks));
				GJaxbEdge otherwise = createOtherwiseFlow(bypass.getKey() + "__skipped" + OTHERWISE_SUFFIX, bypass.getValue(), endEvent, combine(skipConditions), released);
				if (otherwise != null) {
					addedFlows.add(otherwise);
				}
			} catch (Exception e) {
				LOG.warn("Impossible to create the otherwise flow of the bypass flow {}", bypass.getKey(), e);
			}
		}
		return addedFlows;
	}

	/**
	 * Explore backwards, from the target of a flow, the Tasks preceding it
	 * that their own guard may skip: a bypass flow is created from the sources
	 * of each skippable Task to the target, under the guard of the target and
	 * the negated guards of the skipped Tasks.
	 */
	private static void addBypassFlows(Task target, Task skippable, List<String> skipConditions,
			Set<String> visited, List<Task> tasks, List<Sequence_Flow> sequenceFlows, Map<String, List<String>> guardByTaskId,
			Map<String, GJaxbEdge> bypassFlows, Map<String, Task> bypassTargets, Map<String, List<String>> bypassSkipConditions,
			Map<String, Task> moveTargets) {
		// The visited set cuts cycles and keeps a Task from being explored twice towards the same
		// target.
		if (skippable == target || !visited.add(skippable.getId())
				// a prerequisite of the target isn't bypassed on the way to it
				|| isPrerequisite(skippable, target, moveTargets)) {
			return;
		}
		List<String> targetGuard = guardByTaskId.getOrDefault(target.getId(), List.of());
		Set<String> canonicalTargetGuard = new HashSet<>();
		targetGuard.forEach(guardCondition -> canonicalTargetGuard.add(canonical(guardCondition)));
		// only the conditions guarding the skippable Task but not the target decide whether it is skipped
		List<String> onlySkippableGuard = new ArrayList<>();
		for (String condition : guardByTaskId.getOrDefault(skippable.getId(), List.of())) {
			// Conditions are compared canonically, so a condition written differently still counts
			// as shared with the target.
			if (!canonicalTargetGuard.contains(canonical(condition))) {
				onlySkippableGuard.add(condition);
			}
		}
		// A skippable Task with no guard of its own runs whenever the target does. No bypass is
		// made for it and the exploration stops there.
		if (!onlySkippableGuard.isEmpty()) {
			try {
				// Copied so the skip conditions of one branch don't leak into another.
				List<String> skipped = new ArrayList<>(skipConditions);
				skipped.add(negate(combine(onlySkippableGuard)));
				// the bypass flow carries the guard of the target and the negated guards of the skipped Tasks
				List<String> bypassConditions = new ArrayList<>(targetGuard);
				bypassConditions.addAll(skipped);
				String bypassCondition = combine(bypassConditions);
				for (Sequence_Flow incoming : sequenceFlows) {
					GJaxbNode source = incoming.getModel().getSource();
					GJaxbNode incomingTarget = incoming.getModel().getTarget();
					if (source == null || incomingTarget == null || !incomingTarget.getId().equals(skippable.getModel().getId())
							// a flow leaving the target itself needs no bypass
							|| source.getId().equals(target.getModel().getId())) {
						continue;
					}
					// There is one bypass per source and target. The first path found fixes its
					// condition and skip conditions, and later paths don't replace them.
					String id = source.getId() + "__bypass__" + target.getModel().getId();
					if (!bypassFlows.containsKey(id)) {
						bypassFlows.put(id, createFlow(id, "bypass", incoming.getModel(), source, target.getModel(), bypassCondition));
						bypassTargets.put(id, target);
						bypassSkipConditions.put(id, skipped);
					}
					// the source Task may be skippable too
					Task sourceTask = findTask(source, tasks);
					if (sourceTask != null) {
						// The accumulated skip conditions are passed on, so a bypass starting
						// farther back requires every Task in between to be skipped.
						addBypassFlows(target, sourceTask, skipped, visited, tasks, sequenceFlows, guardByTaskId, bypassFlows, bypassTargets, bypassSkipConditions, moveTargets);
					}
				}
			} catch (Exception e) {
				LOG.warn("Impossible to create the bypass flows of the task {} towards {}", skippable.getName(), target.getName(), e);
			}
		}
	}

	/**
	 * Tell whether a Task (or the Task it moves or waits towards) is the other
	 * Task or one of its prerequisites.
	 */
	private static boolean isPrerequisite(Task task, Task other, Map<String, Task> moveTargets) {
		// Both Tasks are first resolved to the Task they move or wait towards.
		Task before = moveTargets.getOrDefault(task.getId(), task);
		Task after = moveTargets.getOrDefault(other.getId(), other);
		if (before == after || (before.getId() != null && before.getId().equals(after.getId()))) {
			return true;
		}
		if (after.getPrerequisites() == null) {
			return false;
		}
		for (Task prerequisite : after.getPrerequisites()) {
			// A prerequisite matches either the resolved Task or the Task itself, by identity or
			// by id.
			if (prerequisite == before || prerequisite == task
					|| (prerequisite.getId() != null && (prerequisite.getId().equals(before.getId()) || prerequisite.getId().equals(task.getId())))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Find the Task that each 'Move to' and 'Wait before' Task leads to; a
	 * 'Wait before' Task leading to a 'Move to' Task leads to the target of
	 * the latter.
	 *
	 * @return 'Move to' or 'Wait before' Task id → Task it leads to
	 */
	static Map<String, Task> moveTargets(List<Task> tasks, List<Sequence_Flow> sequenceFlows) {
		Map<String, Task> targets = new HashMap<>();
		for (Task move : tasks) {
			Task only = onlyTargetNamed(move, MOVE_NAME_PREFIX, tasks, sequenceFlows);
			if (only != null) {
				targets.put(move.getId(), only);
			}
		}
		// 'Move to' Tasks are resolved first, so a 'Wait before' Task leading to a 'Move to' Task
		// takes the latter's target. Only this one step is followed.
		for (Task wait : tasks) {
			Task only = onlyTargetNamed(wait, WAIT_NAME_PREFIX, tasks, sequenceFlows);
			if (only != null) {
				targets.put(wait.getId(), targets.getOrDefault(only.getId(), only));
			}
		}
		return targets;
	}

	private static Task onlyTargetNamed(Task task, String prefix, List<Task> tasks, List<Sequence_Flow> sequenceFlows) {
		if (task.getName() == null || !task.getName().startsWith(prefix)) {
			return null;
		}
		Task only = null;
		int leaving = 0;
		for (Sequence_Flow sequenceFlow : sequenceFlows) {
			GJaxbNode source = sequenceFlow.getModel().getSource();
			if (source != null && source.getId().equals(task.getModel().getId())) {
				leaving++;
				only = findTask(sequenceFlow.getModel().getTarget(), tasks);
			}
		}
		// a 'Move to' task must implement the 'Move' function,
		// a 'Wait before' task must be named after the task it leads to
		boolean named = MOVE_NAME_PREFIX.equals(prefix)
				? (task.getFunction() != null && "Move".equals(task.getFunction().getName()))
				: task.getName().equals(prefix + (only != null ? only.getName() : ""));
		// The Task qualifies only with exactly one leaving flow, towards a known Task other than
		// itself.
		return leaving == 1 && only != null && only != task && named ? only : null;
	}

	/**
	 * The Task whose model is the given node, if any.
	 */
	private static Task findTask(GJaxbNode model, List<Task> tasks) {
		if (model == null) {
			return null;
		}
		for (Task task : tasks) {
			// Matched by identity or by equal model id, so a model with a null id matches only
			// itself.
			if (task.getModel() == model || (task.getModel().getId() != null && task.getModel().getId().equals(model.getId()))) {
				return task;
			}
		}
		return null;
	}

	/**
	 * Merge several {@code releasesObjectives} values into one, dropping the
	 * objectives whose id is already merged.
	 */
	public static String mergeReleasedObjectives(List<String> releasedObjectives) {
		JSONArray merged = new JSONArray();
		Set<String> objectiveIds = new HashSet<>();
		for (String released : releasedObjectives) {
			// Null or blank entries, such as those recorded for targets releasing nothing, are
			// skipped.
			if (released == null || released.isBlank()) {
				continue;
			}
			JSONArray table = new JSONArray(released);
			for (int i = 0; i < table.length(); i++) {
				GJaxbProperty id = GenericModelHelper.findProperty("id", GenericModelHelper.convertJSONArrayToPropertyList(table.getJSONArray(i)));
				// Unlike releasedObjectives, a row without an id is kept, as many times as it
				// occurs; rows keep their first-seen order.
				if (id == null || id.getValue() == null || objectiveIds.add(id.getValue())) {
					merged.put(table.getJSONArray(i));
				}
			}
		}
		return merged.length() > 0 ? merged.toString() : null;
	}

	/**
	 * The Task whose model is the target of the flow, otherwise the target of
	 * the flow wrapper when it is a Task.
	 */
	private static Task findTargetTask(Sequence_Flow sequenceFlow, List<Task> tasks) {
		GJaxbNode targetModel = sequenceFlow.getModel().getTarget();
		if (targetModel == null) {
			return null;
		}
		for (Task task : tasks) {
			if (task.getModel() == targetModel || (task.getModel().getId() != null && task.getModel().getId().equals(targetModel.getId()))) {
				return task;
			}
		}
		try {
			// Falls back on the wrapper's own target, which may throw. The failure is logged and
			// the flow is then skipped.
			return sequenceFlow.getTarget() instanceof Task task ? task : null;
		} catch (Exception e) {
			LOG.warn("Impossible to find the target of the sequence flow {}", sequenceFlow.getId(), e);
			return null;
		}
	}

	private static Map<String, GJaxbNode> taskModelsById(List<Task> tasks) {
		Map<String, GJaxbNode> models = new HashMap<>();
		for (Task task : tasks) {
			if (task.getModel() != null && task.getModel().getId() != null) {
				models.put(task.getModel().getId(), task.getModel());
			}
		}
		return models;
	}

	private static GJaxbEdge createOtherwiseFlow(String id, GJaxbEdge derivedFrom, End_Event endEvent, String condition,
			String releasedObjectives) throws Exception {
		GJaxbNode source = derivedFrom.getSource();
		// No otherwise flow is made without an end event or a source, or when the source is the
		// end event itself.
		if (endEvent == null || source == null || source.getId().equals(endEvent.getId())) {
			return null;
		}
		GJaxbEdge otherwise = createFlow(id, "otherwise", derivedFrom, source, endEvent.getModel(),
				releasedObjectivesComment(releasedObjectives) + condition);
		if (releasedObjectives != null) {
			GenericModelHelper.findProperty(RELEASES_OBJECTIVES, otherwise.getProperty(),
					true).setValue(releasedObjectives);
		}
		return otherwise;
	}

	private static GJaxbEdge createFlow(String id, String name, GJaxbEdge derivedFrom, GJaxbNode source, GJaxbNode target, String condition)
			throws Exception {
		GJaxbEdge flow = EffectiveMetaModelPluginManager.getInstance()
				.createEdgeConcept(GenericModelHelper.collab("Sequence_Flow"));
		flow.setId(id);
		flow.setMode(GJaxbRelationModeType.ASSOCIATION);
		flow.setSource(source);
		flow.setTarget(target);
		GenericModelHelper.findProperty("name", flow.getProperty(), true).setValue(name);
		// the derived flow keeps the nature of the flow it derives from, 'Functional' by default
		GJaxbProperty nature = GenericModelHelper.findProperty("nature", derivedFrom.getProperty());
		GenericModelHelper.findProperty("nature", flow.getProperty(), true).setValue(nature != null && nature.getValue() != null
				? nature.getValue()
				: "Functional");
		GenericModelHelper.findProperty(CONDITION_EVALUATION, flow.getProperty(), true).setValue(condition);
		return flow;
	}

	/**
	 * Comment header listing the names (or ids) of the released objectives,
	 * prepended to the condition of an 'otherwise' flow.
	 */
	public static String releasedObjectivesComment(String releasedObjectives) {
		if (releasedObjectives == null || releasedObjectives.isBlank()) {
			return "";
		}
		List<String> names = new ArrayList<>();
		JSONArray table = new JSONArray(releasedObjectives);
		for (int i = 0; i < table.length(); i++) {
			List<GJaxbProperty> row = GenericModelHelper.convertJSONArrayToPropertyList(table.getJSONArray(i));
			GJaxbProperty name = GenericModelHelper.findProperty("name", row);
			GJaxbProperty id = GenericModelHelper.findProperty("id", row);
			// The name is used, else the id. Rows with neither are left out, and when none remain
			// the header is empty.
			String label = name != null && name.getValue() != null ? name.getValue() : (id != null ? id.getValue() : null);
			if (label != null) {
				// Line breaks inside a label are collapsed, so each objective stays on its own
				// '//' line.
				names.add("//   - " + label.replaceAll("[\\r\\n]+", " ").strip());
			}
		}
		if (names.isEmpty()) {
			return "";
		}
		return "// otherwise: the tasks skipped by this flow never complete; following it releases the expected\n" +
				"// twin of the objectives they satisfy (property " + RELEASES_OBJECTIVES + "):\n" +
				String.join("\n", names) + "\n";
	}

	/**
	 * The objectives satisfied, through their Created_By edges, by the skipped
	 * task and by every task reached only from skipped ones, as a JSON table,
	 * or null when there are none.
	 */
	public static String releasedObjectives(GJaxbNode skippedTask, List<GJaxbEdge> flows, Map<String, GJaxbNode> taskModelsById) {
		Set<String> skipped = new HashSet<>();
		List<GJaxbNode> skippedNodes = new ArrayList<>();
		skipped.add(skippedTask.getId());
		skippedNodes.add(skippedTask);
		// a node is skipped too when every flow reaching it comes from a skipped node
		boolean added = true;
		// Passes repeat until one adds nothing. For example, with A skipped and flows A→B, A→D and
		// C→B, D is skipped but B isn't, since B is still reached from C.
		while (added) {
			added = false;
			for (GJaxbEdge flow : flows) {
				GJaxbNode next = flow.getTarget();
				if (flow.getSource() != null && next != null && skipped.contains(flow.getSource().getId())
						&& !skipped.contains(next.getId())) {
					boolean onlyFromSkipped = flows.stream()
							.filter(f -> f.getTarget() != null && next.getId().equals(f.getTarget().getId()))
							.allMatch(f -> f.getSource() != null && skipped.contains(f.getSource().getId()));
					if (onlyFromSkipped) {
						skipped.add(next.getId());
						skippedNodes.add(next);
						added = true;
					}
				}
			}
		}
		JSONArray released = new JSONArray();
		Set<String> objectiveIds = new HashSet<>();
		for (GJaxbNode flowNode : skippedNodes) {
			// The Created_By broken edges are read from the Task's own model when one has the
			// node's id.
			GJaxbNode node = taskModelsById.getOrDefault(flowNode.getId(), flowNode);
			if (node.getBrokenEdges() == null) {
				continue;
			}
			for (GJaxbNode.BrokenEdges.BrokenEdge createdBy : node.getBrokenEdges().getBrokenEdge()) {
				if (createdBy.getEdge() == null || !GenericModelHelper.collab("Created_By").equals(createdBy.getEdge().getType())) {
					continue;
				}
				GJaxbProperty satisfies = GenericModelHelper.findProperty("satisfies", createdBy.getEdge().getProperty());
				if (satisfies == null || satisfies.getValue() == null || satisfies.getValue().isBlank()) {
					continue;
				}
				JSONArray table = new JSONArray(satisfies.getValue());
				for (int i = 0; i < table.length(); i++) {
					List<GJaxbProperty> row = GenericModelHelper.convertJSONArrayToPropertyList(table.getJSONArray(i));
					GJaxbProperty id = GenericModelHelper.findProperty("id", row);
					// A row without an id is left out here, and an objective satisfied by several
					// skipped tasks is listed once.
					if (id != null && id.getValue() != null && objectiveIds.add(id.getValue())) {
						released.put(table.getJSONArray(i));
					}
				}
			}
		}
		// Null rather than an empty array when nothing is released.
		return released.length() > 0 ? released.toString() : null;
	}

	/**
	 * The conjunction of the conditions guarding the function of a Task, or
	 * null when there are none or they can't be combined.
	 */
	private static String conditionGuarding(Task task, List<Task> tasks) {
		try {
			return combine(conditionsGuarding(task.getFunction(), functionsOf(tasks)));
		} catch (Exception e) {
			LOG.warn("Impossible to copy the Condition Evaluation of the links guarding the task {}", task.getName(), e);
			return null;
		}
	}

	private static List<Function> functionsOf(List<Task> tasks) {
		List<Function> functions = new ArrayList<>();
		for (Task task : tasks) {
			if (task.getFunction() != null) {
				functions.add(task.getFunction());
			}
		}
		return functions;
	}

	/**
	 * All the conditions guarding a function: those of the implies and
	 * supports links of the other functions towards it, and those of its own
	 * needs links, one per link ordered by link id.
	 */
	public static List<String> conditionsGuarding(Function function, Collection<Function> functions) throws Exception {
		// Keyed by link id, so conditions come back ordered by link id and a link reached twice
		// counts once.
		Map<String, String> conditions = new TreeMap<>();
		Set<String> visitedFunctions = new HashSet<>();
		for (Function otherFunction : functions) {
			// A function listed twice is scanned once.
			if (otherFunction == null || !visitedFunctions.add(otherFunction.getId())) {
				continue;
			}
			addConditionsOfLinksTo(conditions, function, otherFunction.getImpliesFunctions());
			addConditionsOfLinksTo(conditions, function, otherFunction.getSupportsFunctions());
		}
		// The needs links are the function's own, whereas the implies and supports links are those
		// of other functions pointing at it.
		if (function.getNeedsFunctions() != null) {
			for (GJaxbEdge needs : function.getNeedsFunctions().keySet()) {
				addCondition(conditions, needs);
			}
		}
		return new ArrayList<>(conditions.values());
	}

	private static void addConditionsOfLinksTo(Map<String, String> conditions, Function function, Map<GJaxbEdge, Function> links) {
		if (links == null) {
			return;
		}
		for (Map.Entry<GJaxbEdge, Function> link : links.entrySet()) {
			if (function.getId().equals(link.getValue().getId())) {
				addCondition(conditions, link.getKey());
			}
		}
	}

	/**
	 * The functions whose guarding conditions (see
	 * {@link #conditionsGuarding(Function, Collection)}), completed with those
	 * inherited from the functions they depend on, can't hold together.
	 *
	 * @return function id → ids of the exclusive functions (symmetric)
	 */
	public static Map<String, Set<String>> exclusiveFunctions(Collection<Function> functions) {
		Map<String, Set<String>> exclusive = new HashMap<>();
		Map<String, List<Expression>> ownConjunctsByFunctionId = new HashMap<>();
		List<Function> distinct = new ArrayList<>();
		for (Function function : functions) {
			if (function != null && !ownConjunctsByFunctionId.containsKey(function.getId())) {
				List<Expression> conjuncts = new ArrayList<>();
				try {
					// A function whose conditions can't be read keeps an empty list, so it is
					// exclusive with no other.
					for (String condition : conditionsGuarding(function, functions)) {
						conjuncts.addAll(conjuncts(condition));
					}
				} catch (Exception e) {
					LOG.warn("Impossible to analyse the conditions guarding the function {}", function.getName(), e);
				}
				ownConjunctsByFunctionId.put(function.getId(), conjuncts);
				distinct.add(function);
			}
		}
		// a function depends on the functions implying or supporting it and on the functions it needs
		Map<String, Set<String>> dependsOn = new HashMap<>();
		for (Function function : distinct) {
			try {
				// An implies or supports link from F to D makes D depend on F, and a needs link
				// from F to N makes F depend on N. Links of a function to itself are ignored.
				for (Map<GJaxbEdge, Function> links : Arrays.asList(function.getImpliesFunctions(),
						function.getSupportsFunctions())) {
					if (links != null) {
						for (Function dependent : links.values()) {
							if (dependent != null && ownConjunctsByFunctionId.containsKey(dependent.getId())
									&& !dependent.getId().equals(function.getId())) {
								dependsOn.computeIfAbsent(dependent.getId(), id -> new TreeSet<>()).add(function.getId());
							}
						}
					}
				}
				if (function.getNeedsFunctions() != null) {
					for (Function needed : function.getNeedsFunctions().values()) {
						if (needed != null && ownConjunctsByFunctionId.containsKey(needed.getId())
								&& !needed.getId().equals(function.getId())) {
							dependsOn.computeIfAbsent(function.getId(), id -> new TreeSet<>()).add(needed.getId());
						}
					}
				}
			} catch (Exception e) {
				LOG.warn("Impossible to analyse the links of the function {}", function.getName(), e);
			}
		}
		// a function inherits the conjuncts common to all the functions it depends on
		Map<String, List<Expression>> conjunctsByFunctionId = new HashMap<>();
		for (Function function : distinct) {
			inheritedConjuncts(function.getId(), ownConjunctsByFunctionId, dependsOn, conjunctsByFunctionId, new HashSet<>());
		}
		// Each pair is tested once and recorded both ways. A function with no exclusive partner is
		// absent from the map.
		for (int i = 0; i < distinct.size(); i++) {
			for (int j = i + 1; j < distinct.size(); j++) {
				String id1 = distinct.get(i).getId();
				String id2 = distinct.get(j).getId();
				if (areExclusive(conjunctsByFunctionId.get(id1), conjunctsByFunctionId.get(id2))) {
					LOG.debug("Exclusive functions: '{}' and '{}'", distinct.get(i).getName(), distinct.get(j).getName());
					exclusive.computeIfAbsent(id1, id -> new HashSet<>()).add(id2);
					exclusive.computeIfAbsent(id2, id -> new HashSet<>()).add(id1);
				}
			}
		}
		return exclusive;
	}

	/**
	 * The own conjuncts of a function completed with the conjuncts shared by
	 * all the functions it depends on; circular dependencies are cut.
	 */
	private static List<Expression> inheritedConjuncts(String functionId, Map<String, List<Expression>> own,
			Map<String, Set<String>> dependsOn, Map<String, List<Expression>> known, Set<String> visiting) {
		List<Expression> conjuncts = known.get(functionId);
		if (conjuncts != null) {
			return conjuncts;
		}
		conjuncts = new ArrayList<>(own.getOrDefault(functionId, List.of()));
		// On a cycle, the function returns its own conjuncts without storing them in known.
		if (!visiting.add(functionId)) {
			// circular dependencies are cut
			return conjuncts;
		}
		List<Expression> shared = null;
		for (String dependedOnId : dependsOn.getOrDefault(functionId, Set.of())) {
			List<Expression> inherited = inheritedConjuncts(dependedOnId, own, dependsOn, known, visiting);
			// The first dependency seeds the shared list, and each later one keeps only the
			// conjuncts written the same way. For example, dependencies guarded by x == 1 && y ==
			// 2 and by x == 1 share only x == 1.
			if (shared == null) {
				shared = new ArrayList<>(inherited);
				continue;
			}
			Set<String> writings = new HashSet<>();
			inherited.forEach(expression -> writings.add(expression.toString()));
			shared.removeIf(expression -> !writings.contains(expression.toString()));
		}
		visiting.remove(functionId);
		// A null list means the function depends on nothing.
		if (shared != null) {
			conjuncts.addAll(shared);
		}
		known.put(functionId, conjuncts);
		return conjuncts;
	}

	/**
	 * The pairs of functions depending, through implies or needs links carrying
	 * a 'Condition Evaluation', on the same function, unless they are
	 * exclusive (see {@link #exclusiveFunctions(Collection)}).
	 *
	 * @return function id → ids of the inclusive functions (symmetric)
	 */
	public static Map<String, Set<String>> inclusiveFunctions(Collection<Function> functions) {
		Map<String, Function> functionsById = new HashMap<>();
		for (Function function : functions) {
			if (function != null) {
				functionsById.putIfAbsent(function.getId(), function);
			}
		}
		Map<String, Set<String>> dependentsByFunctionId = new TreeMap<>();
		for (Function function : functionsById.values()) {
			try {
				// Only implies and needs links count here, not supports links, and only those
				// carrying a non-blank condition towards a known function.
				addDependents(dependentsByFunctionId, function, function.getImpliesFunctions(), functionsById, false);
				addDependents(dependentsByFunctionId, function, function.getNeedsFunctions(), functionsById, true);
			} catch (Exception e) {
				LOG.warn("Impossible to analyse the links of the function {}", function.getName(), e);
			}
		}
		Map<String, Set<String>> exclusive = exclusiveFunctions(functionsById.values());
		Map<String, Set<String>> inclusive = new HashMap<>();
		for (Set<String> dependents : dependentsByFunctionId.values()) {
			for (String id : dependents) {
				for (String otherId : dependents) {
					// Every two functions recorded under the same function become inclusive both
					// ways, unless they are exclusive.
					if (!id.equals(otherId) && !exclusive.getOrDefault(id, Set.of()).contains(otherId)) {
						inclusive.computeIfAbsent(id, key -> new HashSet<>()).add(otherId);
					}
				}
			}
		}
		return inclusive;
	}

	private static void addDependents(Map<String, Set<String>> dependentsByFunctionId, Function function,
			Map<GJaxbEdge, Function> links, Map<String, Function> functionsById, boolean needs) {
		if (links == null) {
			return;
		}
		for (Map.Entry<GJaxbEdge, Function> link : links.entrySet()) {
			GJaxbProperty prop = GenericModelHelper.findProperty(CONDITION_EVALUATION, link.getKey().getProperty());
			if (prop == null || prop.getValue() == null || prop.getValue().isBlank()
					|| !functionsById.containsKey(link.getValue().getId())) {
				continue;
			}
			// An implies link from F to D records D under F, and a needs link from F to N records
			// F under N.
			String dependedOnId = needs ? link.getValue().getId() : function.getId();
			String dependentId = needs ? function.getId() : link.getValue().getId();
			dependentsByFunctionId.computeIfAbsent(dependedOnId, key -> new TreeSet<>()).add(dependentId);
		}
	}

	/**
	 * A normalized textual representation of a condition, independent from its
	 * formatting; the stripped condition when it can't be parsed.
	 */
	public static String canonical(String condition) {
		String stripped = condition == null ? "" : condition.strip();
		try {
			ParseResult<BlockStmt> parsed = new LLParser().parse(LLManager.toConditionBlock(stripped));
			if (!parsed.getProblems().isEmpty() || !parsed.getResult().isPresent()) {
				return stripped;
			}
			// The parsed block is printed back, which removes differences of formatting.
			return parsed.getResult().get().toString();
		} catch (Exception e) {
			LOG.debug("Impossible to parse the condition {}", condition, e);
			return stripped;
		}
	}

	/**
	 * Whether two conditions can't hold together: one requires a term that the
	 * other prevents ({@code x == a} against {@code x == b}, or a negation of it).
	 */
	public static boolean areExclusiveConditions(String condition, String otherCondition) {
		return areExclusive(conjuncts(condition), conjuncts(otherCondition));
	}

	private static boolean areExclusive(List<Expression> conjuncts, List<Expression> otherConjuncts) {
		for (Expression conjunct : conjuncts) {
			for (Expression otherConjunct : otherConjuncts) {
				if (areExclusiveTerms(conjunct, otherConjunct)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Two terms are exclusive when one is the textual negation of the other, or when both compare
	 * the same subject to literals: x == 1 against x == 2, or x == 1 against x != 1. The pair x !=
	 * 1 and x != 2 isn't exclusive.
	 */
	private static boolean areExclusiveTerms(Expression term, Expression otherTerm) {
		if (isNegationOf(term, otherTerm) || isNegationOf(otherTerm, term)) {
			return true;
		}
		Comparison comparison = Comparison.of(term);
		Comparison otherComparison = Comparison.of(otherTerm);
		// Subjects and literals are compared by their writing, not by their value.
		if (comparison == null || otherComparison == null || !comparison.subject().equals(otherComparison.subject())) {
			return false;
		}
		if (comparison.equals() && otherComparison.equals()) {
			return !comparison.literal().equals(otherComparison.literal());
		}
		// equality against disequality on the same subject and literal are complementary
		return comparison.equals() != otherComparison.equals()
				&& comparison.literal().equals(otherComparison.literal());
	}

	private static boolean isNegationOf(Expression negation, Expression term) {
		// Only a leading '!' counts, and only when its operand is written exactly like the other
		// term.
		return negation instanceof UnaryExpr unary
				&& unary.getOperator() == UnaryExpr.Operator.LOGICAL_COMPLEMENT
				&& unary.getExpression().toString().equals(term.toString());
	}

	private record Comparison(String subject, boolean equals, String literal) {
		/**
		 * The literal may stand on either side. With a literal on both sides, or on neither, there
		 * is no comparison.
		 */
		static Comparison of(Expression term) {
			if (term instanceof BinaryExpr binary
					&& (binary.getOperator() == BinaryExpr.Operator.EQUALS
					|| binary.getOperator() == BinaryExpr.Operator.NOT_EQUALS)) {
				boolean equals = binary.getOperator() == BinaryExpr.Operator.EQUALS;
				if (binary.getRight() instanceof LiteralExpr literal && !(binary.getLeft() instanceof LiteralExpr)) {
					return new Comparison(binary.getLeft().toString(), equals, literal.toString());
				}
				if (binary.getLeft() instanceof LiteralExpr leftLiteral && !(binary.getRight() instanceof LiteralExpr)) {
					return new Comparison(binary.getRight().toString(), equals, leftLiteral.toString());
				}
			}
			return null;
		}
	}

	/**
	 * Splits the last expression of a condition block into the terms of its top-level && chain.
	 * For example, "boolean c = x == 1 && y != 2;\nc;" gives x == 1 and y != 2. Any parse problem
	 * gives an empty list, which is exclusive with nothing.
	 */
	private static List<Expression> conjuncts(String condition) {
		List<Expression> conjuncts = new ArrayList<>();
		if (condition == null || condition.isBlank()) {
			return conjuncts;
		}
		try {
			ParseResult<BlockStmt> parsed = new LLParser().parse(LLManager.toConditionBlock(condition));
			if (!parsed.getProblems().isEmpty() || parsed.getResult().isEmpty()) {
				return conjuncts;
			}
			BlockStmt block = parsed.getResult().get();
			NodeList<Statement> statements = block.getStatements();
			if (statements.isEmpty() || !(statements.get(statements.size() - 1) instanceof ExpressionStmt last)) {
				return conjuncts;
			}
			// the variables with a single known initial value are inlined
			Map<String, Expression> initialValues = new HashMap<>();
			for (VariableDeclarator declarator : block.findAll(VariableDeclarator.class)) {
				if (initialValues.containsKey(declarator.getNameAsString()) || declarator.getInitializer().isEmpty()) {
					// a redeclared or uninitialized variable has no known value
					initialValues.put(declarator.getNameAsString(), null);
				} else {
					initialValues.put(declarator.getNameAsString(), declarator.getInitializer().get());
				}
			}
			// A variable assigned after its declaration has no single value either, so it isn't
			// inlined.
			for (AssignExpr assign : block.findAll(AssignExpr.class)) {
				if (assign.getTarget() instanceof NameExpr name) {
					initialValues.put(name.getNameAsString(), null);
				}
			}
			collectConjuncts(last.getExpression(), initialValues, conjuncts, new HashSet<>());
			// the terms still referencing a variable of the block can't be compared
			conjuncts.removeIf(term -> term.findAll(NameExpr.class).stream()
					.anyMatch(conjunctName -> initialValues.containsKey(conjunctName.getNameAsString())));
		} catch (Exception e) {
			LOG.debug("Impossible to analyse the condition {}", condition, e);
		}
		return conjuncts;
	}

	private static void collectConjuncts(Expression expression, Map<String, Expression> initialValues,
			List<Expression> conjuncts, Set<String> inlined) {
		// A name is inlined at most once per analysis, which also keeps an initializer that refers
		// to its own variable from recursing forever.
		if (expression instanceof NameExpr name
				&& initialValues.get(name.getNameAsString()) != null
				&& inlined.add(name.getNameAsString())) {
			collectConjuncts(initialValues.get(name.getNameAsString()), initialValues, conjuncts, inlined);
		} else if (expression instanceof BinaryExpr binary
				&& binary.getOperator() == BinaryExpr.Operator.AND) {
			collectConjuncts(binary.getLeft(), initialValues, conjuncts, inlined);
			collectConjuncts(binary.getRight(), initialValues, conjuncts, inlined);
		} else {
			conjuncts.add(expression);
		}
	}

	private static void addCondition(Map<String, String> conditions, GJaxbEdge edge) {
		GJaxbProperty prop = GenericModelHelper.findProperty(CONDITION_EVALUATION, edge.getProperty());
		if (prop != null && prop.getValue() != null && !prop.getValue().isBlank()) {
			// keyed by link id, so a link found several times counts once
			conditions.put(edge.getId(), prop.getValue().strip());
		}
	}

	/**
	 * Aggregate several conditions in a conjunction, following the condition
	 * block convention: the variables of each condition block are renamed
	 * apart and the last statement of the block is the conjunction of the
	 * last expression of each condition block.
	 */
	public static String combine(List<String> conditions) throws Exception {
		// An empty list gives null, and a single condition is returned unchanged, without
		// renaming.
		if (conditions.isEmpty()) {
			return null;
		}
		if (conditions.size() == 1) {
			return conditions.get(0);
		}
		StringBuilder combined = new StringBuilder();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < conditions.size(); i++) {
			String index = String.valueOf(i + 1);
			// Each condition's block variables get "__c" plus the condition's 1-based position, so
			// two conditions declaring the same helper don't clash once they are concatenated.
			String[] rewritten = rewrite(conditions.get(i), "__c" + index);
			if (!rewritten[0].isEmpty()) {
				combined.append(rewritten[0]).append("\n");
			}
			String name = "condition_" + index;
			combined.append("boolean ").append(name).append(" = ").append(rewritten[1]).append(";\n");
			names.add(name);
		}
		// For two conditions the result ends with "boolean condition_1 = ...; boolean condition_2
		// = ...; boolean conditions = condition_1 && condition_2; conditions;", each statement on
		// its own line.
		combined.append("boolean conditions = ").append(String.join(" && ", names)).append(";\n");
		combined.append("conditions;");
		return combined.toString();
	}

	/**
	 * The negation of a condition, following the condition block convention:
	 * the last expression of the block, which is the condition, is held by a
	 * helper boolean variable and negated.
	 */
	public static String negate(String condition) throws Exception {
		// Every variable declared in the input is renamed with "__c", so the helpers 'condition'
		// and 'otherwise' declared below can't collide with it.
		String[] rewritten = rewrite(condition, "__c");
		StringBuilder negated = new StringBuilder();
		if (!rewritten[0].isEmpty()) {
			negated.append(rewritten[0]).append("\n");
		}
		negated.append("boolean condition = ").append(rewritten[1]).append(";\n");
		negated.append("boolean otherwise = !condition;\n");
		negated.append("otherwise;");
		return negated.toString();
	}

	/**
	 * Suffix the declared variables of a condition block and split it in the
	 * code preceding the last expression and this last expression.
	 */
	private static String[] rewrite(String condition, String suffix) throws Exception {
		String code = LLManager.toConditionBlock(condition);
		ParseResult<BlockStmt> parsed = new LLParser().parse(code);
		if (!parsed.getProblems().isEmpty() || parsed.getResult().isEmpty()) {
			// A condition that doesn't parse makes combine and negate throw. Their callers log it
			// and create no flow for it.
			throw new Exception("Syntax error in the Condition Evaluation:\n" + code + "\n" + parsed.getProblems());
		}
		BlockStmt block = parsed.getResult().get();
		NodeList<Statement> statements = block.getStatements();
		// The convention takes the final expression statement as the value of the condition, so a
		// block ending any other way is rejected.
		if (statements.isEmpty() || !(statements.get(statements.size() - 1) instanceof ExpressionStmt last)) {
			throw new Exception("A Condition Evaluation must end with a boolean expression:\n" + code);
		}
		int[] lineOffsets = lineOffsets(code);
		// Parser positions start at line 1, column 1 and their end is inclusive, so offset() maps
		// them into the code string and every end offset below adds 1 to make it exclusive.
		int lastStatementStart = offset(lineOffsets, last.getRange().get().begin);
		int expressionStart = offset(lineOffsets, last.getExpression().getRange().get().begin);
		int expressionEnd = offset(lineOffsets, last.getExpression().getRange().get().end) + 1;
		StringBuilder renamed = new StringBuilder(code);
		List<SimpleName> variables = declaredVariableNames(block);
		// rename from the end to keep the positions valid
		variables.sort((a, b) -> Integer.compare(
				offset(lineOffsets, b.getRange().get().begin),
				offset(lineOffsets, a.getRange().get().begin)));
		// Each renamed name makes the code longer by the suffix length. Names before the last
		// statement move the expression's start, while names inside the expression move only its
		// end. For example, with the suffix "__c1" (4 characters), two names renamed before the
		// last statement and one inside the expression move the start by 8 and the end by 12.
		int shiftBeforeLastStatement = 0;
		int shiftInExpression = 0;
		for (SimpleName variable : variables) {
			int nameStart = offset(lineOffsets, variable.getRange().get().begin);
			int nameEnd = offset(lineOffsets, variable.getRange().get().end) + 1;
			renamed.replace(nameStart, nameEnd, variable.getIdentifier() + suffix);
			if (nameStart < lastStatementStart) {
				shiftBeforeLastStatement += suffix.length();
			} else if (nameStart >= expressionStart && nameEnd <= expressionEnd) {
				shiftInExpression += suffix.length();
			}
		}
		// Both parts are cut from the renamed code using the original offsets plus these shifts.
		String statementsBefore = renamed.substring(0, lastStatementStart + shiftBeforeLastStatement).strip();
		String expression = renamed.substring(expressionStart + shiftBeforeLastStatement,
				expressionEnd + shiftBeforeLastStatement + shiftInExpression).strip();
		return new String[] { statementsBefore, expression };
	}

	/**
	 * The names of the variables declared in the block, at their declarations
	 * and at their uses.
	 */
	private static List<SimpleName> declaredVariableNames(BlockStmt block) {
		Set<String> declared = new HashSet<>();
		for (VariableDeclarator variable : block.findAll(VariableDeclarator.class)) {
			declared.add(variable.getNameAsString());
		}
		List<SimpleName> names = new ArrayList<>();
		for (SimpleName name : block.findAll(SimpleName.class)) {
			// A name is renamed only when it is used as a variable or declared, and only if it is
			// declared in this block. Free names keep their writing, so combined conditions still
			// read the same inputs.
			boolean isVariable = name.getParentNode()
					.map(parent -> parent instanceof NameExpr || parent instanceof VariableDeclarator).orElse(false);
			if (isVariable && declared.contains(name.getIdentifier()) && name.getRange().isPresent()) {
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * Entry k is the offset of the first character of line k+1, and only '\n' starts a new line.
	 */
	private static int[] lineOffsets(String code) {
		List<Integer> offsets = new ArrayList<>();
		offsets.add(0);
		for (int i = 0; i < code.length(); i++) {
			if (code.charAt(i) == '\n') {
				offsets.add(i + 1);
			}
		}
		return offsets.stream().mapToInt(Integer::intValue).toArray();
	}

	private static int offset(int[] lineOffsets, Position position) {
		return lineOffsets[position.line - 1] + position.column - 1;
	}
}
