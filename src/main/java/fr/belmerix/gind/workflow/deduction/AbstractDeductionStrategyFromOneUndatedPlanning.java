/*
 * Narrows the one-planning strategy to undated plannings. The planning extracted by the parent is
 * type-checked here, and only a PlanningUndated is cast and forwarded to the abstract
 * doDeduceProcessFromOneUndatedPlanning.
 */
package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Planning;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.PlanningUndated;
import fr.belmerix.gind.workflow.report.GJaxbDeductionReports;

import java.util.List;

public abstract class AbstractDeductionStrategyFromOneUndatedPlanning extends AbstractDeductionStrategyFromOnePlanning {

    public AbstractDeductionStrategyFromOneUndatedPlanning() throws Exception {
        super();
    }

    @Override
    public GJaxbDeductionReports doDeduceProcessFromOnePlanning(String currentCollaborationName, String currentKnowledgeSpaceName, Planning planning, List<GJaxbProperty> data, GJaxbNode project) throws Exception {
        // instanceof is false for null, so a missing planning also ends in the exception below
        // rather than reaching the subclass.
        if (planning instanceof PlanningUndated) {
            return doDeduceProcessFromOneUndatedPlanning(currentCollaborationName, currentKnowledgeSpaceName, (PlanningUndated) planning, data, project);
        }
        // Any other kind of planning is rejected with a plain Exception whose message embeds the
        // planning's toString, for example a dated planning passed to an undated strategy.
        throw new Exception("Invalid planning for this strategy: " + planning);
    }

    public abstract GJaxbDeductionReports doDeduceProcessFromOneUndatedPlanning(String currentCollaborationName, String currentKnowledgeSpaceName, PlanningUndated planning, List<GJaxbProperty> data, GJaxbNode project) throws Exception;
}
