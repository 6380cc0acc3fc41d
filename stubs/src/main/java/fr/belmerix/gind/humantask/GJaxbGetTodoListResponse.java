// Stand-in for the platform's GJaxbGetTodoListResponse (human-task response data class): only the members this library calls.
package fr.belmerix.gind.humantask;

import java.util.ArrayList;
import java.util.List;

public class GJaxbGetTodoListResponse {

	private GJaxbGetTodoListResponse.TodoList todoList;

	public GJaxbGetTodoListResponse.TodoList getTodoList() {
		return todoList;
	}

	public void setTodoList(GJaxbGetTodoListResponse.TodoList value) {
		this.todoList = value;
	}

	public static class TodoList {

		private List<GJaxbTask> task;

		public List<GJaxbTask> getTask() {
			if (task == null) {
				task = new ArrayList<GJaxbTask>();
			}
			return task;
		}
	}
}
