/*
 * Pairs an objective with a priority; problems sort by priority alone, and toString shows the
 * objective followed by its priority.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Objective;

public class Problem implements Comparable<Problem> {
    private Priority priority = null;
    private Objective objective = null;

    public Problem(Priority priority, Objective objective) {
        this.priority = priority;
        this.objective = objective;
    }

    public Objective getObjective() {
        return objective;
    }

    public Priority getPriority() {
        return priority;
    }

    /**
     * Ordering delegates to Priority.compareTo, so two problems with equal priority compare as 0
     * even when their objectives differ, and a null priority throws.
     */
    @Override
    public int compareTo(Problem o) {
        return getPriority().compareTo(o.getPriority());
    }

    @Override
    public String toString() {
        return objective + " (prio: " + priority + ")";
    }
}
