// Stand-in for the platform's GJaxbSimulationResults (simulation-results data class): only the members this library calls.
package fr.belmerix.gind.models.process.simulation.results;

/**
 * Holds three result sections; each getter returns null until its setter is called, unlike the
 * list getters of the section classes.
 */
public class GJaxbSimulationResults {

	private GJaxbSimulationOutputByContextAndPartners simulationOutputByContextAndPartners;
	private GJaxbSimulationOutputByObjectives simulationOutputByObjectives;
	private GJaxbSimulationOutputByProcess simulationOutputByProcess;

	public GJaxbSimulationOutputByContextAndPartners getSimulationOutputByContextAndPartners() {
		return simulationOutputByContextAndPartners;
	}

	public void setSimulationOutputByContextAndPartners(GJaxbSimulationOutputByContextAndPartners value) {
		this.simulationOutputByContextAndPartners = value;
	}

	public GJaxbSimulationOutputByObjectives getSimulationOutputByObjectives() {
		return simulationOutputByObjectives;
	}

	public void setSimulationOutputByObjectives(GJaxbSimulationOutputByObjectives value) {
		this.simulationOutputByObjectives = value;
	}

	public GJaxbSimulationOutputByProcess getSimulationOutputByProcess() {
		return simulationOutputByProcess;
	}

	public void setSimulationOutputByProcess(GJaxbSimulationOutputByProcess value) {
		this.simulationOutputByProcess = value;
	}
}
