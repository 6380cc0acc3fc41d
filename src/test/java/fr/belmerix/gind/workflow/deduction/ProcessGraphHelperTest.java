/*
 * Checks that ProcessGraphHelper groups a process's tasks by assigned actor and orders each group
 * by expected start. Two Person actors are published first, because the manager reads them back
 * from the store. A Process is then built from a five-task model without flows. Each task is given
 * an actor and a start time before the grouping is compared by task names.
 */
package fr.belmerix.gind.workflow.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.belmerix.gind.workflow.Knowledge;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Actor;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * J8: the tasks of a process grouped by their actor, each actor's tasks by expected start.
 */
class ProcessGraphHelperTest {

	private static final Knowledge KNOWLEDGE = new Knowledge("processGraphHelperTest");

	static final String ACTORS = """
			{"node":[
			 {"id":"alice","type":"{http://fr.belmerix.gind/collaborative-model}Person","status":["ACTIVE"],"property":[{"name":"name","value":"Alice"}]},
			 {"id":"bob","type":"{http://fr.belmerix.gind/collaborative-model}Person","status":["ACTIVE"],"property":[{"name":"name","value":"Bob"}]}
			]}""";

	/**
	 * Five tasks and no edges; the test indexes getTasks() in node order, so tasks[0] to tasks[4]
	 * are Load, Drive, Pack, Report and Archive.
	 */
	static final String PROCESS = """
			{"node":[
			 {"id":"p","type":"{http://fr.belmerix.gind/collaborative-model}Process","property":[{"name":"name","value":"Ship"}]},
			 {"id":"s","type":"{http://fr.belmerix.gind/collaborative-model}Start_Event","property":[{"name":"name","value":"Start"}]},
			 {"id":"t1","type":"{http://fr.belmerix.gind/collaborative-model}Task","property":[{"name":"name","value":"Load"}]},
			 {"id":"t2","type":"{http://fr.belmerix.gind/collaborative-model}Task","property":[{"name":"name","value":"Drive"}]},
			 {"id":"t3","type":"{http://fr.belmerix.gind/collaborative-model}Task","property":[{"name":"name","value":"Pack"}]},
			 {"id":"t4","type":"{http://fr.belmerix.gind/collaborative-model}Task","property":[{"name":"name","value":"Report"}]},
			 {"id":"t5","type":"{http://fr.belmerix.gind/collaborative-model}Task","property":[{"name":"name","value":"Archive"}]},
			 {"id":"e","type":"{http://fr.belmerix.gind/collaborative-model}End_Event","property":[{"name":"name","value":"End"}]}
			]}""";

	@Test
	void tasksOfEachActorAreOrderedByExpectedStart() throws Exception {
		KNOWLEDGE.publish(Knowledge.model(ACTORS));
		UsecaseModelManager ucm = new UsecaseModelManager(KNOWLEDGE.core, KNOWLEDGE.models, null, Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE, null);
		// Looks the actors up in the published store, so the publish call above must come first.
		Actor<?> alice = (Actor<?>) ucm.findNodeInstanceById("alice");
		Actor<?> bob = (Actor<?>) ucm.findNodeInstanceById("bob");
		Process process = Process.buildFromGenericModel(Knowledge.model(PROCESS), ucm, null);
		Task[] tasks = process.getTasks();
		// A fixed day keeps the start times comparable: morning is 08:00.
		LocalDateTime morning = LocalDateTime.of(2026, 1, 5, 8, 0);
		// Alice gets Load at 10:00, Pack at 08:00 and Report without a start; Bob gets Drive at
		// 09:00; Archive has no actor.
		plan(tasks[0], alice, morning.plusHours(2));
		plan(tasks[1], bob, morning.plusHours(1));
		plan(tasks[2], alice, morning);
		plan(tasks[3], alice, null);
		plan(tasks[4], null, morning);

		Map<Actor<?>, List<Task>> byActor = new ProcessGraphHelper(ucm).extractOrderedTasksByActors(process);

		Map<Actor<?>, List<String>> names = new HashMap<>();
		byActor.forEach((actor, actorTasks) -> names.put(actor, actorTasks.stream().map(Task::getName).toList()));
		Map<Actor<?>, List<String>> expected = new HashMap<>();
		// Pack at 08:00 comes before Load at 10:00, and Report, which has no start, comes after
		// both.
		expected.put(alice, List.of("Pack", "Load", "Report"));
		expected.put(bob, List.of("Drive"));
		// The task without an actor is grouped under a null key, which HashMap allows.
		expected.put(null, List.of("Archive"));
		assertEquals(expected, names);
	}

	/**
	 * Sets the actor and the start together; either may be null.
	 */
	static void plan(Task task, Actor<?> actor, LocalDateTime start) throws Exception {
		task.setAssignedActor(actor);
		task.setExpectedStart(start);
	}
}
