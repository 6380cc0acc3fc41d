/*
 * Collaborative model for a process, labelled as a project, that holds working data in memory
 * only. It stores its start and end events, a list of solutions and a critical path duration. This
 * class neither reads these from nor writes them to the underlying graph node. They keep their
 * defaults until callers set them.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.SolutionWithFunctions;

import java.util.ArrayList;
import java.util.List;

public class Process extends AbstractCollaborativeModel<Process> {

	/**
	 * Zero until setCriticalPathDuration is called; this class does not compute it.
	 */
	private Float criticalPathDuration = 0f;

	private List<SolutionWithFunctions> solutionList = new ArrayList<>();

	/**
	 * Mutable lists returned directly by their getters, so callers fill them in place.
	 */
	private List<Start_Event> startEvents = new ArrayList<>();

	private List<End_Event> endEvents = new ArrayList<>();

	public Process(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
	}

	public Process(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty... properties) throws Exception {
		super(name, status, ucm, properties);
	}

	public Process(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);
	}

	public List<Start_Event> getStartEvents() {
		return startEvents;
	}

	public List<End_Event> getEndEvents() {
		return endEvents;
	}

	public List<SolutionWithFunctions> getSolutionList() {
		return solutionList;
	}

	public void setSolutionList(List<SolutionWithFunctions> solutionList) {
		this.solutionList = solutionList;
	}

	public Float getCriticalPathDuration() {
		return criticalPathDuration;
	}

	public void setCriticalPathDuration(Float criticalPathDuration) {
		this.criticalPathDuration = criticalPathDuration;
	}

	/**
	 * Built from the node id, e.g. id "p42" gives "Project p42".
	 */
	public String getLabel() {
		return "Project " + model.getId();
	}

}
