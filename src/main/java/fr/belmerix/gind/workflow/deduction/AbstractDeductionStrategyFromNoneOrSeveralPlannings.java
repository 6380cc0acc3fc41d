/*
 * Base for deduction strategies that work from zero or several plannings. The inherited entry
 * point is overridden to return null, and the real work is declared as an abstract method that
 * also receives the list of plannings.
 */
package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Planning;
import fr.belmerix.gind.workflow.report.GJaxbDeductionReports;

import java.util.List;

public abstract class AbstractDeductionStrategyFromNoneOrSeveralPlannings extends AbstractDeductionStrategy {

    public AbstractDeductionStrategyFromNoneOrSeveralPlannings() throws Exception {
        super();
    }

    /**
     * Returns null without calling the plannings-aware method, so a caller of doDeduceProcess on
     * such a strategy gets no report; doDeduceProcessNoneOrSeveralPlannings has to be invoked
     * directly.
     */
    @Override
    protected GJaxbDeductionReports doDeduceProcess(String currentCollaborationName, String currentKnowledgeSpaceName, List<GJaxbProperty> data, GJaxbNode project) throws Exception {
        return null;
    }

    public abstract GJaxbDeductionReports doDeduceProcessNoneOrSeveralPlannings(String currentCollaborationName, String currentKnowledgeSpaceName, List<Planning> plans, List<GJaxbProperty> data, GJaxbNode project) throws Exception;

}
