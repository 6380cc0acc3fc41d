package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * The orderings the deduction's TreeMaps rely on: firstKey() is the best key, and equal values
 * (held by distinct instances) collapse to one key.
 */
class OrderingTest {

	@Test
	void priorityZeroComesFirst() {
		TreeMap<Priority, String> plans = new TreeMap<>();
		plans.put(new Priority(2.0f), "low");
		plans.put(new Priority(0.0f), "high");
		plans.put(new Priority(1.0f), "medium");
		plans.put(new Priority(0.0f), "high again");

		assertEquals(3, plans.size());
		assertEquals(0.0f, plans.firstKey().getValue());
		assertEquals("high again", plans.get(new Priority(0.0f)));
		assertEquals(List.of("high again", "medium", "low"), List.copyOf(plans.values()));
	}

	@Test
	void highestExpertiseComesFirst() {
		TreeMap<Expertise, String> roles = new TreeMap<>();
		roles.put(new Expertise(0.5), "junior");
		roles.put(new Expertise(1.0), "expert");
		roles.put(new Expertise(0.8), "senior");
		roles.put(new Expertise(1.0), "expert again");

		assertEquals(3, roles.size());
		assertEquals(1.0, roles.firstKey().getValue());
		assertEquals("expert again", roles.get(new Expertise(1.0)));
		assertEquals(List.of("expert again", "senior", "junior"), List.copyOf(roles.values()));
	}

	@Test
	void highestPertinenceComesFirst() {
		TreeMap<Pertinence, String> solutions = new TreeMap<>();
		solutions.put(new Pertinence(0.25), "weak");
		solutions.put(new Pertinence(0.9), "strong");
		solutions.put(new Pertinence(0.5), "fair");
		solutions.put(new Pertinence(0.9), "strong again");

		assertEquals(3, solutions.size());
		assertEquals(0.9, solutions.firstKey().getValue());
		assertEquals("strong again", solutions.get(new Pertinence(0.9)));
		assertEquals(List.of("strong again", "fair", "weak"), List.copyOf(solutions.values()));
	}

}
