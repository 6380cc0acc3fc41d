// Stand-in for the platform's human-task service: an in-memory replacement of the remote Humantask service.
package fr.belmerix.gind.humantask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the tasks of each assignee in memory. {@link #getTodoList} answers the tasks kept for the
 * requested assignee id, in insertion order (this library registers none).
 */
public class InMemoryHumantask implements Humantask {

	private final Map<String, List<GJaxbTask>> tasksByAssignee = new ConcurrentHashMap<String, List<GJaxbTask>>();

	@Override
	public GJaxbGetTodoListResponse getTodoList(GJaxbGetTodoList request) {
		GJaxbGetTodoListResponse response = new GJaxbGetTodoListResponse();
		response.setTodoList(new GJaxbGetTodoListResponse.TodoList());
		List<GJaxbTask> tasks = request == null || request.getAssignedToId() == null ? null
				: tasksByAssignee.get(request.getAssignedToId());
		if (tasks != null) {
			synchronized (tasks) {
				response.getTodoList().getTask().addAll(tasks);
			}
		}
		return response;
	}
}
