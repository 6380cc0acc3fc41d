// Stand-in for the platform's FaultMessage (governance core service fault): a checked exception.
package fr.belmerix.gind.gov.core_gov;

public class FaultMessage extends Exception {

	private static final long serialVersionUID = 1L;

	public FaultMessage(String message) {
		super(message);
	}

	public FaultMessage(String message, Throwable cause) {
		super(message, cause);
	}
}
