/*
 * Base for deduction strategies that work from exactly one planning. doDeduceProcess extracts that
 * planning from the input properties with the inherited getPlanningFromInput, then hands it, with
 * the other arguments unchanged, to the abstract doDeduceProcessFromOnePlanning.
 */
package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Planning;
import fr.belmerix.gind.workflow.report.GJaxbDeductionReports;

import java.util.List;

public abstract class AbstractDeductionStrategyFromOnePlanning extends AbstractDeductionStrategy {

    public AbstractDeductionStrategyFromOnePlanning() throws Exception {
        super();
    }

    @Override
    protected GJaxbDeductionReports doDeduceProcess(String currentCollaborationName, String currentKnowledgeSpaceName, List<GJaxbProperty> data, GJaxbNode project) throws Exception {
        // Whatever getPlanningFromInput returns, null included, is passed on unchecked, so each
        // subclass decides whether the planning suits it.
        Planning planning = getPlanningFromInput(data);
        return doDeduceProcessFromOnePlanning(currentCollaborationName, currentKnowledgeSpaceName, planning, data, project);
    }

    public abstract GJaxbDeductionReports doDeduceProcessFromOnePlanning(String currentCollaborationName, String currentKnowledgeSpaceName, Planning planning, List<GJaxbProperty> data, GJaxbNode project) throws Exception;
}
