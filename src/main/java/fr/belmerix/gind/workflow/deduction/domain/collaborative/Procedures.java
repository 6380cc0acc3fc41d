/*
 * Holds, for one potentiality, the functions listed as preventive and those listed as corrective
 * procedures, storing the given lists as they are and exposing them through getters. ProcedureType
 * names the two kinds of procedure.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Potentiality;

import java.util.List;

public class Procedures {

    Potentiality potentiality;
    List<Function> preventivesFunctions;
    List<Function> correctivesProcedures;

    /**
     * toString returns the display label ("Preventive" or "Corrective") rather than the constant
     * name.
     */
    public enum ProcedureType {
        PREVENTIVE("Preventive"), CORRECTIVE("Corrective");
        final String name;

        ProcedureType(String n) {
            this.name = n;
        }

        public String toString() {
            return this.name;
        }
    }

    public Procedures(Potentiality potentiality, List<Function> preventivesFunctions, List<Function> correctivesProcedures) {
        this.potentiality = potentiality;
        this.preventivesFunctions = preventivesFunctions;
        this.correctivesProcedures = correctivesProcedures;
    }

    public Potentiality getPotentiality() {
        return potentiality;
    }

    public List<Function> getPreventivesFunctions() {
        return preventivesFunctions;
    }

    public List<Function> getCorrectivesProcedures() {
        return correctivesProcedures;
    }
}
