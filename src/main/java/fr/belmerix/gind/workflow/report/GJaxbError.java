package fr.belmerix.gind.workflow.report;

/**
 * Report schema element {@code error}: the text of a deduction failure.
 */
public class GJaxbError {

	private String errorMessage;

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

}
