// Stand-in for the platform's GJaxbSimulationOutputByProcess (simulation-results data class): only the members this library calls.
package fr.belmerix.gind.models.process.simulation.results;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds two lists, each created empty on its first get and then returned as the same list, which
 * callers fill by adding.
 */
public class GJaxbSimulationOutputByProcess {

	private List<GJaxbSimulationOutputByProcess.TasksUsed> tasksUsed;
	private List<GJaxbIndicator> indicator;

	public List<GJaxbSimulationOutputByProcess.TasksUsed> getTasksUsed() {
		if (tasksUsed == null) {
			tasksUsed = new ArrayList<GJaxbSimulationOutputByProcess.TasksUsed>();
		}
		return tasksUsed;
	}

	public List<GJaxbIndicator> getIndicator() {
		if (indicator == null) {
			indicator = new ArrayList<GJaxbIndicator>();
		}
		return indicator;
	}

	public static class TasksUsed {

		private String taskId;
		private String taskName;

		public void setTaskId(String value) {
			this.taskId = value;
		}

		public void setTaskName(String value) {
			this.taskName = value;
		}
	}
}
