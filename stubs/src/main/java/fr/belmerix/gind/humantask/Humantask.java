// Stand-in for the platform's Humantask (human-task service interface): only the operation this library calls.
package fr.belmerix.gind.humantask;

public interface Humantask {

	/** The tasks currently assigned to the request's assignee. */
	GJaxbGetTodoListResponse getTodoList(GJaxbGetTodoList request);
}
