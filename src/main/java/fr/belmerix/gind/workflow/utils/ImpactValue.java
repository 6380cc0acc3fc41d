package fr.belmerix.gind.workflow.utils;

/**
 * A class to manage impact propagation value in GIND dynamic model
 */
public class ImpactValue {
    /**
     * All authorized operator type for a propagation impact value
     */
    public enum OperatorType {
        /**
         * Each constant prints as its symbol through toString, so MUTL prints "*". The name()
         * method still returns the constant name.
         */
        PLUS("+"), MINUS("-"), MUTL("*"), DIV("/");
        private String name = "";

        OperatorType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The impact value operator
     */
    private OperatorType operator = null;
    /**
     * The impact value literal
     */
    private String value = null;

    /**
     * The Constructor.
     * 
     * @param operator
     * @param value
     */
    public ImpactValue(OperatorType operator, String value) {
        // Neither argument is checked. The value is kept as a literal string and is not parsed
        // here.
        this.operator = operator;
        this.value = value;
    }

    /**
     * @return The impact value operator
     */
    public OperatorType getOperator() {
        return operator;
    }

    /**
     * @return The impact value literal
     */
    public String getValue() {
        return value;
    }

}
