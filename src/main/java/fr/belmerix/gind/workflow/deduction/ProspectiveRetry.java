package fr.belmerix.gind.workflow.deduction;

import java.util.List;

/**
 * Holds the {@link ObjectivesManagerWithout} provider, which gathers an objectives manager model of a
 * knowledge space without some goals.
 */
public final class ProspectiveRetry {

	/**
	 * Volatile so that a provider set by one thread is seen by the others. It stays null until set
	 * is called, and get then returns null.
	 */
	private static volatile ObjectivesManagerWithout objectivesManagerWithout = null;

	private ProspectiveRetry() {
	}

	public static void set(ObjectivesManagerWithout provider) {
		objectivesManagerWithout = provider;
	}

	public static ObjectivesManagerWithout get() {
		return objectivesManagerWithout;
	}

	/** Gathers the embedded objectives manager model of a knowledge space, excluding some goals. */
	@FunctionalInterface
	public interface ObjectivesManagerWithout {

		/**
		 * Returns the embedded objectives manager model of the knowledge space with the listed
		 * goal ids left out.
		 */
		String embeddedObjectivesManagerModel(String collaborationName, String knowledgeSpaceName, List<String> goalIds) throws Exception;
	}
}
