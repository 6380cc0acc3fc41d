/*
 * Checked exception that carries only a message about invalid parameters.
 */
package fr.belmerix.gind.workflow.utils;

public class InvalidParametersException extends Exception {

    /**
     * The Constructor.
     *
     * @param message
     */
    public InvalidParametersException(String message) {
        super(message);
    }

}
