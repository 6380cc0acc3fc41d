/*
 * Models a collaborative process as a graph of a start event, an end event and tasks, linked by
 * Sequence_Flow, Event_Flow, Compose and Plans edges. A process is filled through addTask and the
 * lazily created events, or rebuilt from a generic model, either flat (buildFromGenericModel) or
 * with nested subprocess scopes (buildNestedFromGenericModel with fillScope). It is deep-copied by
 * copy and written back out by getGenericModel. addCompose and planifyTask skip a child that
 * already has an edge, so each child gets one Compose edge and each task one Plans edge.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignConfiguration;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Priority;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Event_Flow;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Exception_Flow;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.FunctionLinkConditions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Sequence_Flow;
import fr.belmerix.gind.workflow.deduction.domain.uml.edges.Compose;
import fr.belmerix.gind.workflow.utils.indicators.HLIndicatorManager;
import fr.belmerix.gind.workflow.utils.io.ProcessConsoleGraphPrinter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.namespace.QName;

public class Process extends AbstractProcessGraphModel<Process> {

	private GJaxbIndicatorValueType criticalPathDuration = null;

	/**
	 * Order matters: replaceTask keeps a replaced task at its index, and getGenericModel and copy
	 * walk tasks in this order.
	 */
	private List<Task> tasks = new ArrayList<>();

	private List<Sequence_Flow> sequenceFlows = new ArrayList<>();

	private List<Event_Flow> eventFlows = new ArrayList<>();

	private List<Plans> plans = new ArrayList<>();

	/**
	 * Compose edges from each child (events, tasks, crossed nodes) to this process, kept unique by
	 * the child's id in addCompose.
	 */
	private List<Compose> composes = new ArrayList<>();

	/**
	 * Set either lazily by getStartEvent or directly by the builders; findItemById reads the field
	 * and expects it to be set.
	 */
	private Start_Event startEvent = null;

	private End_Event endEvent = null;

	public Process(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
	}

	public Process(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty... properties) throws Exception {
		super(name, status, ucm, properties);
	}

	public Process(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);
	}

	public HLIndicatorManager getIndicatorManager() throws Exception {
		return getUcManager().getIndicatorManager();
	}

	/**
	 * Checks the start event, then the end event, then the tasks in list order, comparing model
	 * ids, and returns null when nothing matches. Because it calls the getters, it creates the
	 * missing start or end event as a side effect.
	 */
	public AbstractProcessGraphModel<?> findTaskOrEventById(String taskOrEventID) throws Exception {
		if (getStartEvent().getModel().getId().equals(taskOrEventID)) {
			return getStartEvent();
		}

		if (getEndEvent().getModel().getId().equals(taskOrEventID)) {
			return getEndEvent();
		}

		for (Task t : tasks) {
			if (t.getModel().getId().equals(taskOrEventID)) {
				return t;
			}
		}

		return null;
	}

	private void addCompose(AbstractProcessGraphModel<?> child) throws Exception {
		// The edge is built before the duplicate check, so a Compose object is created even when
		// the child already has one and nothing is stored.
		Compose compose = new Compose("Compose", ucManager, child, this);
		// Duplicates are found by the child's id as the edge source, so calling this again for the
		// same child, as planify does, adds nothing.
		if (composes != null && !composes.stream().anyMatch(c -> c.getSource().getId().equals(child.getId()))) {
			composes.add(compose);
		}
	}

	public Start_Event getStartEvent() throws Exception {
		// Lazy creation: the first call builds the event, passes ucManager.changeId the event id
		// with "@@" and this process id appended (for a process "P1": "<eventId>@@P1"), then adds
		// its Compose edge.
		if (startEvent == null) {
			this.startEvent = new Start_Event("Start", ucManager);
			ucManager.changeId(startEvent.getModel().getId() + "@@" + getId(), startEvent);
			addCompose(startEvent);
		}
		return this.startEvent;
	}

	public End_Event getEndEvent() throws Exception {
		// Same lazy scheme as getStartEvent, with the End_Event's id suffixed by "@@" and this
		// process id.
		if (endEvent == null) {
			this.endEvent = new End_Event("End", ucManager);
			ucManager.changeId(endEvent.getModel().getId() + "@@" + getId(), endEvent);
			addCompose(endEvent);
		}
		return this.endEvent;
	}

	/**
	 * Returns the live list; the builders and copy add flows to it directly.
	 */
	public List<Sequence_Flow> getSequenceFlows() {
		return sequenceFlows;
	}

	public List<Event_Flow> getEventFlows() {
		return eventFlows;
	}

	/**
	 * The task list itself takes duplicates, but addCompose and planifyTask check by id, so a
	 * second add of the same task only repeats it in the list.
	 */
	public void addTask(Task t) throws Exception {
		tasks.add(t);
		addCompose(t);
		planifyTask(t);
	}

	/**
	 * A task that is not in the list is not an error: its replacement is appended at the end
	 * instead.
	 */
	public void replaceTask(Task task, Task by) throws Exception {
		int index = tasks.indexOf(task);
		if (index < 0) {
			tasks.add(by);
		}
		else {
			tasks.set(index, by);
		}

		// The old task's Compose and Plans edges are removed before the new ones are added. If by
		// carries the same id as task, the id checks in addCompose and planifyTask would otherwise
		// find the old edges and skip the new ones.
		this.composes.removeIf(c -> c.getModel().getSource() != null && task.getId().equals(c.getModel().getSource().getId()));
		this.plans.removeIf(p -> p.getModel().getTarget() != null && task.getId().equals(p.getModel().getTarget().getId()));

		addCompose(by);
		planifyTask(by);
	}

	/**
	 * Crossed nodes get a Compose edge only: they are not put in the task list and get no Plans
	 * edge.
	 */
	public void addCrossedNode(AbstractProcessGraphModel<?> node) throws Exception {
		addCompose(node);
	}

	/**
	 * Returns a new array, so changing it leaves the task list untouched; planify iterates this
	 * snapshot.
	 */
	public Task[] getTasks() {
		if (tasks == null) {
			tasks = new ArrayList<>();
		}

		return tasks.toArray(new Task[tasks.size()]);
	}

	public GJaxbIndicatorValueType getCriticalPathDuration() {
		return criticalPathDuration;
	}

	public void addImpact(GJaxbGenericModel processGraph) throws Exception {
	}

	@Override
	public GJaxbGenericModel getGenericModel() throws Exception {
		// Nodes are appended freely, including the endpoints of every edge; duplicates are removed
		// only by the two GenericModelHelper calls at the end.
		GJaxbGenericModel processModel = new GJaxbGenericModel();

		processModel.getNode().add(this.getModel());

		// Calling the getters here creates the start and end events if the process has none yet.
		processModel.getNode().add(getStartEvent().getModel());
		processModel.getNode().add(getEndEvent().getModel());

		for (Task task : this.tasks) {
			GJaxbGenericModel taskModel = task.getGenericModel();
			processModel.getNode().addAll(taskModel.getNode());
			processModel.getEdge().addAll(taskModel.getEdge());

			// Each try-catch correction subprocess gets a fresh Sequence_Flow to every target of
			// the task's direct successors, so the recovery path rejoins the flow the task would
			// have followed. A task with two successors and one correction yields two extra edges.
			// Successors with no target are skipped.
			for (SubProcess_Task correction : task.getTryCatchCorrections().values()) {
				for (Sequence_Flow directSuccessor : task.getDirectSuccessors()) {
					AbstractProcessGraphModel<?> nextNode = (AbstractProcessGraphModel<?>) directSuccessor.getTarget();
					if (nextNode != null) {
						Sequence_Flow correctionSequenceFlow = new Sequence_Flow("SequenceFlow", ucManager, correction, nextNode);
						processModel.getEdge().add(correctionSequenceFlow.getModel());
						processModel.getNode().add(correctionSequenceFlow.getModel().getSource());
						processModel.getNode().add(correctionSequenceFlow.getModel().getTarget());
					}
				}
			}

		}

		// FunctionLinkConditions.copyOnSequenceFlows is given the tasks, the flows and the end
		// event, and returns edges to add; their endpoints are added too.
		for (GJaxbEdge otherwiseFlow : FunctionLinkConditions.copyOnSequenceFlows(this.tasks, this.sequenceFlows, getEndEvent())) {
			processModel.getEdge().add(otherwiseFlow);
			processModel.getNode().add(otherwiseFlow.getSource());
			processModel.getNode().add(otherwiseFlow.getTarget());
		}

		for (Sequence_Flow sequenceFlow : this.sequenceFlows) {
			processModel.getEdge().add(sequenceFlow.getModel());
			processModel.getNode().add(sequenceFlow.getModel().getSource());
			processModel.getNode().add(sequenceFlow.getModel().getTarget());
		}

		for (Event_Flow eventFlow : this.eventFlows) {
			processModel.getEdge().add(eventFlow.getModel());
			processModel.getNode().add(eventFlow.getModel().getSource());
			processModel.getNode().add(eventFlow.getModel().getTarget());
		}

		for (Compose compose : this.composes) {
			processModel.getEdge().add(compose.getModel());
			processModel.getNode().add(compose.getModel().getSource());
			processModel.getNode().add(compose.getModel().getTarget());
		}

		for (Plans plans : this.plans) {
			processModel.getEdge().add(plans.getModel());
			processModel.getNode().add(plans.getModel().getSource());
			processModel.getNode().add(plans.getModel().getTarget());
		}

		// Removes the repeated nodes and edges added by the loops above, so the same node reached
		// through several edges appears once.
		GenericModelHelper.deleteDuplicateNodes(processModel.getNode());
		GenericModelHelper.deleteDuplicateEdges(processModel.getEdge());

		return processModel;
	}

	public Process copy() throws Exception {
		// One random suffix per copy is shared by every copied id, e.g. task "T1" becomes
		// "T1_cloned<uuid>" and its flow "F1" becomes "F1_cloned<uuid>".
		String suffixe = "cloned" + UUID.randomUUID().toString();

		Process newGraph = new Process(this.getName(), GJaxbStatusType.ACTIVE, this.ucManager);
		this.ucManager.changeId(this.model.getId() + "_" + suffixe, newGraph);
		newGraph.getModel().getProperty().clear();
		// List.addAll puts this model's property objects into the copy's list, so both models hold
		// the same property instances.
		newGraph.getModel().getProperty().addAll(this.model.getProperty());

		// The three maps are keyed by original ids and hold the matching copies; they let the
		// second loop rebuild links and stop a flow from being copied twice.
		Map<String, AbstractProcessGraphModel> cachesTask = new HashMap<>();
		Map<String, Sequence_Flow> cachesSeqFlow = new HashMap<>();
		Map<String, Plans> cachesPlans = new HashMap<>();

		// The copy's events are created by its getters, renamed with the original event ids plus
		// the suffix, and cached so flows to or from the events resolve to the copies.
		this.ucManager.changeId(this.getStartEvent().getModel().getId() + "_" + suffixe, newGraph.getStartEvent());
		cachesTask.put(this.getStartEvent().getModel().getId(), newGraph.getStartEvent());

		this.ucManager.changeId(this.getEndEvent().getModel().getId() + "_" + suffixe, newGraph.getEndEvent());
		cachesTask.put(this.getEndEvent().getModel().getId(), newGraph.getEndEvent());

		// First pass: copy every task and register it before any link is resolved, since a link
		// may point to a task that comes later in the list.
		for (Task t : tasks) {
			Task copiedTask = t.copy(t.getObjectivePlans());
			copiedTask.getModel().setId(t.getId() + "_" + suffixe);
			copiedTask.getUcManager().addAll(copiedTask);
			copiedTask.setAssignedActor(t.getAssignedActor());

			newGraph.tasks.add(copiedTask);
			newGraph.addCompose(copiedTask);

			// planifyTask already gives each copied task a Plans edge. The Plans loop below finds
			// these and only moves the original expected dates onto them.
			newGraph.planifyTask(copiedTask);

			cachesTask.put(t.getId(), copiedTask);
		}

		// second loop to resolve linked tasks and sequence flows
		for (Task t : tasks) {
			Task copiedTask = (Task) cachesTask.get(t.getModel().getId());

			for (Task prerequisiteT : t.getPrerequisites()) {
				copiedTask.getPrerequisites().add((Task) cachesTask.get(prerequisiteT.getModel().getId()));
			}

			for (Task postrequisiteT : t.getPostrequisites()) {
				copiedTask.getPostrequisites().add((Task) cachesTask.get(postrequisiteT.getModel().getId()));
			}

			for (Task parallelT : t.getParallelTasks()) {
				copiedTask.getParallelTasks().add((Task) cachesTask.get(parallelT.getModel().getId()));
			}

			for (Sequence_Flow predecessorT : t.getDirectPredecessors()) {
				// A flow from A to B is met twice, as B's predecessor and as A's successor.
				// Caching by original id makes the first meeting create the copy and the second
				// reuse it, so both tasks share one Sequence_Flow object.
				if (cachesSeqFlow.get(predecessorT.getModel().getId()) == null) {
					Sequence_Flow sf = new Sequence_Flow(predecessorT.getName(), ucManager, cachesTask.get(predecessorT.getModel().getSource().getId()), cachesTask.get(t.getModel().getId()));
					sf.getModel().setId(predecessorT.getModel().getId() + "_" + suffixe);
					newGraph.getSequenceFlows().add(sf);
					cachesSeqFlow.put(predecessorT.getModel().getId(), sf);

					// Events are not in the task list, so the copied flow is attached to the
					// copied start or end event here.
					linkToEvents(sf, cachesTask.get(predecessorT.getModel().getSource().getId()), cachesTask.get(t.getModel().getId()));
				}
				copiedTask.addDirectPredecessors(cachesSeqFlow.get(predecessorT.getModel().getId()));
			}

			for (Sequence_Flow successorT : t.getDirectSuccessors()) {
				if (cachesSeqFlow.get(successorT.getModel().getId()) == null) {
					Sequence_Flow sf = new Sequence_Flow(successorT.getName(), ucManager, cachesTask.get(t.getModel().getId()), cachesTask.get(successorT.getModel().getTarget().getId()));
					sf.getModel().setId(successorT.getModel().getId() + "_" + suffixe);
					newGraph.getSequenceFlows().add(sf);
					cachesSeqFlow.put(successorT.getModel().getId(), sf);

					linkToEvents(sf, cachesTask.get(t.getModel().getId()), cachesTask.get(successorT.getModel().getTarget().getId()));
				}
				copiedTask.addDirectSuccessors(cachesSeqFlow.get(successorT.getModel().getId()));
			}

		}

		// Matches each original Plans to the copy of its target. An existing Plans on that target,
		// usually the one planifyTask made, gets the original dates. Otherwise a new Plans from
		// the copy is created. A null or uncached target gives a Plans with a null target.
		for (Plans plans : this.plans) {
			if (cachesPlans.get(plans.getModel().getId()) == null) {
				AbstractProcessGraphModel copiedTarget = plans.getModel().getTarget() != null ? cachesTask.get(plans.getModel().getTarget().getId()) : null;
				Plans plansCopied = null;

				for (Plans planned : newGraph.getPlans()) {
					if (copiedTarget != null && planned.getModel().getTarget() != null && copiedTarget.getId().equals(planned.getModel().getTarget().getId())) {
						plansCopied = planned;
					}
				}

				if (plansCopied != null) {
					if (plans.getExpectedStartDate() != null) {
						plansCopied.setExpectedStartDate(plans.getExpectedStartDate());
					}
					if (plans.getExpectedEndDate() != null) {
						plansCopied.setExpectedEndDate(plans.getExpectedEndDate());
					}
					cachesPlans.put(plans.getModel().getId(), plansCopied);
				}
				else {
					plansCopied = new Plans(plans.getName(), ucManager, newGraph, copiedTarget);
					plansCopied.getModel().setId(plans.getModel().getId() + "_" + suffixe);
					if (plans.getExpectedStartDate() != null) {
						plansCopied.setExpectedStartDate(plans.getExpectedStartDate());
					}
					if (plans.getExpectedEndDate() != null) {
						plansCopied.setExpectedEndDate(plans.getExpectedEndDate());
					}
					newGraph.getPlans().add(plansCopied);
					cachesPlans.put(plans.getModel().getId(), plansCopied);
				}
			}
		}

		return newGraph;
	}

	/**
	 * Adds the flow to the start event's successors or the end event's predecessors only when it
	 * is not there yet, so calling this for both ends of a flow in copy does not register it
	 * twice.
	 */
	private static void linkToEvents(Sequence_Flow sf, AbstractProcessGraphModel<?> source, AbstractProcessGraphModel<?> target) throws Exception {
		if (source instanceof Start_Event start) {
			if (!Arrays.asList(start.getDirectSuccessors()).contains(sf)) {
				start.addDirectSuccessors(sf);
			}
		}

		if (target instanceof End_Event end) {
			if (!Arrays.asList(end.getDirectPredecessors()).contains(sf)) {
				end.addDirectPredecessors(sf);
			}
		}
	}

	/**
	 * Expects at least one Process, Start_Event and End_Event node and takes the first of each.
	 * Only nodes typed "Task" become tasks. Tasks are added straight to the list, so no Compose or
	 * Plans edges are created here; planify adds them.
	 */
	public static Process buildFromGenericModel(GJaxbGenericModel processModel, UsecaseModelManager ucm, GJaxbCampaignConfiguration potentialitiesManagementForOneSolution) throws Exception {
		GJaxbNode processNode = GenericModelHelper.findNodesByType(GenericModelHelper.collab("Process"), processModel.getNode()).get(0);
		Process process = new Process(processNode, ucm);

		GJaxbNode startEventNode = GenericModelHelper.findNodesByType(GenericModelHelper.collab("Start_Event"), processModel.getNode()).get(0);
		Start_Event startEvent = new Start_Event(startEventNode, ucm);
		process.startEvent = startEvent;

		GJaxbNode endEventNode = GenericModelHelper.findNodesByType(GenericModelHelper.collab("End_Event"), processModel.getNode()).get(0);
		End_Event endEvent = new End_Event(endEventNode, ucm);
		process.endEvent = endEvent;

		List<GJaxbNode> tasksModels = GenericModelHelper.findNodesByType(GenericModelHelper.collab("Task"), processModel.getNode());
		for (GJaxbNode taskModel : tasksModels) {
			Task task = new Task(taskModel, potentialitiesManagementForOneSolution, ucm);
			process.tasks.add(task);
		}

		List<GJaxbEdge> sequenceFlowsModels = GenericModelHelper.findEdgesByType(GenericModelHelper.collab("Sequence_Flow"), processModel.getEdge());
		// Stock nodes are not built as process items: a flow into a stock is replaced by direct
		// flows to the stock's outputs.
		Set<String> stocks = new HashSet<>();
		// Exclude stock nodes
		GenericModelHelper.findNodesByType(GenericModelHelper.collab("Stock"), processModel.getNode()).forEach(n -> stocks.add(n.getId()));

		for (GJaxbEdge sequenceFlowsModel : sequenceFlowsModels) {
			// flows leaving a stock are handled with the flow entering it
			if (stocks.contains(sequenceFlowsModel.getSource().getId())) {
				continue;

			}

			// findItemById searches only the start event, the end event and the tasks built above.
			AbstractProcessGraphModel<?> source = findItemById(sequenceFlowsModel.getSource().getId(), process);
			List<AbstractProcessGraphModel<?>> targets = new ArrayList<>();
			// A flow into a stock is expanded: with A to S, S to B and S to C, where S is a stock,
			// A gets two flows, A to B and A to C.
			if (stocks.contains(sequenceFlowsModel.getTarget().getId())) {
				for (GJaxbEdge out : sequenceFlowsModels) {
					if (out.getSource().getId().equals(sequenceFlowsModel.getTarget().getId())) {
						targets.add(findItemById(out.getTarget().getId(), process));
					}
				}
			}
			else {// Default case. Source and target in edge are events or task
				targets.add(findItemById(sequenceFlowsModel.getTarget().getId(), process));
			}
			for (AbstractProcessGraphModel<?> target : targets) {
				// We need to register the Sequence_Flow in the source/target Event/Task
				Sequence_Flow seqFlow = stocks.contains(sequenceFlowsModel.getTarget().getId()) ? new Sequence_Flow("SequenceFlow", ucm, source, target) : new Sequence_Flow(sequenceFlowsModel, ucm, source, target);
				process.sequenceFlows.add(seqFlow);
				if (source instanceof Start_Event se) {
					se.addDirectSuccessors(seqFlow);
				}
				else if (source instanceof Task t) {
					t.addDirectSuccessors(seqFlow);
				}
				if (target instanceof End_Event ee) {
					ee.addDirectPredecessors(seqFlow);
				}
				else if (target instanceof Task t) {
					t.addDirectPredecessors(seqFlow);
				}
			}
		}

		return process;
	}

	// ------------------------------------------------------------------------
	// Nested scopes (subprocesses) build
	// ------------------------------------------------------------------------

	private static final QName PROCESS_TYPE = GenericModelHelper.collab("Process");
	private static final QName SUB_PROCESS_TYPE = GenericModelHelper.collab("SubProcess_Task");
	private static final QName START_TYPE = GenericModelHelper.collab("Start_Event");
	private static final QName END_TYPE = GenericModelHelper.collab("End_Event");
	private static final Set<QName> TASK_TYPES = Set.of(GenericModelHelper.collab("Task"), GenericModelHelper.collab("Personal_Task"));
	// crossed by the flows to be traversed, but not part of the workflow
	/** graph nodes that are not modelled (traversed through by the flows) */
	private static final Set<QName> CROSSED_TYPES = Set.of(GenericModelHelper.collab("Gateway"), GenericModelHelper.collab("Exclusive_Gateway"), GenericModelHelper.collab("Inclusive_Gateway"), GenericModelHelper.collab("Parallel_Gateway"),
			GenericModelHelper.collab("Timer_Event"), GenericModelHelper.collab("Stock"));

	/**
	 * Builds the process described by a generic model, nested subprocesses included. `Composition` (or aggregation) relations bind a node to the scope (the main process or a subprocess) that owns it; each scope is fully wired
	 * (graph, planning, corrections). Flows crossing the gateway nodes are reconnected between the owned elements of a same scope.
	 * 
	 * @param processModel the model to be built
	 * @param ucm          model manager of the usecase
	 * @return the main process, with full scopes
	 * @throws Exception in case of inconsistent model
	 */
	public static Process buildNestedFromGenericModel(GJaxbGenericModel processModel, UsecaseModelManager ucm) throws Exception {
		// Nodes by id in model order; with repeated ids the last node wins.
		Map<String, GJaxbNode> nodes = new LinkedHashMap<>();
		processModel.getNode().forEach(n -> nodes.put(n.getId(), n));

		// Only the first Process node is used; other Process nodes fall outside every scope, since
		// the grouping below excludes them.
		GJaxbNode processNode = processModel.getNode().stream().filter(n -> PROCESS_TYPE.equals(n.getType())).findFirst().orElseThrow(() -> new Exception("The model has no process"));

		// Which scope (a process or a subprocess task) does each node belong to?
		Map<String, String> scopeOf = new HashMap<>();
		// A composition or aggregation edge whose target is a Process or SubProcess_Task node
		// makes its source belong to that scope. When one source has several such edges, the last
		// one read wins.
		for (GJaxbEdge edge : processModel.getEdge()) {
			String source = edge.getSource() != null ? edge.getSource().getId() : null;
			String target = edge.getTarget() != null ? edge.getTarget().getId() : null;
			boolean composition = edge.getMode() != null && (edge.getMode().equals(GJaxbRelationModeType.COMPOSITION) || edge.getMode().equals(GJaxbRelationModeType.AGREGATION));
			if (composition && source != null && nodes.containsKey(target) && (PROCESS_TYPE.equals(nodes.get(target).getType()) || SUB_PROCESS_TYPE.equals(nodes.get(target).getType()))) {
				scopeOf.put(source, target);
			}
		}
		// Groups every typed node that is not a process under its scope; nodes without a
		// composition edge fall under the main process.
		Map<String, List<GJaxbNode>> elementsOf = new HashMap<>();
		for (GJaxbNode node : processModel.getNode()) {
			if (node.getType() != null && !PROCESS_TYPE.equals(node.getType())) {
				elementsOf.computeIfAbsent(scopeOf.getOrDefault(node.getId(), processNode.getId()), k -> new ArrayList<>()).add(node);
			}
		}

		Process process = new Process(processNode, ucm);

		// built maps node ids to built elements and ownerOf maps them to the Process of their
		// scope; fillScope fills both, plus endOf and crossed, for all nested scopes.
		Map<String, AbstractProcessGraphModel<?>> built = new HashMap<>();
		Map<String, Process> ownerOf = new HashMap<>();
		Map<String, String> endOf = new HashMap<>();/* extra end event -> end event of its scope */
		Set<String> crossed = new HashSet<>();/* traversed-through nodes */
		fillScope(process, processNode, elementsOf, built, ownerOf, endOf, crossed, ucm);

		// Flows whose endpoints are crossed nodes (gateways) are reconnected between the
		// owned elements they link, within a same scope.
		Map<String, List<String>> outputs = new HashMap<>();
		// Only edges whose two ends are nodes of the model are kept: sequence flows go into an
		// adjacency map, exception and event flows are handled after the sequence flows.
		List<GJaxbEdge> otherFlows = new ArrayList<>();
		for (GJaxbEdge edge : processModel.getEdge()) {
			if (edge.getSource() == null || edge.getTarget() == null || !nodes.containsKey(edge.getSource().getId()) || !nodes.containsKey(edge.getTarget().getId())) {
				continue;
			}
			if (GenericModelHelper.collab("Sequence_Flow").equals(edge.getType())) {
				outputs.computeIfAbsent(edge.getSource().getId(), k -> new ArrayList<>()).add(edge.getTarget().getId());
			}
			else if (GenericModelHelper.collab("Exception_Flow").equals(edge.getType()) || GenericModelHelper.collab("Event_Flow").equals(edge.getType())) {
				otherFlows.add(edge);
			}
		}
		for (Map.Entry<String, List<String>> output : outputs.entrySet()) {
			AbstractProcessGraphModel<?> source = built.get(output.getKey());
			// Only built elements start flows; crossed nodes are reached only by walking through
			// them from a built source.
			if (source == null) {
				continue;
			}
			// outputs reachable from `source` (traverse the crossed nodes)
			Set<String> targets = new LinkedHashSet<>();
			Set<String> seen = new HashSet<>();
			Deque<String> todo = new ArrayDeque<>(output.getValue());
			// Walks through crossed nodes until built items are reached: with A to G, G to B and G
			// to C, where G is a gateway, A is linked to B and C. The seen set stops cycles
			// between gateways.
			while (!todo.isEmpty()) {
				String id = todo.pop();
				if (!seen.add(id)) {
					continue;
				}
				if (crossed.contains(id)) {/* traversed-through node: we go beyond */
					todo.addAll(outputs.getOrDefault(id, List.of()));
				}
				else {/* an owned item (an extra end event is mapped to the end event of its scope) */
					// Extra end events are redirected to their scope's single end event, so all
					// flows end at that event.
					targets.add(endOf.getOrDefault(id, id));
				}
			}
			Process owner = ownerOf.get(output.getKey());
			for (String targetId : targets) {
				AbstractProcessGraphModel<?> target = built.get(targetId);
				// Flows are kept only when both ends belong to the same scope Process (identity
				// check), so links between a subprocess's inside and its parent scope are dropped.
				if (target != null && owner != null && owner == ownerOf.get(targetId)) {
					Sequence_Flow flow = new Sequence_Flow("SequenceFlow", ucm, source, target);
					// The id is built from the two endpoint ids, e.g. "A_to_B", and the target set
					// has no repeats, so each pair gets one flow per source.
					flow.getModel().setId(source.getId() + "_to_" + target.getId());
					owner.sequenceFlows.add(flow);
					if (source instanceof Start_Event se) {
						se.addDirectSuccessors(flow);
					}
					else if (source instanceof Task t) {
						t.addDirectSuccessors(flow);
					}
					if (target instanceof End_Event ee) {
						ee.addDirectPredecessors(flow);
					}
					else if (target instanceof Task t) {
						t.addDirectPredecessors(flow);
					}
				}
			}
		}
		for (GJaxbEdge edge : otherFlows) {
			AbstractProcessGraphModel<?> source = built.get(edge.getSource().getId());
			AbstractProcessGraphModel<?> target = built.get(edge.getTarget().getId());
			Process owner = ownerOf.get(edge.getSource().getId());
			// Edges touching unbuilt nodes, such as gateways or extra start events, are skipped.
			if (source == null || target == null || owner == null) {
				continue;
			}
			if (GenericModelHelper.collab("Event_Flow").equals(edge.getType())) {
				// Event flows keep their model id and are stored in the scope of their source.
				Event_Flow flow = new Event_Flow("Event_Flow", ucm, source, target);
				flow.getModel().setId(edge.getId());
				owner.eventFlows.add(flow);
			}
			else if (source instanceof Task task && target instanceof SubProcess_Task recovery) {
				Exception_Flow flow = new Exception_Flow("Exception_Flow", ucm, source, target);
				flow.getModel().setId(edge.getId());
				task.addTryCatchCorrection(flow, recovery);
			}
		}

		return process;
	}

	/**
	 * Fills the elements (items and subprocesses) of the scope, recursively wiring its subprocesses.
	 */
	private static void fillScope(Process scopeProcess, GJaxbNode scope, Map<String, List<GJaxbNode>> elementsOf, Map<String, AbstractProcessGraphModel<?>> built, Map<String, Process> ownerOf, Map<String, String> endOf,
			Set<String> crossed, UsecaseModelManager ucm) throws Exception {
		// Elements are handled in model order, so the first start event and the first end event of
		// a scope become its events. Later start events are left unbuilt.
		for (GJaxbNode node : elementsOf.getOrDefault(scope.getId(), List.of())) {
			AbstractProcessGraphModel<?> element = null;
			if (START_TYPE.equals(node.getType())) {
				if (scopeProcess.startEvent == null) {
					scopeProcess.startEvent = new Start_Event(node, ucm);
					element = scopeProcess.startEvent;
				}
			}
			else if (END_TYPE.equals(node.getType())) {
				if (scopeProcess.endEvent == null) {
					scopeProcess.endEvent = new End_Event(node, ucm);
					element = scopeProcess.endEvent;
				}
				else {
					// A later end event is not built; it is recorded as an alias of the scope's
					// end event for the flow traversal.
					endOf.put(node.getId(), scopeProcess.endEvent.getId());
				}
			}
			else if (SUB_PROCESS_TYPE.equals(node.getType())) {
				SubProcess_Task subProcessTask = new SubProcess_Task(node, ucm);
				// Each subprocess task gets its own Process, named after the node with "
				// [sub-process]", filled by recursion before the task joins its parent. A
				// subprocess lacking events throws before its task is added.
				Process subProcess = new Process(GenericModelHelper.getName(node) + " [sub-process]", GJaxbStatusType.ACTIVE, ucm);
				subProcessTask.setSubProcess(subProcess);
				fillScope(subProcess, node, elementsOf, built, ownerOf, endOf, crossed, ucm);
				scopeProcess.addTask(subProcessTask);
				element = subProcessTask;
			}
			else if (TASK_TYPES.contains(node.getType())) {
				// Task nodes here get null as their second constructor argument, where
				// buildFromGenericModel passes a campaign configuration.
				Task task = new Task(node, null, ucm);
				scopeProcess.addTask(task);
				element = task;
			}
			else if (CROSSED_TYPES.contains(node.getType())) {
				// Gateway, timer and stock nodes are recorded only as crossed, not built.
				crossed.add(node.getId());
			}
			if (element != null) {
				built.put(node.getId(), element);
				ownerOf.put(node.getId(), scopeProcess);
			}
		}
		// Each scope must end up with a start and an end event; a scope with no elements fails
		// here too, as elementsOf gives it an empty list.
		if (scopeProcess.startEvent == null || scopeProcess.endEvent == null) {
			throw new Exception((scopeProcess.startEvent == null ? "No start event" : "No end event") + " in \u00ab " + GenericModelHelper.getName(scope) + " \u00bb");
		}
		// The events were set directly rather than through the getters, so their Compose edges are
		// added here.
		scopeProcess.addCompose(scopeProcess.startEvent);
		scopeProcess.addCompose(scopeProcess.endEvent);
	}

	/**
	 * Reads the event fields directly, so it expects both events to be set, as
	 * buildFromGenericModel does before calling it. Returns null when no item matches.
	 */
	private static AbstractProcessGraphModel<?> findItemById(String id, Process process) {
		if (process.startEvent.getId().equals(id)) {
			return process.startEvent;
		}
		if (process.endEvent.getId().equals(id)) {
			return process.endEvent;
		}

		for (Task t : process.tasks) {
			if (t.getId().equals(id)) {
				return t;
			}
		}

		return null;
	}

	/**
	 * Compares model ids of both ends over every sequence flow; may return several flows, or an
	 * empty list.
	 */
	public List<Sequence_Flow> findSequenceFlowsBetween(AbstractCollaborativeNodeModel<?> nodeBefore, AbstractCollaborativeNodeModel<?> nodeAfter) {
		List<Sequence_Flow> sfs = new ArrayList<>();
		for (Sequence_Flow sf : this.sequenceFlows) {
			if (sf.getModel().getSource().getId().equals(nodeBefore.getModel().getId()) && sf.getModel().getTarget().getId().equals(nodeAfter.getModel().getId())) {
				sfs.add(sf);
			}
		}
		return sfs;
	}

	/**
	 * Returns the live list; copy and planifyTask add to it directly.
	 */
	public List<Plans> getPlans() {
		return plans;
	}

	@Override
	public String toString() {
		try {
			// Printer failures are wrapped in a RuntimeException, so toString can throw.
			return ProcessConsoleGraphPrinter.getInstance().generateAscii(this);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Safe to repeat: addCompose and planifyTask skip tasks that already have their edges, so only
	 * missing edges are created.
	 */
	public void planify() throws Exception {
		for (Task task : getTasks()) {
			addCompose(task);

			planifyTask(task);
		}
	}

	public void planifyTask(Task task) throws Exception {
		// One Plans edge per task, found by target id; a second call for the same task does
		// nothing.
		if (this.plans != null && !this.plans.stream().anyMatch(p -> p.getModel().getTarget() != null && task.getId().equals(p.getModel().getTarget().getId()))) {
			Plans plansEdgeProcess = new Plans("plans", ucManager, this, task);
			// The id comes from the task id, e.g. task "T1" gives "plans_process_T1", so copies
			// and replacements with new ids get distinct Plans ids.
			plansEdgeProcess.getModel().setId("plans_process_" + task.getId());

			if (task.getObjectivePlans() != null) {
				plansEdgeProcess.setObjective(task.getObjectivePlans().getObjective());
				// The objective and the background, border and text colors are taken from the
				// task's objective Plans edge.
				GenericModelHelper.findProperty("background color", plansEdgeProcess.getModel().getProperty(), true).setValue(GenericModelHelper.findProperty("background color", task.getObjectivePlans().getModel().getProperty(), true).getValue());
				GenericModelHelper.findProperty("border color", plansEdgeProcess.getModel().getProperty(), true).setValue(GenericModelHelper.findProperty("border color", task.getObjectivePlans().getModel().getProperty(), true).getValue());
				GenericModelHelper.findProperty("text color", plansEdgeProcess.getModel().getProperty(), true).setValue(GenericModelHelper.findProperty("text color", task.getObjectivePlans().getModel().getProperty(), true).getValue());
			}

			if (task.getPriority() != null) {
				plansEdgeProcess.setPriority(new Priority(task.getPriority()));
			}

			// Dates are set only as a pair. The latest end is set only when strictly after the
			// end, e.g. end 10:00 with latest end 12:00 sets it, while a latest end of 10:00 is
			// left out.
			if (task.getExpectedStart() != null && task.getExpectedEnd() != null) {
				plansEdgeProcess.setExpectedStartDate(task.getExpectedStart());
				plansEdgeProcess.setExpectedEndDate(task.getExpectedEnd());

				if (task.getExpectedLatestEnd() != null && task.getExpectedLatestEnd().isAfter(task.getExpectedEnd())) {
					plansEdgeProcess.setExpectedLatestEndDate(task.getExpectedLatestEnd());
				}
			}

			getPlans().add(plansEdgeProcess);
		}
	}
}
