/*
 * Groups the tasks of a process by their assigned actor and sorts each group by expected start,
 * giving one timeline per actor.
 */
package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Actor;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessGraphHelper {

    private static Logger LOG = LoggerFactory.getLogger(ProcessGraphHelper.class.getName());
    private UsecaseModelManager usecaseManager = null;

    public ProcessGraphHelper(UsecaseModelManager usecaseManager) {
        this.usecaseManager = usecaseManager;
    }

    /**
     * Groups the tasks of the process by assigned actor, each list ordered by expected start
     * (tasks without expected start last).
     *
     * @param process
     */
    public Map<Actor<?>, List<Task>> extractOrderedTasksByActors(fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process process)
            throws Exception {

        Map<Actor<?>, List<Task>> orderedTasksByActorsMap = new HashMap<>();

        for (Task task : process.getTasks()) {
            Actor<?> assignedActor = task.getAssignedActor();
            // A task with no assigned actor falls under a null key, which HashMap allows, so such
            // tasks form their own group.
            if (orderedTasksByActorsMap.get(assignedActor) == null) {
                orderedTasksByActorsMap.put(assignedActor, new ArrayList<Task>());
            }
            orderedTasksByActorsMap.get(assignedActor).add(task);
        }

        // For each set of Task affected to an actor
        for (Map.Entry<Actor<?>, List<Task>> entry : orderedTasksByActorsMap.entrySet()) {
            List<Task> actorTasks = entry.getValue();
            // Sorts in place the list already held by the map. nullsLast puts tasks without an
            // expected start at the end. The sort is stable, so tasks with equal or missing starts
            // keep their process order.
            actorTasks.sort(Comparator.comparing(Task::getExpectedStart,Comparator.nullsLast(Comparator.naturalOrder())));
        }

      // Only each actor's list is ordered. The order of the actors themselves follows HashMap and
      // is not defined.
      return orderedTasksByActorsMap;

    }
}
