// Stand-in for the platform's GJaxbSimulationOutputByObjectives (simulation-results data class): only the members this library calls.
package fr.belmerix.gind.models.process.simulation.results;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds two lists of objective entries, each created empty on its first get and then returned as
 * the same list for callers to add to; the entries expose setters only.
 */
public class GJaxbSimulationOutputByObjectives {

	private List<GJaxbSimulationOutputByObjectives.ObjectiveToResolve> objectiveToResolve;
	private List<GJaxbSimulationOutputByObjectives.ObjectiveResolved> objectiveResolved;

	public List<GJaxbSimulationOutputByObjectives.ObjectiveToResolve> getObjectiveToResolve() {
		if (objectiveToResolve == null) {
			objectiveToResolve = new ArrayList<GJaxbSimulationOutputByObjectives.ObjectiveToResolve>();
		}
		return objectiveToResolve;
	}

	public List<GJaxbSimulationOutputByObjectives.ObjectiveResolved> getObjectiveResolved() {
		if (objectiveResolved == null) {
			objectiveResolved = new ArrayList<GJaxbSimulationOutputByObjectives.ObjectiveResolved>();
		}
		return objectiveResolved;
	}

	public static class ObjectiveToResolve {

		private String objectiveId;
		private String objectiveName;

		public void setObjectiveId(String value) {
			this.objectiveId = value;
		}

		public void setObjectiveName(String value) {
			this.objectiveName = value;
		}
	}

	public static class ObjectiveResolved {

		private String objectiveId;
		private String objectiveName;

		public void setObjectiveId(String value) {
			this.objectiveId = value;
		}

		public void setObjectiveName(String value) {
			this.objectiveName = value;
		}
	}
}
