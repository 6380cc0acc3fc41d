/*
 * Wraps one reduced function-level solution together with the tasks built for it and the actors
 * assigned to those tasks, and derives figures from that pair. Expertise is averaged over the
 * tasks that have an actor and is cached on first use. Unavailability slots and the list of actor
 * and resource names come from walking the assigned tasks and the resources each one consumes.
 * copyAndSwitchObjective rebuilds the whole structure against another Plans edge: it first copies
 * every task under a fresh id, then rewires prerequisite and parallel links onto the copies.
 * Pertinence is taken from the wrapped solution.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Resource;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

public class PartialSolutionWithTasksAndAssignedActors {

    /**
     * Null until getExpertise first runs and never reset afterwards, so tasks added to
     * graphAssignedTasks later do not change the cached value.
     */
    private Expertise expertise = null;
    private PartialReduceSolutionWithFunctions solutionWithFunctions = null;
    private List<Task> graphAssignedTasks = new ArrayList<>();
    private List<EventFlowCorrection> eventFlowCorrections = new ArrayList<>();

    public PartialSolutionWithTasksAndAssignedActors(PartialReduceSolutionWithFunctions solutionWithFunctions) {
        this.solutionWithFunctions = solutionWithFunctions;
    }

    public List<Task> getGraphAssignedTasks() {
        return graphAssignedTasks;
    }

    public List<EventFlowCorrection> getEventFlowCorrections() {
        return eventFlowCorrections;
    }

    /**
     * Linear scan where the first task with an equal id wins. When no task matches, the
     * NoSuchElementException message lists every assigned task as "id (name)".
     */
    public Task findAssignedTaskById(String id) {
        return graphAssignedTasks.stream().filter(t -> t.getId().equals(id)).findFirst().orElseThrow(
                () -> new NoSuchElementException("Task " + id + " not among the assigned tasks " + graphAssignedTasks.stream().map(t -> t.getId() + " (" + t.getName() + ")").toList()));
    }

    public Pertinence getPertinence() {
        return solutionWithFunctions.getPertinence();
    }

    /**
     * Only tasks with an actor count, each scored on its own function. For example, actors at 0.8
     * and 0.4 on two tasks plus one unassigned task give (0.8 + 0.4) / 2 = 0.6.
     */
    public Expertise getExpertise() throws Exception {
        if (this.expertise == null) {
            Double exp = 0D;
            int withActor = 0;
            for (Task t : graphAssignedTasks) {
                if (t.getAssignedActor() == null) {
                    continue;
                }
                exp += t.getAssignedActor().getExpertise(t.getFunction()).value;
                withActor++;
            }
            // Without this guard, a solution whose tasks have no actors would divide by zero.
            exp = withActor == 0 ? 0D : exp / withActor;
            this.expertise = new Expertise(exp);
        }
        return this.expertise;
    }

    /**
     * Returns an empty list when the objective lacks an earliest start or a latest end. Slots are
     * collected per task, so an actor or resource used by several tasks contributes its
     * overlapping slots once per task.
     */
    public List<TimeSlot> getAllUnavailableTimeSlotForAllResources() throws Exception {
        List<TimeSlot> tss = new ArrayList<>();
        if (solutionWithFunctions.getPlansEdge().getExpectedEarliestStartDate() != null
                && solutionWithFunctions.getPlansEdge().getExpectedLatestEndDate() != null) {
            TimeSlot objectiveTS = new TimeSlot(solutionWithFunctions.getPlansEdge().getExpectedEarliestStartDate(), solutionWithFunctions.getPlansEdge().getExpectedLatestEndDate(),
                    solutionWithFunctions.getPlansEdge().getObjective().getName());
            for (Task t : graphAssignedTasks) {
                if (t.getAssignedActor() != null) {
                    for (TimeSlot actorTS : t.getAssignedActor().getDefaultUnavailabilityTimeSlots()) {
                        if (actorTS.overlapsWith(objectiveTS)) {
                            tss.add(actorTS);
                        }
                    }
                }

                // Consumed resources are scanned for every task, whether or not an actor is
                // assigned.
                for (Resource<?> rsc : t.getConsumes().getResources()) {
                    for (TimeSlot rscTS : rsc.getDefaultUnavailabilityTimeSlots()) {
                        if (rscTS.overlapsWith(objectiveTS)) {
                            tss.add(rscTS);
                        }
                    }
                }
            }
        }
        return tss;
    }

    public PartialReduceSolutionWithFunctions getSolutionWithFunctions() {
        return solutionWithFunctions;
    }

    /**
     * Duplicate names are dropped through a HashSet, so the order of the returned list is not
     * defined.
     */
    public List<String> createActorsAndResourcesList() {
        List<String> res = new ArrayList<>();
        for (Task t : graphAssignedTasks) {
            if (t.getAssignedActor() != null) {
                res.add(t.getAssignedActor().getName());
            }
            for (Resource<?> rsc : t.getConsumes().getResources()) {
                res.add(rsc.getName());
            }
        }
        Set<String> uniqueSet = new HashSet<>(res);
        return new ArrayList<>(uniqueSet);
    }

    /**
     * The new reduced solution starts from the same main function but the given edge, and each
     * grouped solution is rebuilt against that edge before the tasks are copied.
     */
    public PartialSolutionWithTasksAndAssignedActors copyAndSwitchObjective(Plans plansEdge) throws Exception {
        PartialReduceSolutionWithFunctions copySolutionWithFunctions = new PartialReduceSolutionWithFunctions(solutionWithFunctions.getMainFunction(), plansEdge);
        // Copies the map entries, so both solutions refer to the same impacted instance objects.
        copySolutionWithFunctions.getImpactedInstances().putAll(solutionWithFunctions.getImpactedInstances());
        for (PartialSolutionWithFunctions pim : this.solutionWithFunctions.getSolutionsWithIdenticalMainFunctAndImpactedAssets()) {
            PartialSolutionWithFunctions copyPim = new PartialSolutionWithFunctions(pim.getPathObjToFunct(), plansEdge, pim.getUsecaseManager());
            copySolutionWithFunctions.add(copyPim, true);
        }
        PartialSolutionWithTasksAndAssignedActors copy = new PartialSolutionWithTasksAndAssignedActors(copySolutionWithFunctions);
        // A new list is built, but it holds the same correction objects as this solution.
        copy.eventFlowCorrections.addAll(eventFlowCorrections);

        // Keyed by original task id, so the second loop can map each original neighbour to its
        // copy.
        Map<String, Task> caches_copiedTask = new HashMap<>();
        for (Task t : graphAssignedTasks) {
            Task copyTask = t.copy(plansEdge);
            // The random id keeps each copy distinct from its original and from any earlier copy.
            copyTask.getModel().setId("copy_node_" + UUID.randomUUID().toString());
            copyTask.getUcManager().addAll(copyTask);
            caches_copiedTask.put(t.getId(), copyTask);
            copy.graphAssignedTasks.add(copyTask);
        }
        // fill prerequisites and parallel tasks
        for (Task task : graphAssignedTasks) {
            Task taskCopied = caches_copiedTask.get(task.getId());
            for (Task preTask : task.getPrerequisites()) {
                Task preTaskCopied = caches_copiedTask.get(preTask.getId());
                // Links to tasks outside this solution have no copy and are left out of the copied
                // graph.
                if (preTaskCopied != null) {
                    taskCopied.getPrerequisites().add(preTaskCopied);
                }
            }
            for (Task paraTask : task.getParallelTasks()) {
                Task paraTaskCopied = caches_copiedTask.get(paraTask.getId());
                if (paraTaskCopied != null) {
                    taskCopied.getParallelTasks().add(paraTaskCopied);
                }
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        // Computes and caches the expertise as a side effect; a checked exception from it is
        // rethrown wrapped in a RuntimeException.
        try {
            return "[exp=" + getExpertise().getValue() + "] " + solutionWithFunctions.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
