/*
 * Solution node that groups processes and links them into one exportable graph. Each added process
 * gets a Compose edge from the process to this node, and setting the plan creates a Solves edge
 * from this node to the plan's objectives manager. getGenericModel merges this node, every process
 * graph, the Compose edges and the objectives manager's graph into a single GJaxbGenericModel. It
 * needs setPlanWithFunctions to have been called first, because the Solves edge starts null.
 * planify delegates to each process in insertion order.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PartialSolutionWithTasksAndAssignedActors;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PlanWithFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Solves;
import fr.belmerix.gind.workflow.deduction.domain.uml.edges.Compose;

import java.util.ArrayList;
import java.util.List;

public class Solution extends AbstractProcessGraphModel<Solution> {
	private PlanWithFunctions planWithFunctions;
	/**
	 * Stays null until set; no constructor fills it.
	 */
	private List<PartialSolutionWithTasksAndAssignedActors> orderedSolutionForEachProblems;
	private List<Compose> composes;
	private List<Process> processes;
	private Solves solves;

	public Solution(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
		this.planWithFunctions = null;
		this.orderedSolutionForEachProblems = null;
		this.composes = new ArrayList<Compose>();
		this.processes = new ArrayList<Process>();
		this.solves = null;
	}

	public Solution(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty... properties) throws Exception {
		super(name, status, ucm, properties);
		this.planWithFunctions = null;
		this.orderedSolutionForEachProblems = null;
		this.composes = new ArrayList<Compose>();
		this.processes = new ArrayList<Process>();
		this.solves = null;
	}

	public Solution(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);
		this.planWithFunctions = null;
		this.orderedSolutionForEachProblems = null;
		this.composes = new ArrayList<Compose>();
		this.processes = new ArrayList<Process>();
		this.solves = null;
	}

	public PlanWithFunctions getPlanWithFunctions() {
		return planWithFunctions;
	}

	/**
	 * planWithFunctions must be non-null. Each call builds a fresh Solves edge, replacing the
	 * earlier one.
	 */
	public void setPlanWithFunctions(PlanWithFunctions planWithFunctions) throws Exception {
		this.planWithFunctions = planWithFunctions;
		solves = new Solves("Solves", ucManager, this, this.planWithFunctions.getObjectivesManager());
	}

	public List<PartialSolutionWithTasksAndAssignedActors> getOrderedSolutionForEachProblems() {
		return orderedSolutionForEachProblems;
	}

	public void setOrderedSolutionForEachProblems(
			List<PartialSolutionWithTasksAndAssignedActors> orderedSolutionForEachProblems) {
		this.orderedSolutionForEachProblems = orderedSolutionForEachProblems;
	}

	/**
	 * Each call creates a new Compose edge with child as source and this node as target, so adding
	 * the same child twice gives two edges.
	 */
	public void addCompose(AbstractProcessGraphModel<?> child) throws Exception {
		Compose compose = new Compose("Compose", ucManager, child, this);
		this.composes.add(compose);
	}

	public void removeCompose(AbstractProcessGraphModel<?> child) throws Exception {
		// Drops every Compose whose source has child's id, so duplicate edges for one child go
		// together.
		this.composes.removeIf(c -> c.getSource().getId().equals(child.getId()));
	}

	public List<Process> getProcesses() {
		return processes;
	}

	/**
	 * The process and its Compose edge are added together, keeping the two lists in step.
	 */
	public void addProcess(Process process) throws Exception {
		this.processes.add(process);
		addCompose(process);
	}

	public void removeProcess(Process process) throws Exception {
		// List.remove takes out only the first equal process, while removeCompose drops every edge
		// for its id.
		this.processes.remove(process);
		removeCompose(process);
	}

	@Override
	public GJaxbGenericModel getGenericModel() throws Exception {
		GJaxbGenericModel solutionModel = new GJaxbGenericModel();
		solutionModel.setName(getName());
		solutionModel.setInstanceId(getId());
		solutionModel.getNode().add(this.model);
		// Process graphs are appended whole; any node or edge they share is collapsed by the
		// deduplication at the end.
		for (Process process : processes) {
			GJaxbGenericModel processModel = process.getGenericModel();
			solutionModel.getNode().addAll(processModel.getNode());
			solutionModel.getEdge().addAll(processModel.getEdge());
		}
		for (Compose compose : composes) {
			solutionModel.getEdge().add(compose.getModel());
			// Every Compose child must be a Process here, which holds when children come in
			// through addProcess.
			Process process = (Process) compose.getSource();
			// The broken edge stores a copy of the Compose edge, with the process node as source
			// and this node as target, on the process node itself.
			GJaxbNode.BrokenEdges.BrokenEdge beCompose = new GJaxbNode.BrokenEdges.BrokenEdge();
			beCompose.setEdge(GenericModelHelper.cloneEdge(compose.getModel()));
			beCompose.setSourceId(process.getModel().getId());
			beCompose.setTargetId(this.getModel().getId());
			// The broken edge left by an earlier call for the same Compose edge is replaced, so the
			// process node holds one per Compose edge.
			if (!process.getModel().isSetBrokenEdges()) {
				process.getModel().setBrokenEdges(new GJaxbNode.BrokenEdges());
			}
			process.getModel().getBrokenEdges().getBrokenEdge()
					.removeIf(be -> be.getEdge() != null && compose.getModel().getId().equals(be.getEdge().getId()));
			process.getModel().getBrokenEdges().getBrokenEdge().add(beCompose);
		}
		solutionModel.getEdge().add(solves.getModel());
		// The objectives manager's node is added directly, then its whole graph is merged; the
		// final deduplication handles any overlap.
		solutionModel.getNode().add(solves.getModel().getTarget());
		GJaxbGenericModel objManModel = solves.getTarget().getGenericModel();
		solutionModel.getNode().addAll(objManModel.getNode());
		solutionModel.getEdge().addAll(objManModel.getEdge());
		// Deduplication runs only after all merging, so repeats coming from overlapping graphs are
		// caught too.
		GenericModelHelper.deleteDuplicateNodes(solutionModel.getNode());
		GenericModelHelper.deleteDuplicateEdges(solutionModel.getEdge());
		return solutionModel;
	}

	/**
	 * Plans each process in list order; an Exception from one process stops the remaining ones.
	 */
	public void planify() throws Exception {
		for (Process process : processes) {
			process.planify();
		}
	}
}
