// Stand-in for the platform's Humantask (human-task service interface): only the operation this library calls.
package fr.belmerix.gind.humantask;

public interface Humantask {

	/** The tasks currently assigned to {@code request.getAssignedToId()}. */
	GJaxbGetTodoListResponse getTodoList(GJaxbGetTodoList request);
}
