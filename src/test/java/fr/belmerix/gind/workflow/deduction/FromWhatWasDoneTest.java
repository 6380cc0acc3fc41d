/*
 * Checks how FromWhatWasDone reads the input listing tasks already done or failed and then answers
 * per function; its state is static and is replaced by each setFromInput call.
 */
package fr.belmerix.gind.workflow.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FromWhatWasDoneTest {

	/**
	 * One done entry with start and end times and one failed entry; ids in the first carry the
	 * suffix _c__collab_ks, yet lookups use the bare F1 and the actor comes back as A1.
	 */
	private static final String INPUT = """
			[{"functionId":"F1_c__collab_ks","taskId":"T1","name":"Repair","actorIds":["A1_c__collab_ks"],"done":true,"start":"2026-01-01T08:00","end":"2026-01-01T10:00"},
			 {"functionId":"F2","taskId":"T2","name":"Deliver","actorIds":["A2"],"failed":true}]""";

	@Test
	void restartFromTasksDoneAndFailed() {
		FromWhatWasDone.setFromInput(List.of(GenericModelHelper.createProperty(FromWhatWasDone.INPUT_PROPERTY, INPUT)));

		assertEquals("T1", FromWhatWasDone.of("F1").taskId());
		assertNull(FromWhatWasDone.of("F2"), "a failed attempt never answers for its function");
		assertEquals(Set.of("A2"), FromWhatWasDone.failedActors("F2"));
		// F3 follows F1 and F2, but only F1 was done, so its actor A1 is the sole preferred one
		// and A2, whose attempt at F2 failed, is not.
		assertEquals(List.of("A1"), List.copyOf(FromWhatWasDone.preferredActors("F3", List.of("F1", "F2"))));

		GJaxbNode task = new GJaxbNode();
		FromWhatWasDone.mark(task, "F1");
		assertEquals("ACCEPT", GenericModelHelper.findProperty("Acceptance", task.getProperty()).getValue());
		assertEquals("T1", GenericModelHelper.findProperty(FromWhatWasDone.DONE_IN_SOLUTION, task.getProperty()).getValue());
		assertEquals("A1", GenericModelHelper.findProperty(FromWhatWasDone.DONE_BY, task.getProperty()).getValue());
		assertEquals("2026-01-01T10:00", GenericModelHelper.findProperty("end", task.getProperty()).getValue());
		GJaxbNode failedTask = new GJaxbNode();
		// Marking from a function that only failed returns null and leaves the task without
		// properties.
		assertNull(FromWhatWasDone.mark(failedTask, "F2"));
		assertTrue(failedTask.getProperty().isEmpty());
	}

	@Test
	void missingOrEmptyInputForgetsThePreviousDeduction() {
		// Loads an input first, so the empty call below has something to forget.
		FromWhatWasDone.setFromInput(List.of(GenericModelHelper.createProperty(FromWhatWasDone.INPUT_PROPERTY, INPUT)));
		FromWhatWasDone.setFromInput(List.of());
		assertTrue(FromWhatWasDone.current().isEmpty());
		// A blank value behaves like no input, and a null predecessor list gives no preferred
		// actors.
		FromWhatWasDone.setFromInput(List.of(GenericModelHelper.createProperty(FromWhatWasDone.INPUT_PROPERTY, " ")));
		assertNull(FromWhatWasDone.of("F1"));
		assertTrue(FromWhatWasDone.preferredActors("F1", null).isEmpty());
	}
}
