// Stand-in for the platform's LLInterpretorContext (what an LL condition reads): only the members this library calls.
package fr.belmerix.gind.ll.interpretor;

import java.util.List;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

/**
 * The context in which conditions are evaluated: the resolver giving the values of the
 * {@code @variable[Function]} task variables. It may be reused for many evaluations.
 */
public class LLInterpretorContext {

	/** Where a task variable is read: among the outputs of the task. */
	public enum TaskVariableDirection {
		OUTPUT
	}

	/** Gives the tasks of a function and the values of their variables. */
	public interface TaskVariableResolver {

		/** The value of the task's variable, or null when it has none. */
		String resolve(GJaxbNode taskNode, TaskVariableDirection direction, String variableName);

		/** The task nodes performing the function (possibly none). */
		List<GJaxbNode> findTasksOfFunction(String functionName);
	}

	private TaskVariableResolver taskVariableResolver;

	/** The collaboration and knowledge space are not read: the resolver gives every value. */
	public LLInterpretorContext(String collaborationName, String knowledgeSpaceName) {
	}

	public TaskVariableResolver getTaskVariableResolver() {
		return taskVariableResolver;
	}

	public void setTaskVariableResolver(TaskVariableResolver taskVariableResolver) {
		this.taskVariableResolver = taskVariableResolver;
	}

}
