// Stand-in for the platform's GJaxbGetTodoList (human-task request data class): only the members this library calls.
package fr.belmerix.gind.humantask;

public class GJaxbGetTodoList {

	private String assignedToId;

	public void setAssignedToId(String value) {
		this.assignedToId = value;
	}
}
