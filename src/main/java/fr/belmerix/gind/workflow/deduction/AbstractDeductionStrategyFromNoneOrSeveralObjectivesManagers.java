/*
 * Gathers every objectives manager node of the knowledge space with one graph query, wraps each in
 * an ObjectivesManager tied to the inherited usecaseManager, and passes the list to the subclass
 * hook. doDeduceSolution fixes the order: query first, then the hook. The hook receives the
 * campaign, mode, names, input data, project and results queue exactly as they came in.
 */
package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.campaign.CampaignResult;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.ObjectivesManager;
import fr.belmerix.gind.workflow.report.GJaxbDeductionModeType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * This kind of strategy is to override when several objectives managers could exist into the collaboration whose
 * objectives (and so the whose process) can be manipulated by the collaborative goals deduction algorithms.
 */
public abstract class AbstractDeductionStrategyFromNoneOrSeveralObjectivesManagers extends AbstractDeductionStrategy {

    public AbstractDeductionStrategyFromNoneOrSeveralObjectivesManagers() throws Exception {
    }

    @Override
    protected void doDeduceSolution(GJaxbCampaign campaign, GJaxbDeductionModeType deductionMode,
            String currentCollaborationName, String currentKnowledgeSpaceName, List<GJaxbProperty> data, GJaxbNode project, BlockingQueue<CampaignResult> campaignResultsQueue)
            throws Exception {
        // Every objectives manager of the knowledge space, possibly none
        List<ObjectivesManager> objectivesManagers = new ArrayList<ObjectivesManager>();
        // The match covers all nodes carrying the collab-qualified Objectives_Manager label in
        // this collaboration and knowledge space. The label is backquoted so the generated name is
        // read as one Cypher identifier.
        GJaxbGenericModel managersModel = CoreGovClient.singleQuery(getCoreClient(),
                "match (m:`" + GenericModelHelper.collab("Objectives_Manager") + "`) return m", currentCollaborationName, currentKnowledgeSpaceName);
        // A null model is treated like a model with no managers, so the deduction still goes on
        // with an empty list instead of failing.
        if (managersModel != null) {
            for (GJaxbNode managerNode : managersModel.getNode()) {
                // The list keeps the order in which the query returned the nodes.
                objectivesManagers.add(new ObjectivesManager(managerNode, usecaseManager));
            }
        }
        // Reached even when no manager was found, so the hook runs on every deduction.
        doDeduceProcessNoneOrSeveralObjectivesManagers(campaign, deductionMode, currentCollaborationName, currentKnowledgeSpaceName,
                objectivesManagers, data, project, campaignResultsQueue);
    }

    /**
     * Implementations must handle an empty list as well as one or several managers.
     */
    public abstract void doDeduceProcessNoneOrSeveralObjectivesManagers(GJaxbCampaign campaign, GJaxbDeductionModeType deductionMode,
            String currentCollaborationName, String currentKnowledgeSpaceName, List<ObjectivesManager> objectivesManagers,
            List<GJaxbProperty> data, GJaxbNode project, BlockingQueue<CampaignResult> campaignResultsQueue) throws Exception;

}
