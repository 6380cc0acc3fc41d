/*
 * Holds the figures of one deduced solution for the report schema: a status, the pertinence and
 * expertise indices, explanatory messages and the simulation results, all behind plain accessors.
 */
package fr.belmerix.gind.workflow.report;

import java.util.ArrayList;
import java.util.List;

import fr.belmerix.gind.models.process.simulation.results.GJaxbSimulationResults;

/**
 * Report schema element {@code deductionAnalyticReport}: the figures of one deduced solution
 * (pertinence and expertise indices, simulation results) and the messages explaining them.
 */
public class GJaxbDeductionAnalyticReport {

	private GJaxbDeductionStatusType status;
	/**
	 * These are primitive doubles, so unset indices read as 0.0 and cannot be told apart from a
	 * real zero.
	 */
	private double pertinenceIndice;
	private double expertiseIndice;
	private List<GJaxbMessageType> reportMessage;
	private GJaxbSimulationResults simulationResults;

	public GJaxbDeductionStatusType getStatus() {
		return status;
	}

	public void setStatus(GJaxbDeductionStatusType status) {
		this.status = status;
	}

	public double getPertinenceIndice() {
		return pertinenceIndice;
	}

	public void setPertinenceIndice(double pertinenceIndice) {
		this.pertinenceIndice = pertinenceIndice;
	}

	public double getExpertiseIndice() {
		return expertiseIndice;
	}

	public void setExpertiseIndice(double expertiseIndice) {
		this.expertiseIndice = expertiseIndice;
	}

	/**
	 * Never returns null. The list is created on the first call and the live list is returned, so
	 * callers add messages to it directly.
	 */
	public List<GJaxbMessageType> getReportMessage() {
		if (reportMessage == null) {
			reportMessage = new ArrayList<GJaxbMessageType>();
		}
		return reportMessage;
	}

	public GJaxbSimulationResults getSimulationResults() {
		return simulationResults;
	}

	public void setSimulationResults(GJaxbSimulationResults simulationResults) {
		this.simulationResults = simulationResults;
	}

}
