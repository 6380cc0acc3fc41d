/*
 * Pairs a reduced function solution with the task tree built for it, taking pertinence from the
 * solution and computing an expertise score lazily from the tasks.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.Task;

import java.util.List;

public class SolutionWithTasksAndAssignedActors {

    private Expertise expertise = null;
    private ReduceSolutionWithFunctions solutionWithFunctions = null;
    private Task mainTask = null;

    public SolutionWithTasksAndAssignedActors(ReduceSolutionWithFunctions solutionWithFunctions, Task mainTask) {
        this.solutionWithFunctions = solutionWithFunctions;
        this.mainTask = mainTask;
    }

    public Pertinence getPertinence() {
        return this.solutionWithFunctions.getPertinence();
    }

    /**
     * Averages the expertiseIndice user data of every task from getAllTaskRecursively, skipping
     * tasks without one, and caches the result; e.g. values 0.6 and 0.8 with one task missing give
     * 0.7. With no values the score is 0.0, and the cache is never recomputed if tasks change
     * later.
     */
    public Expertise getExpertise() {
        if (this.expertise == null) {
            Double exp = 0.0;
            int divider = 0;
            List<Task> tasks = this.mainTask.getAllTaskRecursively();
            for (Task t : tasks) {
                if (t.getModel().getUserData("expertiseIndice") != null) {
                    exp += ((Expertise) t.getModel().getUserData("expertiseIndice")).value;
                    divider++;
                }
            }
            if (divider > 0)
                exp = exp / divider;
            this.expertise = new Expertise(exp);
        }
        return this.expertise;
    }

    public ReduceSolutionWithFunctions getSolutionWithFunctions() {
        return this.solutionWithFunctions;
    }

    public Task getMainTask() {
        return this.mainTask;
    }

    @Override
    public String toString() {
        return "[exp=" + this.getExpertise().value + "] " + this.solutionWithFunctions.toString();
    }
}
