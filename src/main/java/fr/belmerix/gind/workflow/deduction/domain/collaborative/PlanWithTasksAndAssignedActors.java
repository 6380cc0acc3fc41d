/*
 * Value holder pairing a generic model process with a list of solutions with tasks and assigned
 * actors and the PlanWithFunctions they relate to. Only the process can be replaced after
 * construction.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;

import java.util.List;

public class PlanWithTasksAndAssignedActors {
    private PlanWithFunctions planWithFunctions = null;
    /**
     * The list is stored and returned by reference in the order the constructor caller supplied.
     * This field and process are package-private, so other code in the package can also change
     * them directly.
     */
    List<SolutionWithTasksAndAssignedActors> orderedSolutionForEachProblems = null;
    GJaxbGenericModel process = null;

    public PlanWithTasksAndAssignedActors(GJaxbGenericModel process, List<SolutionWithTasksAndAssignedActors> sols, PlanWithFunctions planWithFunctions) {
        this.process = process;
        this.orderedSolutionForEachProblems = sols;
        this.planWithFunctions = planWithFunctions;
    }

    public List<SolutionWithTasksAndAssignedActors> getOrderedSolutionForEachProblems() {
        return orderedSolutionForEachProblems;
    }

    public PlanWithFunctions getPlanWithFunctions() {
        return planWithFunctions;
    }

    public GJaxbGenericModel getProcess() {
        return process;
    }

    public void setProcess(GJaxbGenericModel process) {
        this.process = process;
    }

}
