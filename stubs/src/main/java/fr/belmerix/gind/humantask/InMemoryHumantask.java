// Stand-in for the platform's human-task service: an in-memory replacement of the remote Humantask service.
package fr.belmerix.gind.humantask;

/**
 * Holds no tasks: {@link #getTodoList} answers an empty todo list for every assignee.
 */
public class InMemoryHumantask implements Humantask {

	@Override
	public GJaxbGetTodoListResponse getTodoList(GJaxbGetTodoList request) {
		GJaxbGetTodoListResponse response = new GJaxbGetTodoListResponse();
		response.setTodoList(new GJaxbGetTodoListResponse.TodoList());
		return response;
	}
}
