/*
 * Carries one deduced solution for the report schema: an identifier, the solution name, its
 * analytic report and the generic model of the process. Each value is stored as given, without
 * checks.
 */
package fr.belmerix.gind.workflow.report;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;

/**
 * Report schema element {@code deductionReport}: one deduced solution, with its analytic report
 * and the generic model of the process to deploy.
 */
public class GJaxbDeductionReport {

	private String deductionReportId;
	private String solutionName;
	/**
	 * Not created on demand: getDeductionAnalyticReport returns null until it is set.
	 */
	private GJaxbDeductionAnalyticReport deductionAnalyticReport;
	private GJaxbGenericModel genericModel;

	public String getDeductionReportId() {
		return deductionReportId;
	}

	public void setDeductionReportId(String deductionReportId) {
		this.deductionReportId = deductionReportId;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public void setSolutionName(String solutionName) {
		this.solutionName = solutionName;
	}

	public GJaxbDeductionAnalyticReport getDeductionAnalyticReport() {
		return deductionAnalyticReport;
	}

	public void setDeductionAnalyticReport(GJaxbDeductionAnalyticReport deductionAnalyticReport) {
		this.deductionAnalyticReport = deductionAnalyticReport;
	}

	public GJaxbGenericModel getGenericModel() {
		return genericModel;
	}

	public void setGenericModel(GJaxbGenericModel genericModel) {
		this.genericModel = genericModel;
	}

	/**
	 * True once a generic model has been set; a report may exist without one.
	 */
	public boolean isSetGenericModel() {
		return genericModel != null;
	}

}
