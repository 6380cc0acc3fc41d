package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.gov.core_gov.FaultMessage;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.deduction.campaign.CampaignResult;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.ObjectivesManager;
import fr.belmerix.gind.workflow.report.GJaxbDeductionModeType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * This kind of strategy is to override when only one objectives manager could exist into the collaboration whose
 * objectives are to be satisfied and whose process the collaborative goals deduction algorithms intent to update.
 */
public abstract class AbstractDeductionStrategyFromOneObjectivesManager extends AbstractDeductionStrategy {

    public AbstractDeductionStrategyFromOneObjectivesManager() throws Exception {
    }

    @Override
    protected void doDeduceSolution(GJaxbCampaign campaign, GJaxbDeductionModeType deductionMode, String currentCollaborationName,
            String currentKnowledgeSpaceName, List<GJaxbProperty> data, GJaxbNode project, BlockingQueue<CampaignResult> campaignResultsQueue)
            throws Exception {
        // Sources are tried in a fixed order: the model embedded in the input data, then the
        // database. Only when both give nothing is a new manager built and published, so an
        // existing manager is never duplicated by the default one.
        ObjectivesManager objectivesManager = getEmbeddedObjectivesManagerModelFromInput(data);

        if (objectivesManager == null) { // get objective manager from database
            objectivesManager = getDatabaseObjectivesManagerFromInput(data);
        }
        // If there is no current objective manager, so the first time the algorithm is launched
        // Constraint : Objective Manager is named Objectives_Manager
        if (objectivesManager == null) {
            // After this point objectivesManager is never null, so the subclass never has to
            // handle a missing manager.
            objectivesManager = createDefaultObjectivesManager(currentCollaborationName, currentKnowledgeSpaceName);

        }

        // Call Abstract Deduction Strategy for ONE Objectives Manager
        doDeduceProcessFromOneObjectivesManager(campaign, deductionMode, currentCollaborationName, currentKnowledgeSpaceName, objectivesManager,
                data, project, campaignResultsQueue);

    }

    /**
     * This method is called when there is no objectives manager submitted by the user (1st iteration) and
     * not existing before
     * Create an objectives manager and add objectives to prioritize into the model to deduce
     *
     * @param currentCollaborationName
     * @param currentKnowledgeSpaceName
     * @return the default objectives manager, not null
     * @throws Exception
     */
    private ObjectivesManager createDefaultObjectivesManager(String currentCollaborationName, String currentKnowledgeSpaceName) throws Exception {

        // Only objectives that the query links to an actuality, risk or opportunity are planned.
        // An active objective with no Treats, Prevents or Enables edge is left out of the default
        // manager.
        GJaxbGenericModel actualitiesAndPotentialities = getObjectivesActualitiesAndPotentialities(currentCollaborationName, currentKnowledgeSpaceName);
        List<GJaxbNode> validatedObjectives = findValidatedObjectives(actualitiesAndPotentialities);

        // The node concept is named Objectives_Manager, the name the constraint above expects.
        GJaxbNode objectivesManagerNode =
                EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Objectives_Manager"));
        GJaxbGenericModel globalGraphModel = new GJaxbGenericModel();
        // Add Objectives Manager Node
        globalGraphModel.getNode().add(objectivesManagerNode);

        // Every validated objective gets the same plan: UNDATED with priority 0, so none is ranked
        // above another until prioritization runs. With no validated objectives, a manager node
        // with no edges is still published.
        for (GJaxbNode unplannedObj : validatedObjectives) {
            // Add Edge "Plans" between Objectives Manager node and objectiveToPrioritize
            GJaxbEdge planEdge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Plans"));

            GenericModelHelper.findProperty("type", planEdge.getProperty(), true).setValue("UNDATED");
            GenericModelHelper.findProperty("priority", planEdge.getProperty(), true).setValue(String.valueOf(0));

            planEdge.setSource(objectivesManagerNode);
            planEdge.setTarget(unplannedObj);

            // Each objective node is added next to its edge so that the published model holds both
            // ends of every Plans edge.
            globalGraphModel.getNode().add(unplannedObj);
            globalGraphModel.getEdge().add(planEdge);
        }

        GJaxbPublishSyncModel pushReq = new GJaxbPublishSyncModel();
        pushReq.setGenericModel(globalGraphModel);
        pushReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
        pushReq.getSelectedKnowledgeSpace().setCollaborationName(currentCollaborationName);
        pushReq.getSelectedKnowledgeSpace().setKnowledgeName(currentKnowledgeSpaceName);

        // The model is published to the selected collaboration and knowledge space before the
        // manager is wrapped. The returned manager wraps the same node object that was published.
        getModelClient().publishSyncModel(pushReq);
        return new ObjectivesManager(objectivesManagerNode, usecaseManager);
    }

    /**
     * Objectives to validate are not included into result and so not considered by the prioritization mechanism
     * Select only objectives validated
     *
     * @param actualitiesAndPotentialities
     * @return objectivestoPrioritize which have no NOT_VALIDATED status
     */
    private List<GJaxbNode> findValidatedObjectives(GJaxbGenericModel actualitiesAndPotentialities) {
        List<GJaxbNode> objectivesToPrioritize = GenericModelHelper.findNodesByType(GenericModelHelper.collab("Objective"),
                actualitiesAndPotentialities.getNode());
        List<GJaxbNode> validObjectives = new ArrayList<>();
        for (GJaxbNode obj : objectivesToPrioritize) {
            // Only the NOT_VALIDATED status excludes an objective; nodes with any other status, or
            // none, are kept.
            if (!obj.getStatus().contains(GJaxbStatusType.NOT_VALIDATED)) {
                validObjectives.add(obj);
            }
        }
        return validObjectives;
    }

    /**
     * Cypher Query to retrieve :
     * - (objectives) in KS
     * - (outgoing edges) of type Treats or Prevents or Enables
     * - (actualities and potentialities) concepts targeted by relations Treats or Prevents or Enables
     *
     * @param currentCollaborationName
     * @param currentKnowledgeSpaceName
     * @return the nodes and edges relating the active objectives to the actualities, risks and opportunities
     * @throws FaultMessage
     */

    private GJaxbGenericModel getObjectivesActualitiesAndPotentialities(String currentCollaborationName, String currentKnowledgeSpaceName)
            throws FaultMessage {
        GJaxbQuery queryReq = new GJaxbQuery();
        // Matches ACTIVE objectives only, through Treats, Prevents or Enables edges toward an
        // Actuality, Risk or Opportunity. An objective with several such edges comes back in
        // several rows, and distinct drops only exact duplicate rows.
        queryReq.setQuery(
                "match (o:ACTIVE:`" + GenericModelHelper.collab("Objective") + "`)-[c:`" + GenericModelHelper.collab("Treats") + "`|`" + GenericModelHelper.collab("Prevents") + "`|`" + GenericModelHelper.collab("Enables") + "`]->(ap) where ap:`" + GenericModelHelper.collab("Actuality") + "` or ap:`" + GenericModelHelper.collab("Risk") + "` or ap:`" + GenericModelHelper.collab("Opportunity") + "` return distinct o, c, ap");
        queryReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
        queryReq.getSelectedKnowledgeSpace().setCollaborationName(currentCollaborationName);
        queryReq.getSelectedKnowledgeSpace().setKnowledgeName(currentKnowledgeSpaceName);

        GJaxbQueryResponse queryResp = getCoreClient().query(queryReq);
        // The query is expected to yield a single generic model holding all matched nodes and
        // edges.
        return queryResp.getSingle().getGenericModel();
    }

    /**
     * Deduces the process from the single objectives manager found or created.
     *
     * @param campaign
     * @param deductionMode
     * @param currentCollaborationName
     * @param currentKnowledgeSpaceName
     * @param objectivesManager
     * @param data
     * @param project
     * @param campaignResultsQueue
     * @throws Exception
     */
    public abstract void doDeduceProcessFromOneObjectivesManager(GJaxbCampaign campaign, GJaxbDeductionModeType deductionMode,
            String currentCollaborationName, String currentKnowledgeSpaceName, ObjectivesManager objectivesManager, List<GJaxbProperty> data, GJaxbNode project,
            BlockingQueue<CampaignResult> campaignResultsQueue) throws Exception;
}
