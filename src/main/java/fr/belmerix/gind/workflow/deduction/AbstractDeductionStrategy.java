/*
 * Base class for deduction strategies, which turn the active objectives of a knowledge space into
 * candidate solutions and then report and publish them to a campaign. deduceSolution deletes
 * temporary graph nodes, checks that at least one active objective exists and then calls the
 * subclass's doDeduceSolution. The protected helpers serve that step:
 * findAllPossibleSolutionsByProblem queries the graph for objective-to-function paths,
 * createDeductionReport and createErrorReport describe a chosen Solution, and
 * publishReportInCampaign stores it as a campaign solution with indicators and statistics.
 * initialize must run first, because these helpers read the UsecaseModelManager and the service
 * clients it stores. Static helpers compute indicator values on processes, flatten sub-processes,
 * enumerate conditional scenarios and keep campaign statistics.
 */
package fr.belmerix.gind.workflow.deduction;

import com.vividsolutions.jts.algorithm.CentroidArea;
import com.vividsolutions.jts.geom.Coordinate;

import fr.belmerix.gind.campaign.manager.CampaignFault;
import fr.belmerix.gind.campaign.manager.CampaignManagerItf;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbAddSolution;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbAddSolutionResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbCreateCampaign;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbCreateCampaignResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbFindCampaignByName;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbFindCampaignByNameResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbUpdateCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignConfiguration;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignSolution;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbFunctionSelectedType;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbProcessToDeploy;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbResourceType;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbStatistic;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbStatusType;
import fr.belmerix.gind.commons.utils.color.ColorHelper;
import fr.belmerix.gind.commons.utils.maths.DoubleHelper;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.XMLGregorianCalendarHelper;
import fr.belmerix.gind.dsl.kpil.IndicatorManager;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.humantask.Humantask;
import fr.belmerix.gind.indicators.GJaxbIndicatorType;
import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpact;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbMultiLines;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRange;
import fr.belmerix.gind.modeler.genericmodel.GJaxbSimulatedValue;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;
import fr.belmerix.gind.modeler.metamodel.GJaxbUncertainlyMode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.IndicatorValueHelper;
import fr.belmerix.gind.models.generic.modeler.utils.GeometryHelper;
import fr.belmerix.gind.models.process.simulation.results.GJaxbIndicator;
import fr.belmerix.gind.models.process.simulation.results.GJaxbSimulationOutputByContextAndPartners;
import fr.belmerix.gind.models.process.simulation.results.GJaxbSimulationOutputByObjectives;
import fr.belmerix.gind.models.process.simulation.results.GJaxbSimulationOutputByProcess;
import fr.belmerix.gind.models.process.simulation.results.GJaxbSimulationResults;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.deduction.campaign.CampaignResult;
import fr.belmerix.gind.workflow.deduction.campaign.ErrorResult;
import fr.belmerix.gind.workflow.deduction.campaign.ProgressResult;
import fr.belmerix.gind.workflow.deduction.campaign.utils.CampaignSolutionHelper;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PartialSolutionWithFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PartialSolutionWithTasksAndAssignedActors;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Pertinence;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PlanWithFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Priority;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Actor;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Good;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Person;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Resource;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.ObjectivesManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Problem;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Sequence_Flow;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Solution;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Start_Event;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.SubProcess_Task;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.WaitTasks;
import fr.belmerix.gind.workflow.report.GJaxbDeductionAnalyticReport;
import fr.belmerix.gind.workflow.report.GJaxbDeductionCampaignStatusType;
import fr.belmerix.gind.workflow.report.GJaxbDeductionModeType;
import fr.belmerix.gind.workflow.report.GJaxbDeductionReport;
import fr.belmerix.gind.workflow.report.GJaxbDeductionStatusType;
import fr.belmerix.gind.workflow.report.GJaxbError;
import fr.belmerix.gind.workflow.report.GJaxbErrorReport;
import fr.belmerix.gind.workflow.report.GJaxbMessageType;
import fr.belmerix.gind.workflow.report.GJaxbProgressionReport;
import fr.belmerix.gind.workflow.report.GJaxbStepType;
import fr.belmerix.gind.workflow.utils.RepairHelper;
import fr.belmerix.gind.workflow.utils.indicators.HLConditionalProcessCalculator;
import fr.belmerix.gind.workflow.utils.indicators.HLIndicatorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance holds its service clients, a context map and a use-case manager bound to the
 * collaboration, knowledge space and project given to the last initialize call, so one instance
 * works on one knowledge space at a time.
 */
public abstract class AbstractDeductionStrategy {

	/**
	 * Property name read from a process model in createDeductionReport; when set, its value must
	 * be a JSON array of strings, and each string becomes a "Warning: " message of the analytic
	 * report.
	 */
	public static final String DEADLINE_OVERRUNS = "deadline overruns";

	/**
	 * Property name set to true on both the solution model and the process model when the campaign
	 * is prospective, next to a projectionSpaceId property copied from the campaign.
	 */
	public static final String PROSPECTIVE = "prospective";

	public static final String OBJECTIVE_SCHEDULE = "objective schedule";

	/**
	 * Shared by every instance and by the static helpers, which log skipped indicators, scenarios
	 * that cannot be enumerated and branch outcomes that cannot be described.
	 */
	private static Logger LOG = LoggerFactory.getLogger(AbstractDeductionStrategy.class.getName());

	/**
	 * Public static sentinels, assigned in the static initializer below, so that a failure of the
	 * Solution or PlanWithFunctions constructors surfaces as a RuntimeException while the class is
	 * initialized. Until that block runs both fields are null.
	 */
	public static Solution SOLUTION_POISON_PILL = null;

	public static PlanWithFunctions PLAN_POISON_PILL = null;

	private CoreGov coreClient = null;

	private ModelsGov modelClient = null;

	private CampaignManagerItf campaignClient = null;

	private Humantask humanTaskApi = null;

	/**
	 * Free-form map that is only reachable through getContext and setContext; nothing in this
	 * class reads it.
	 */
	private Map<String, Object> context = null;

	/**
	 * Created by initialize and null before that call; reading the objectives manager from input,
	 * building Plans edges, the project used by the indicator managers and the campaign solution
	 * signature all go through it.
	 */
	protected UsecaseModelManager usecaseManager = null;

	/**
	 * How actors are chosen for functions; the value is passed unchanged to
	 * PartialSolutionWithFunctions.allFunctionsInSolutionAtLeastOneActor by
	 * foundSolutionWithValidActor. Each constant's name string equals its identifier.
	 */
	public static enum ACTORS_SELECTION_MODE {
		PERSON_FIRST("PERSON_FIRST"), GROUP_FIRST("GROUP_FIRST"), ONLY_PERSON("ONLY_PERSON"), ONLY_GROUP("ONLY_GROUP");

		private String name = "";

		ACTORS_SELECTION_MODE(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	static {
		try {
			// The sentinels are built with null arguments; catching Throwable and rethrowing as
			// RuntimeException makes any failure here abort class loading instead of leaving the
			// fields null.
			SOLUTION_POISON_PILL = new Solution(null, null);
			PLAN_POISON_PILL = new PlanWithFunctions(null, null, null);
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	/**
	 * Each strategy instance owns its own single-threaded executor, so any work submitted to it
	 * runs one task at a time, in submission order.
	 */
	protected ExecutorService executor = Executors.newSingleThreadExecutor();

	// --------------------------------------------------------------
	public AbstractDeductionStrategy() throws Exception {
		this.initialize();
	}

	// --------------------------------------------------------------
	private synchronized void initialize() throws Exception {
	}

	// --------------------------------------------------------------
	public void initialize(CoreGov coreClient, ModelsGov modelClient, Humantask humanTaskApi, CampaignManagerItf campaignClient,
			String currentCollaborationName, String currentKnowledgeSpaceName, GJaxbNode project) throws Exception {
		// The four clients are stored before the UsecaseModelManager is built, because its
		// constructor receives them through the getters; building it first would hand it the
		// previous or null clients.
		this.setCoreClient(coreClient);
		this.setModelClient(modelClient);
		this.setCampaignClient(campaignClient);
		this.setHumanTaskApi(humanTaskApi);

		// Calling initialize again replaces the manager, so objectives managers and Plans edges
		// created afterwards refer to the new collaboration, knowledge space and project.
		usecaseManager = new UsecaseModelManager(this.getCoreClient(), this.getModelClient(), this.getHumanTaskApi(), currentCollaborationName, currentKnowledgeSpaceName, project);
	}

	// --------------------------------------------------------------
	public UsecaseModelManager getUsecaseManager() {
		return usecaseManager;
	}

	// --------------------------------------------------------------
	public Map<String, Object> getContext() {
		return context;
	}

	// --------------------------------------------------------------
	public void setContext(Map<String, Object> context) {
		this.context = context;
	}

	// --------------------------------------------------------------
	public CoreGov getCoreClient() {
		return coreClient;
	}

	// --------------------------------------------------------------
	public void setCoreClient(CoreGov coreClient) {
		this.coreClient = coreClient;
	}

	// --------------------------------------------------------------
	public ModelsGov getModelClient() {
		return modelClient;
	}

	// --------------------------------------------------------------
	public void setModelClient(ModelsGov modelClient) {
		this.modelClient = modelClient;
	}

	// --------------------------------------------------------------
	public CampaignManagerItf getCampaignClient() {
		return campaignClient;
	}

	// --------------------------------------------------------------
	public void setCampaignClient(CampaignManagerItf campaignClient) {
		this.campaignClient = campaignClient;
	}

	// --------------------------------------------------------------
	public Humantask getHumanTaskApi() {
		return humanTaskApi;
	}

	// --------------------------------------------------------------
	public void setHumanTaskApi(Humantask humanTaskApi) {
		this.humanTaskApi = humanTaskApi;
	}

	// --------------------------------------------------------------
	public abstract String getName();

	// --------------------------------------------------------------
	public abstract String getFavoriteDomains();

	// --------------------------------------------------------------
	public void deduceSolution(GJaxbCampaign campaign, GJaxbDeductionModeType deductionMode, String currentCollaborationName, String currentKnowledgeSpaceName,
			List<GJaxbProperty> data, GJaxbNode project, BlockingQueue<CampaignResult> campaignResultsQueue) throws Exception {
		// delete temp nodes
		CoreGovClient.singleQuery(this.getCoreClient(), "match (n3:temp) detach delete n3", currentCollaborationName, currentKnowledgeSpaceName);

		// Runs after the temp-node cleanup and throws when the knowledge space has no active
		// objective, so the subclass step below never starts on an empty objective set.
		this.validateProcessDeduction(currentCollaborationName, currentKnowledgeSpaceName);
		
		// The raw input properties are handed to FromWhatWasDone before the subclass runs, so
		// whatever it keeps from them is in place when doDeduceSolution starts.
		FromWhatWasDone.setFromInput(data);

		// The subclass does the actual deduction and reports progress, errors and results through
		// campaignResultsQueue.
		this.doDeduceSolution(campaign, deductionMode, currentCollaborationName, currentKnowledgeSpaceName, data, project, campaignResultsQueue);
	}

	/**
	 * checks that every sequence flow of the process is linked
	 * 
	 * @param process
	 * @throws Exception
	 */
	public static void validProcess(Process process) throws Exception {
		// Throws on the first sequence flow whose model lacks a source or a target; a process with
		// no sequence flow passes.
		for (Sequence_Flow edge : process.getSequenceFlows()) {
			// linked
			if (edge.getModel().getSource() != null && edge.getModel().getTarget() != null) {
				continue;
			} else {
				throw new Exception("Invalid process !!!");
			}
		}
	}

	// --------------------------------------------------------------
	private static boolean isCalculable(Process process) throws Exception {
		// assume the distribution of Inputs are in start event (only one)
		List<Start_Event> startEvents = Arrays.asList(process.getStartEvent());
		// A start event whose "Input Properties" JSON array has at least one entry makes the
		// process non-calculable; a missing property or the value [] lets the check go on.
		for (Start_Event startEvent : startEvents) {
			GJaxbProperty inputs = GenericModelHelper
					.findProperty("Input Properties", startEvent.getModel().getProperty());
			if (inputs != null) {
				JSONArray array = new JSONArray(inputs.getValue());
				if (array.length() > 0) {
					return false;
				}
			}
		}
		// a process with conditional flows is not calculable: the flows of its model, where the
		// conditions guarding the functions of its tasks are copied
		for (GJaxbEdge edge : process.getGenericModel().getEdge()) {
			// Only a non-blank "Condition Evaluation" value counts: an edge whose property is
			// absent, null or whitespace is treated as an unconditional flow.
			GJaxbProperty condition = GenericModelHelper
					.findProperty("Condition Evaluation", edge.getProperty());
			if (condition != null && condition.getValue() != null && !condition.getValue().isBlank()) {
				return false;
			}
		}
		// Reached only when no start event declares inputs and no edge carries a condition, which
		// is what setIndicatorValuesOnProcess needs before aggregating indicators.
		return true;
	}
	
	// ---------------------------------------------------------------------------------------------------------
	private void validateProcessDeduction(String currentCollaborationName, String currentKnowledgeSpaceName) throws Exception {
		// Queries the selected collaboration and knowledge space for nodes labelled both as
		// collaboration Objective and ACTIVE.
		GJaxbQuery objReq = new GJaxbQuery();
		objReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		objReq.getSelectedKnowledgeSpace().setCollaborationName(currentCollaborationName);
		objReq.getSelectedKnowledgeSpace().setKnowledgeName(currentKnowledgeSpaceName);

		objReq.setQuery("match (o:"+Neo4JReqConstant.collab("Objective")+":ACTIVE) return o");
		GJaxbQueryResponse objResp = this.getCoreClient().query(objReq);
		// Any non-empty node list lets the deduction go on; an empty answer, or one with no single
		// model, falls through to the exception.
		if (objResp.getSingle() != null && objResp.getSingle().getGenericModel() != null
				&& objResp.getSingle().getGenericModel().getNode() != null
				&& objResp.getSingle().getGenericModel().getNode().size() > 0) {
			return;
		}
		throw new Exception("no objectives are present in the knowledge.");
	}

	// --------------------------------------------------------------
	protected abstract void doDeduceSolution(GJaxbCampaign campaign, GJaxbDeductionModeType deductionMode, String currentCollaborationName, String currentKnowledgeSpaceName,
			List<GJaxbProperty> data, GJaxbNode project, BlockingQueue<CampaignResult> campaignResultsQueue) throws Exception;

	// --------------------------------------------------------------
	protected ObjectivesManager getDatabaseObjectivesManagerFromInput(List<GJaxbProperty> data) throws Exception {
		// Returns null when the "satisfactionProperties" input is absent or blank, or when its
		// "objectivesManager" entry is absent or blank.
		ObjectivesManager objectivesManager = null;
		GJaxbProperty satisfactionPropertiesProp = GenericModelHelper
				.findProperty("satisfactionProperties", data);
		if (satisfactionPropertiesProp != null) {
			String satisfactionProperties = satisfactionPropertiesProp.getValue();
			if (satisfactionProperties != null && !satisfactionProperties.isBlank()) {
				// reconstruct the objectives manager node
				List<GJaxbProperty> props = GenericModelHelper.convertJSONArrayToPropertyList(new JSONArray(satisfactionProperties));
				if (GenericModelHelper.findProperty("objectivesManager",
						props) != null
						&& GenericModelHelper.findProperty("objectivesManager", props).getValue() != null
						&& !GenericModelHelper.findProperty("objectivesManager", props).getValue().isBlank()) {
					// The stored value is the JSON of one node, so it is wrapped as {"node": ...}
					// to match what the JSON unmarshaller expects for a GJaxbNode.
					GJaxbNode objectivesManagerNode = JSONJAXBContext.getInstance().unmarshall(
							"{ \"node\" : " + GenericModelHelper
									.findProperty("objectivesManager", props).getValue() + " }",
							GJaxbNode.class);
					// This form builds the manager from the node alone; the embedded-model variant
					// below also passes Plans edges.
					objectivesManager = new ObjectivesManager(objectivesManagerNode, this.usecaseManager);
				}
			}
		}
		return objectivesManager;
	}

	// --------------------------------------------------------------
	/**
	 * get the embedded objectivesManager model from the input
	 * 
	 * @param data
	 * @return the objectivesManager or null if not found
	 * @throws Exception
	 */
	public ObjectivesManager getEmbeddedObjectivesManagerModelFromInput(List<GJaxbProperty> data)
			throws Exception {
		// Returns null when the input lacks a non-blank "embeddedObjectivesManagerModel" entry or
		// when the model holds no Objectives_Manager node.
		ObjectivesManager objectivesManager = null;
		GJaxbProperty satisfactionPropertiesProp = GenericModelHelper
				.findProperty("satisfactionProperties", data);
		if (satisfactionPropertiesProp != null) {
			String satisfactionProperties = satisfactionPropertiesProp.getValue();
			if (satisfactionProperties != null && !satisfactionProperties.isBlank()) {

				List<GJaxbProperty> props = GenericModelHelper
						.convertJSONArrayToPropertyList(new JSONArray(satisfactionProperties));

				if (GenericModelHelper.findProperty("embeddedObjectivesManagerModel",
						props) != null
						&& GenericModelHelper.findProperty("embeddedObjectivesManagerModel",
								props).getValue() != null
						&& !GenericModelHelper.findProperty("embeddedObjectivesManagerModel",
								props).getValue().isBlank()) {
					String embeddedObjectivesManagerModelBuffer = GenericModelHelper.findProperty("embeddedObjectivesManagerModel", props).getValue();
					// The value is the JSON of a whole generic model, so it is wrapped as
					// {"model": ...} before unmarshalling into a GJaxbGenericModel.
					String modelJson = "{ " + "\"model\" : " + embeddedObjectivesManagerModelBuffer + " }";
					GJaxbGenericModel embeddedObjectivesManagerModel = JSONJAXBContext
							.getInstance().unmarshall(modelJson, GJaxbGenericModel.class);
					if (embeddedObjectivesManagerModel != null
							&& GenericModelHelper
									.findNodesByType(GenericModelHelper.collab("Objectives_Manager"), embeddedObjectivesManagerModel.getNode())
									.size() > 0) {
						// When the model holds several Objectives_Manager nodes, only the first
						// one is used.
						GJaxbNode objectivesManagerModel = GenericModelHelper
								.findNodesByType(GenericModelHelper.collab("Objectives_Manager"), embeddedObjectivesManagerModel.getNode())
								.getFirst();
						List<GJaxbEdge> plansEdgesModel = GenericModelHelper
								.findEdgesByType(GenericModelHelper.collab("Plans"), embeddedObjectivesManagerModel.getEdge());
						// Every Plans edge of the embedded model is kept, whichever manager it
						// belongs to, and is wrapped with null for the last two constructor
						// arguments.
						List<Plans> plansEdges = new ArrayList<Plans>();
						for (GJaxbEdge plansEdgeM : plansEdgesModel) {
							plansEdges.add(new Plans(plansEdgeM, this.usecaseManager, null, null));
						}
						objectivesManager = new ObjectivesManager(objectivesManagerModel, this.usecaseManager,
								plansEdges);
					}
				}
			}
		}
		return objectivesManager;
	}

	// --------------------------------------------------------------
	public void publishReportInCampaign(String collaborationName, String knowledgeSpaceName,
			GJaxbDeductionReport newReport, Solution solution, GJaxbCampaign campaign)
			throws Exception {

		// A campaign solution is created and the statistics are updated only when the report
		// carries a generic model; otherwise only the campaign update below is sent.
		if (newReport != null && newReport.isSetGenericModel()) {

			// save report as CampaignSolution node in the knowledgeSpace
			// note : the campaign solution model will be only created IF the process is
			// valid.
			// (so we can create one and only one times the node and update all informations
			// from report)
			GJaxbCampaignSolution newSolution = this.createCampaignSolutionFromReport(campaign,
					this.usecaseManager.getProject(), newReport, solution, collaborationName, knowledgeSpaceName);

			// update campaign statistic
			updateStatistic(campaign, newSolution);
		}

		// The campaign is always sent back, so counters and metrics changed by updateStatistic
		// above reach the campaign manager in the same call.
		GJaxbUpdateCampaign updateCampaign = new GJaxbUpdateCampaign();
		updateCampaign.setCampaign(campaign);
		updateCampaign.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		updateCampaign.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		updateCampaign.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
		this.getCampaignClient().updateCampaign(updateCampaign);
	}

	/**
	 * find all possible solutions by objective
	 * 
	 * @param currentCollaborationName
	 * @param currentKnowledgeSpaceName
	 * @param objectivesManager
	 * @param solutionMode
	 * @param coreClient
	 * @param errorReport
	 * @param campaignConfiguration
	 * @return (sorted by pertinence)
	 * @throws Exception
	 */
	// --------------------------------------------------------------
	public TreeMap<Priority, Map<Plans, TreeMap<Pertinence, List<PartialSolutionWithFunctions>>>> findAllPossibleSolutionsByProblem(
			String currentCollaborationName, String currentKnowledgeSpaceName, ObjectivesManager objectivesManager,
			GJaxbDeductionModeType solutionMode, CoreGov coreClient, GJaxbErrorReport errorReport,
			GJaxbCampaignConfiguration campaignConfiguration) throws Exception {

		// Objectives with no function selection in the configuration have no entry in this map, so
		// their paths are not filtered below.
		Map<String, Set<String>> selectedFunctionIdsByObjectiveId = extractSelectedFunctionIdsByObjectiveId(
				campaignConfiguration);

		// Result nesting: priority, then Plans edge, then pertinence, then the partial solutions.
		// The priority and pertinence levels are TreeMaps ordered by the comparison of Priority
		// and Pertinence.
		TreeMap<Priority, Map<Plans, TreeMap<Pertinence, List<PartialSolutionWithFunctions>>>> solutionsByProblemByPriority = new TreeMap<Priority, Map<Plans, TreeMap<Pertinence, List<PartialSolutionWithFunctions>>>>();

		// Priorities come from the objectives manager; a priority without Plans edges still gets
		// an empty map.
		for (Map.Entry<Priority, List<Plans>> entry : objectivesManager.getPlansEdgesMapByPriority().entrySet()) {
			Priority priority = entry.getKey();
			List<Plans> plansEdges = entry.getValue();
			if (!solutionsByProblemByPriority.containsKey(priority)) {
				solutionsByProblemByPriority.put(priority, new HashMap<Plans, TreeMap<Pertinence, List<PartialSolutionWithFunctions>>>());
			}

			for (Plans plansEdge : plansEdges) {
				Objective obj = plansEdge.getObjective();
				// A null set means no restriction; a non-null set keeps only paths whose main
				// function id is in it.
				Set<String> selectedFunctionIds = selectedFunctionIdsByObjectiveId.get(obj.getId());
				// Finds every path from this objective to any Function node that stays inside
				// nodes labelled with both the collaboration and the knowledge space, uses only
				// Near and Satisfies relationships, and crosses exactly one Satisfies
				// relationship.
				String query = """
						match (start:${obj} { modelNodeId : '${objId}' })
						match p = (start)-[*]-(f:${funct})
						where
							all(x in nodes(p) where x:`${collaboration}`&`${knowledgeSpace}`) and
							all(rel in relationships(p) WHERE type(rel) IN ['${near}', '${satisfies}']) and
							size([rel in relationships(p) WHERE type(rel) = '${satisfies}']) = 1
						return p
						""";
				query = query.replace("${obj}", Neo4JReqConstant.collab("Objective"));
				// The objective is matched on its graph id, which Neo4JId derives from the model
				// id, the collaboration and the knowledge space.
				query = query.replace("${objId}", Neo4JId.createIdUsingCollaboration(obj.getId(), currentCollaborationName, currentKnowledgeSpaceName));
				// Backticks are stripped from the two relationship type names because they are
				// placed inside quoted string literals compared with type(rel), not used as
				// labels.
				query = query.replace("${near}", Neo4JReqConstant.core("Near").replace("`", ""));
				query = query.replace("${satisfies}", Neo4JReqConstant.collab("Satisfies").replace("`", ""));
				query = query.replace("${funct}", Neo4JReqConstant.collab("Function"));
				query = query.replace("${collaboration}",
						RegExpHelper.toRegexFriendlyName(currentCollaborationName));
				query = query.replace("${knowledgeSpace}",
						RegExpHelper.toRegexFriendlyName(currentKnowledgeSpaceName));
				LOG.trace("query all paths:\n{}", query);
				// Each returned generic model is one path; it is turned into a partial solution
				// below.
				List<GJaxbGenericModel> pathsModel = CoreGovClient.multipleQuery(coreClient, query, currentCollaborationName,
						currentKnowledgeSpaceName);

				// The empty pertinence map is added before any path is read, so an objective with
				// no path still appears in the result and later in the deduction report.
				if (solutionsByProblemByPriority.get(priority).get(plansEdge) == null) {
					solutionsByProblemByPriority.get(priority).put(plansEdge, new TreeMap<Pertinence, List<PartialSolutionWithFunctions>>());
				}
				if (pathsModel != null && !pathsModel.isEmpty()) {
					for (GJaxbGenericModel path : pathsModel) {
						PartialSolutionWithFunctions solution = new PartialSolutionWithFunctions(path, plansEdge, this.usecaseManager);
						// A path from which no main function can be derived is skipped.
						if (solution.getMainFunction() == null) {
							continue;
						}
						if (selectedFunctionIds != null && !selectedFunctionIds.contains(solution.getMainFunction().getId())) {
							continue;
						}

						// ensure not the same function
						boolean newSolution = true;
						// Duplicate check: a path is dropped when a solution already kept for this
						// Plans edge has the same main function object, compared by identity,
						// whatever its pertinence.
						for (Map.Entry<Pertinence, List<PartialSolutionWithFunctions>> existingSolutionsByPertinence : solutionsByProblemByPriority.get(priority).get(plansEdge).entrySet()) {
							for (PartialSolutionWithFunctions existingSolution : existingSolutionsByPertinence.getValue()) {
								if (existingSolution.getMainFunction() == solution.getMainFunction()) {
									newSolution = false;
									break;
								}
							}
						}
						if (newSolution) {
							if (solutionsByProblemByPriority.get(priority).get(plansEdge).get(solution.getPertinence()) == null) {
								solutionsByProblemByPriority.get(priority).get(plansEdge).put(solution.getPertinence(), new ArrayList<PartialSolutionWithFunctions>());
							}
							solutionsByProblemByPriority.get(priority).get(plansEdge).get(solution.getPertinence()).add(solution);
							// In FIRST_GOOD_SOLUTION mode only the first accepted path is kept for
							// this Plans edge; the other Plans edges and priorities are still
							// searched.
							if (GJaxbDeductionModeType.FIRST_GOOD_SOLUTION.equals(solutionMode)) {
								break;
							}
						}
					}
				} else {
					// no solution deduced
					// add this objective to the error report
					GJaxbErrorReport.Repair.NoneFunctionForObjective.Objective objR = new GJaxbErrorReport.Repair.NoneFunctionForObjective.Objective();
					objR.setNode(obj.getModel());
					errorReport.getRepair().getNoneFunctionForObjective().getObjective().add(objR);

					GJaxbMessageType msg = new GJaxbMessageType();
					msg.setContent("None function satisfies the objective '" + obj.getName() + "'");
					errorReport.getReportMessage().add(msg);
				}
			}
		}
		return solutionsByProblemByPriority;
	}

	private Map<String, Set<String>> extractSelectedFunctionIdsByObjectiveId(
			GJaxbCampaignConfiguration campaignConfiguration) {
		// A null configuration yields an empty map, so no objective is filtered.
		Map<String, Set<String>> functionIdsByObjectiveId = new HashMap<String, Set<String>>();
		if (campaignConfiguration == null) {
			return functionIdsByObjectiveId;
		}

		for (GJaxbCampaignConfiguration.ImplementationPotentiality potentiality : campaignConfiguration
				.getImplementationPotentiality()) {
			for (GJaxbCampaignConfiguration.ImplementationPotentiality.ObjectiveThatPreventsPotentiality preventive : potentiality
					.getObjectiveThatPreventsPotentiality()) {
				// The same objective may appear in several categories; its selected ids are
				// merged, so selecting F1 as preventive and F2 as corrective for objective O gives
				// {O: {F1, F2}}.
				addSelectedFunctionIds(functionIdsByObjectiveId, preventive.getPreventiveObjectiveId(),
						preventive.isSetPreventiveFunctionsSelected()
								? preventive.getPreventiveFunctionsSelected() : null);
			}
			for (GJaxbCampaignConfiguration.ImplementationPotentiality.ObjectiveThatEnablesPotentiality enabling : potentiality
					.getObjectiveThatEnablesPotentiality()) {
				addSelectedFunctionIds(functionIdsByObjectiveId, enabling.getEnablingObjectiveId(),
						enabling.isSetEnablingFunctionsSelected() ? enabling.getEnablingFunctionsSelected()
								: null);
			}
			for (GJaxbCampaignConfiguration.ImplementationPotentiality.ObjectiveThatTreatsActualityGeneratedByPotentiality corrective : potentiality
					.getObjectiveThatTreatsActualityGeneratedByPotentiality()) {
				addSelectedFunctionIds(functionIdsByObjectiveId, corrective.getCorrectiveObjectiveId(),
						corrective.isSetCorrectiveFunctionsSelected()
								? corrective.getCorrectiveFunctionsSelected() : null);
			}
		}

		for (GJaxbCampaignConfiguration.EmergingOrIntrinsicPotentiality potentiality : campaignConfiguration
				.getEmergingOrIntrinsicPotentiality()) {
			for (GJaxbCampaignConfiguration.EmergingOrIntrinsicPotentiality.ObjectiveThatPreventsPotentiality preventive : potentiality
					.getObjectiveThatPreventsPotentiality()) {
				addSelectedFunctionIds(functionIdsByObjectiveId, preventive.getPreventiveObjectiveId(),
						preventive.isSetPreventiveFunctionsSelected()
								? preventive.getPreventiveFunctionsSelected() : null);
			}
			for (GJaxbCampaignConfiguration.EmergingOrIntrinsicPotentiality.ObjectiveThatEnablesPotentiality enabling : potentiality
					.getObjectiveThatEnablesPotentiality()) {
				addSelectedFunctionIds(functionIdsByObjectiveId, enabling.getEnablingObjectiveId(),
						enabling.isSetEnablingFunctionsSelected() ? enabling.getEnablingFunctionsSelected()
								: null);
			}
			for (GJaxbCampaignConfiguration.EmergingOrIntrinsicPotentiality.ObjectiveThatTreatsActualityGeneratedByPotentiality corrective : potentiality
					.getObjectiveThatTreatsActualityGeneratedByPotentiality()) {
				addSelectedFunctionIds(functionIdsByObjectiveId, corrective.getCorrectiveObjectiveId(),
						corrective.isSetCorrectiveFunctionsSelected()
								? corrective.getCorrectiveFunctionsSelected() : null);
			}
		}

		// Actualities only have corrective objectives, unlike the two potentiality kinds above,
		// which have preventive, enabling and corrective ones.
		for (GJaxbCampaignConfiguration.Actuality actuality : campaignConfiguration.getActuality()) {
			for (GJaxbCampaignConfiguration.Actuality.ObjectiveThatTreatsActuality treats : actuality
					.getObjectiveThatTreatsActuality()) {
				addSelectedFunctionIds(functionIdsByObjectiveId, treats.getCorrectiveObjectiveId(),
						treats.isSetCorrectiveFunctionsSelected() ? treats.getCorrectiveFunctionsSelected()
								: null);
			}
		}
		return functionIdsByObjectiveId;
	}

	private void addSelectedFunctionIds(Map<String, Set<String>> functionIdsByObjectiveId, String objectiveId,
			List<GJaxbFunctionSelectedType> functionsSelected) {
		// The early return comes before computeIfAbsent, so an empty selection never creates an
		// empty set; an empty set would make the contains test reject every function of that
		// objective.
		if (objectiveId == null || functionsSelected == null || functionsSelected.isEmpty()) {
			return;
		}
		Set<String> functionIds = functionIdsByObjectiveId.computeIfAbsent(objectiveId, id -> new HashSet<String>());
		for (GJaxbFunctionSelectedType function : functionsSelected) {
			functionIds.add(function.getFunctionId());
		}
	}

	/**
	 * Pre-flight check: every problem (actuality / potentiality) concerned by an
	 * objective must impact at least one asset or role. If at least one problem
	 * has no impacted element, an error is reported and the campaign is reported
	 * as CRASHED; the deduction must stop immediately.
	 *
	 * @return true if the deduction can proceed, false otherwise
	 */
	protected boolean checkObjectivesHaveImpactedResources(ObjectivesManager objectivesManager,
			BlockingQueue<CampaignResult> campaignResultsQueue) throws Exception {
		// problem name (and its id) for each problem that lacks an Impacts relationship,
		// and the names of the objectives that fight against it
		Map<String, String> problemNameById = new LinkedHashMap<String, String>();
		// Linked maps keep the problems and objective names in the order they are first met, which
		// is the order used in the error message.
		Map<String, LinkedHashSet<String>> objectiveNamesByProblemId = new LinkedHashMap<String, LinkedHashSet<String>>();
		for (Objective objective : objectivesManager.getUnorderedObjectives()) {
			for (Problem<?> problem : objective.getProblemConcerned()) {
				// A problem shared by several objectives is recorded once, with the names of all
				// its objectives collected in its set.
				if (problem.getAssetsOrRolesImpactedByProblem().isEmpty()) {
					problemNameById.putIfAbsent(problem.getId(), problem.getName());
					objectiveNamesByProblemId.computeIfAbsent(problem.getId(), id -> new LinkedHashSet<String>())
							.add(objective.getName());
				}
			}
		}
		// When every concerned problem impacts at least one asset or role, nothing is queued.
		if (problemNameById.isEmpty()) {
			return true;
		}
		List<String> problemsWithoutImpacts = new ArrayList<String>();
		for (Map.Entry<String, String> entry : problemNameById.entrySet()) {
			// Builds one entry per problem, for example Flood (objective(s): 'Protect',
			// 'Evacuate') when two objectives fight the same problem.
			String objectiveNames = objectiveNamesByProblemId.get(entry.getKey()).stream()
					.map(name -> "'" + name + "'").collect(Collectors.joining(", "));
			problemsWithoutImpacts.add(entry.getValue() + " (objective(s): " + objectiveNames + ")");
		}

		GJaxbErrorReport errorReport = new GJaxbErrorReport();
		errorReport.setError(new GJaxbError());
		errorReport.getError()
				.setErrorMessage("The following actuality/potentiality have no 'Impacts' relationship to any resource: "
						+ String.join(", ", problemsWithoutImpacts));
		// The error result is queued before the CRASHED progress report, so a queue consumer sees
		// the error details before the status change.
		campaignResultsQueue.add(new ErrorResult(errorReport));

		// stop the deduction entirely
		GJaxbProgressionReport crashReport = new GJaxbProgressionReport();
		crashReport.setError(errorReport.getError());
		crashReport.setDeductionCampaignStatus(GJaxbDeductionCampaignStatusType.CRASHED);
		campaignResultsQueue.add(new ProgressResult(crashReport));
		// The caller must stop its deduction when this returns false; the queue already holds the
		// crash report.
		return false;
	}

	/**
	 * Create an ErrorReport from a solution (if present)
	 * 
	 * @param campaign
	 * @param solution
	 * @param solutionsByProblemsByPriority
	 * @param errorReport        : an error report resulting of other treatments
	 * @param actorsSelectionMode
	 * @return the error report
	 * @throws Exception
	 */
	// --------------------------------------------------------------
	protected GJaxbErrorReport createErrorReport(GJaxbCampaign campaign, Solution solution,
			TreeMap<Priority, Map<Plans, TreeMap<Pertinence, List<PartialSolutionWithFunctions>>>> solutionsByProblemsByPriority,
			GJaxbErrorReport errorReport, ACTORS_SELECTION_MODE actorsSelectionMode) throws Exception {
		// The solution name is null when there is no solution; the error is only set further down
		// when there is no solution or no process.
		GJaxbErrorReport report = new GJaxbErrorReport();
		report.setSolutionName(solution != null ? solution.getName() : null);
		
		// copy repair information of the input errorReport (example : objects for which no intervention has been found or no task has been found)
		report.setRepair(new GJaxbErrorReport.Repair());
		GJaxbErrorReport.Repair repair = report.getRepair();
		// errorReport's Repair must hold all three sub-elements, since their lists are read
		// without null checks; their entries are appended to the new report's Repair.
		if(errorReport != null && errorReport.getRepair() != null) {
			GJaxbErrorReport.Repair errorRepair = errorReport.getRepair();
			
			if(! repair.isSetNoneActorForFunction()) {
				repair.setNoneActorForFunction(new GJaxbErrorReport.Repair.NoneActorForFunction());
			}
			repair.getNoneActorForFunction().getFunction().addAll(errorRepair.getNoneActorForFunction().getFunction());
			
			if(! repair.isSetNoneActorAuthorizedToActOnTheGoodImpactedByTheObjective()) {
				repair.setNoneActorAuthorizedToActOnTheGoodImpactedByTheObjective(new GJaxbErrorReport.Repair.NoneActorAuthorizedToActOnTheGoodImpactedByTheObjective());
			}
			repair.getNoneActorAuthorizedToActOnTheGoodImpactedByTheObjective().getImpactedGood().addAll(errorRepair.getNoneActorAuthorizedToActOnTheGoodImpactedByTheObjective().getImpactedGood());
			
			if(! repair.isSetNoneFunctionForObjective()) {
				repair.setNoneFunctionForObjective(new GJaxbErrorReport.Repair.NoneFunctionForObjective());
			}
			repair.getNoneFunctionForObjective().getObjective().addAll(errorRepair.getNoneFunctionForObjective().getObjective());
		}

		// With a solution that has at least one process, the returned report has no error and
		// carries only the repair entries copied above.
		if (solution == null || solution.getProcesses().isEmpty()) {
			report.setError(new GJaxbError());
			report.getError().setErrorMessage("No solutions found!!!<br />");
			// When there is no process, the error message of errorReport, if any, is appended
			// after the fixed message.
			if(errorReport != null && errorReport.getError() != null && !errorReport.getError().getErrorMessage().isBlank()) {
				// The error message of errorReport is appended only when it is not blank. For
				// example, an input message "no actor" gives "No solutions found!!!<br />no
				// actor".
				report.getError().setErrorMessage(report.getError().getErrorMessage() + errorReport.getError().getErrorMessage());
			}
		}
		
		return report;
	}

	/**
	 * Create a deductionReport from a solution (if present)
	 * 
	 * @param campaign
	 * @param solution
	 * @param solutionsByProblemsByPriority
	 * @param errorReport
	 * @param actorsSelectionMode
	 * @return the deduction report
	 * @throws Exception
	 */
	// --------------------------------------------------------------
	protected GJaxbDeductionReport createDeductionReport(GJaxbCampaign campaign, Solution solution,
			TreeMap<Priority, Map<Plans, TreeMap<Pertinence, List<PartialSolutionWithFunctions>>>> solutionsByProblemsByPriority,
			GJaxbErrorReport errorReport, ACTORS_SELECTION_MODE actorsSelectionMode) throws Exception {
		// create the deductionReport
		GJaxbDeductionReport report = new GJaxbDeductionReport();
		// Needs a non-null solution with at least one process: only the first process is reported,
		// and its tasks feed the tasks, actors and assets sections.
		report.setDeductionAnalyticReport(new GJaxbDeductionAnalyticReport());
		// Every call gets a fresh random report id, so two reports of the same solution never
		// share one.
		report.setDeductionReportId("deductionReportId_" + UUID.randomUUID());
		report.setSolutionName(solution.getName());
		Process process = solution.getProcesses().getFirst();

		report.getDeductionAnalyticReport().setStatus(GJaxbDeductionStatusType.COMPLETE);
		
		// fill analytic simulation output results
		report.getDeductionAnalyticReport().setSimulationResults(new GJaxbSimulationResults());
		report.getDeductionAnalyticReport().getSimulationResults()
				.setSimulationOutputByContextAndPartners(new GJaxbSimulationOutputByContextAndPartners());
		report.getDeductionAnalyticReport().getSimulationResults()
				.setSimulationOutputByObjectives(new GJaxbSimulationOutputByObjectives());
		report.getDeductionAnalyticReport().getSimulationResults()
				.setSimulationOutputByProcess(new GJaxbSimulationOutputByProcess());

		// The report keeps the solution's own generic model, so publishReportInCampaign sees it as
		// set and later puts it into the process to deploy.
		report.setGenericModel(solution.getGenericModel());
		
		// record the tasks used, their actors and impacted assets
		List<Task> effectiveTasks = getEffectiveTasks(process);
		// Sub-process tasks without a function are replaced by their inner tasks, so actors and
		// assets are taken from the tasks that actually carry functions.
		for (Task t : effectiveTasks) {
			GJaxbSimulationOutputByProcess.TasksUsed tu = new GJaxbSimulationOutputByProcess.TasksUsed();
			tu.setTaskId(t.getId());
			tu.setTaskName(t.getName());

			// Adds or updates the assigned actor's entry and its indicator totals, then records
			// this task under it.
			this.addActorUsed(report, t);

			// Adds each asset impacted by the task's objective once, with a color and a point when
			// it has a geolocation.
			this.addImpactedAssets(report, t);

			report.getDeductionAnalyticReport().getSimulationResults().getSimulationOutputByProcess().getTasksUsed()
					.add(tu);
		}

		// print results of solution (without functions drilling)
		GJaxbMessageType msg = new GJaxbMessageType();
		// Heading message; the per-objective messages built below follow it in the report's
		// message list.
		msg.setContent("Details of pertinence and expertise indice calcul:");
		report.getDeductionAnalyticReport().getReportMessage().add(msg);
		
		Map<Plans, PartialSolutionWithTasksAndAssignedActors> choosedSolutionByProblem = new HashMap<Plans, PartialSolutionWithTasksAndAssignedActors>();
		for (PartialSolutionWithTasksAndAssignedActors solutionWithTasksAssigned : solution
				.getOrderedSolutionForEachProblems()) {
			for (PartialSolutionWithFunctions sol : solutionWithTasksAssigned.getSolutionWithFunctions()
					.getSolutionsWithIdenticalMainFunctAndImpactedAssets()) {
				choosedSolutionByProblem.put(sol.getPlansEdge(), solutionWithTasksAssigned);
			}
		}
		// Every objective found by the search is listed as both to resolve and resolved, even when
		// it has no candidate solution.
		for (Map.Entry<Priority, Map<Plans, TreeMap<Pertinence, List<PartialSolutionWithFunctions>>>> entry1 : solutionsByProblemsByPriority
				.entrySet()) {
			Priority priority = entry1.getKey();
			Map<Plans, TreeMap<Pertinence, List<PartialSolutionWithFunctions>>> solutionsByProblem = entry1.getValue();
			for (Map.Entry<Plans, TreeMap<Pertinence, List<PartialSolutionWithFunctions>>> entry2 : solutionsByProblem
					.entrySet()) {
				Plans plansEdge = entry2.getKey();
				GJaxbSimulationOutputByObjectives.ObjectiveToResolve objtr = new GJaxbSimulationOutputByObjectives.ObjectiveToResolve();
				objtr.setObjectiveId(plansEdge.getObjective().getId());
				objtr.setObjectiveName(plansEdge.getObjective().getName());
				report.getDeductionAnalyticReport().getSimulationResults().getSimulationOutputByObjectives()
						.getObjectiveToResolve().add(objtr);
				
				TreeMap<Pertinence, List<PartialSolutionWithFunctions>> allSolutionsByPertinence = entry2.getValue();
				// Checks every candidate for assignable actors; when none qualifies, the repair
				// proposals are merged into errorReport's Repair.
				foundSolutionWithValidActor(allSolutionsByPertinence, plansEdge, errorReport, actorsSelectionMode);
				int numberOfSolutions = 0;
				GJaxbMessageType objMsg = new GJaxbMessageType();
				// Messages are numbered from the priority value plus one, so priority 0 reads "1)
				// - For <objective name>".
				objMsg.setContent((priority.getValue() + 1) + ") - For " + GenericModelHelper.getName(plansEdge.getObjective().getModel()));
				report.getDeductionAnalyticReport().getReportMessage().add(objMsg);
				GJaxbSimulationOutputByObjectives.ObjectiveResolved objr = new GJaxbSimulationOutputByObjectives.ObjectiveResolved();
				objr.setObjectiveId(plansEdge.getObjective().getId());
				objr.setObjectiveName(plansEdge.getObjective().getName());
				report.getDeductionAnalyticReport().getSimulationResults().getSimulationOutputByObjectives()
						.getObjectiveResolved().add(objr);
				// Walks the pertinence groups in the TreeMap order; each group adds a sub-message
				// with its solution count, and the total is appended to the objective message
				// afterwards.
				for (Map.Entry<Pertinence, List<PartialSolutionWithFunctions>> solsByPertinence : allSolutionsByPertinence.entrySet()) {
					numberOfSolutions += solsByPertinence.getValue().size();
					double pertinenceIndice = solsByPertinence.getKey().getValue();
					GJaxbMessageType pertinenceMsg = new GJaxbMessageType();
					pertinenceMsg.setContent("For pertinence indice " + DoubleHelper.formatWith2Decimal(pertinenceIndice) + " => " + solsByPertinence.getValue().size() + " solutions found");
					objMsg.getSubMessage().add(pertinenceMsg) ;
					for(PartialSolutionWithFunctions sol: solsByPertinence.getValue()) {
						Objective obj = sol.getPlansEdge().getObjective();
						// A candidate is matched to the first effective task that uses the same
						// function object and whose objective plans include this candidate's
						// objective; unmatched candidates get no actor message.
						Optional<Task> correspondingTaskOpt = effectiveTasks.stream().filter(t -> {
							try {
								return t.getFunction() == sol.getMainFunction() && Arrays.asList(t.getObjectivePlans().getObjective()).contains(obj);
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}).findFirst();
						if(correspondingTaskOpt.isPresent()) {
							GJaxbMessageType solutionMsg = new GJaxbMessageType();
							solutionMsg.setContent(sol.getMainFunction().getName());
							Task correspondingTask = correspondingTaskOpt.get();
							// Expertise defaults to 0 when the function has no expertise value for
							// the assigned actor.
							double expertise = 0;
							if(correspondingTask.getFunction().getExpertise(correspondingTask.getAssignedActor()) != null) {
								expertise = correspondingTask.getFunction().getExpertise(correspondingTask.getAssignedActor()).getValue();
							}
							GJaxbMessageType actorMsg = new GJaxbMessageType();
							actorMsg.setContent("Mainly realized by " + correspondingTask.getAssignedActor() + " (expertise: " + DoubleHelper.formatWith2Decimal(expertise) + ")");
							pertinenceMsg.getSubMessage().add(actorMsg);
							actorMsg.getSubMessage().add(solutionMsg);
							solutionMsg.setContent(solutionMsg.getContent() + " (selected)");
						}
					}
				}
				// The objective message is completed only after all groups are counted, for
				// example "1) - For X => 3 solutions found".
				objMsg.setContent(objMsg.getContent()  + " => " + numberOfSolutions + " solutions found");
			}
		}

		// The pertinence of the whole plan is formatted through DoubleHelper.formatWith2Decimal
		// and then read back for the message, the process properties and the percentage indicator.
		report.getDeductionAnalyticReport().setPertinenceIndice(DoubleHelper.formatWith2Decimal(solution.getPlanWithFunctions().getPertinence().getValue()));
		GJaxbMessageType pertinenceMsg = new GJaxbMessageType();
		pertinenceMsg.setContent("Pertinence Indice = " + report.getDeductionAnalyticReport().getPertinenceIndice());
		report.getDeductionAnalyticReport().getReportMessage().add(pertinenceMsg);
		
		// Global expertise is the mean over the effective tasks, a task without function or
		// expertise counting as 0. With 0.9, 0.6 and none, it is (0.9 + 0.6 + 0) / 3 = 0.5.
		double expertiseIndiceGlobal = 0;
		for (Task t: effectiveTasks) {
			double expertise = 0;
			if(t.getFunction() != null && t.getFunction().getExpertise(t.getAssignedActor()) != null) {
				expertise = t.getFunction().getExpertise(t.getAssignedActor()).getValue();
			}
			expertiseIndiceGlobal += expertise;
		}
		// The division is skipped for an empty task list, leaving the index at 0.
		if (! effectiveTasks.isEmpty()) {
			expertiseIndiceGlobal = expertiseIndiceGlobal / effectiveTasks.size();
		}
		// Rounds to four decimals: 0.123456 becomes 1235 after scaling and rounding, then 0.1235.
		report.getDeductionAnalyticReport().setExpertiseIndice(Math.round(expertiseIndiceGlobal * 10000) / 10000.0);
		GJaxbMessageType expertiseMsg = new GJaxbMessageType();
		expertiseMsg.setContent("Expertise Indice = " + report.getDeductionAnalyticReport().getExpertiseIndice());
		report.getDeductionAnalyticReport().getReportMessage().add(expertiseMsg);

		// deadline overruns
		GJaxbProperty overruns = GenericModelHelper.findProperty(AbstractDeductionStrategy.DEADLINE_OVERRUNS,
				process.getModel().getProperty());
		// Each string of the overrun array becomes its own warning message, after the pertinence
		// and expertise messages.
		if (overruns != null && overruns.getValue() != null && !overruns.getValue().isBlank()) {
			JSONArray overrunMessages = new JSONArray(overruns.getValue());
			for (int i = 0; i < overrunMessages.length(); i++) {
				GJaxbMessageType overrunMsg = new GJaxbMessageType();
				overrunMsg.setContent("Warning: " + overrunMessages.getString(i));
				report.getDeductionAnalyticReport().getReportMessage().add(overrunMsg);
			}
		}

		// Every top-level report message, with its nested sub-messages, is marshalled to JSON; the
		// array is stored as "detailsMessage" on both the process and the solution.
		JSONArray details = new JSONArray();
		for (GJaxbMessageType msgReport : report.getDeductionAnalyticReport().getReportMessage()) {
			details.put(new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(msgReport)));
		}

		// update solution and process properties
		GenericModelHelper.findProperty("hasBeenDeduced", process.getModel().getProperty(), true)
				.setValue(Boolean.TRUE.toString());
		GenericModelHelper
				.findProperty("deducedFromCampaign", solution.getModel().getProperty(), true)
				.setValue(campaign.getCampaignId());
		GenericModelHelper.findProperty("deduction strategy name", process.getModel().getProperty(),
				true).setValue(this.getName());
		GenericModelHelper
				.findProperty("pertinence", process.getModel().getProperty(), true)
				.setValue(String.valueOf(report.getDeductionAnalyticReport().getPertinenceIndice()));
		GenericModelHelper
				.findProperty("expertise", process.getModel().getProperty(), true)
				.setValue(String.valueOf(report.getDeductionAnalyticReport().getExpertiseIndice()));
		// store the simulation results as JSON
		GenericModelHelper
				.findProperty("simulationResults", process.getModel().getProperty(), true)
				.setValue(new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(
						report.getDeductionAnalyticReport().getSimulationResults())).get("simulationResults").toString());
		GenericModelHelper
				.findProperty("detailsMessage", process.getModel().getProperty(), true)
				.setValue(details.toString());
		GenericModelHelper
				.findProperty("hasBeenDeduced", solution.getModel().getProperty(), true)
				.setValue(Boolean.TRUE.toString());
		GenericModelHelper
				.findProperty("deducedFromCampaign", solution.getModel().getProperty(), true)
				.setValue(campaign.getCampaignId());
		// prospective tagging of a projected deployment
		if (Boolean.TRUE.equals(campaign.isProspective())) {
			// Both models get the prospective flag and the campaign's projection space id;
			// campaigns that are not prospective leave them unset.
			for (GJaxbNode node : List.of(solution.getModel(), process.getModel())) {
				GenericModelHelper.findProperty(PROSPECTIVE, node.getProperty(), true)
						.setValue(Boolean.TRUE.toString());
				GenericModelHelper
						.findProperty("projectionSpaceId", node.getProperty(), true)
						.setValue(campaign.getProjectionSpaceId());
			}
		}
		GenericModelHelper
				.findProperty("deduction strategy name", solution.getModel().getProperty(), true)
				.setValue(this.getName());
		GenericModelHelper
				.findProperty("pertinence", solution.getModel().getProperty(), true)
				.setValue(String.valueOf(report.getDeductionAnalyticReport().getPertinenceIndice()));
		GenericModelHelper
				.findProperty("expertise", solution.getModel().getProperty(), true)
				.setValue(String.valueOf(report.getDeductionAnalyticReport().getExpertiseIndice()));
		GenericModelHelper
				.findProperty("simulationResults", solution.getModel().getProperty(), true)
				.setValue(new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(
						report.getDeductionAnalyticReport().getSimulationResults())).get("simulationResults").toString());
		GenericModelHelper
				.findProperty("detailsMessage", solution.getModel().getProperty(), true)
				.setValue(details.toString());

		return report;
	}

	// --------------------------------------------------------------
	protected void addStep(int index, String stepName, List<GJaxbStepType> steps) {
		// Index and name are copied as given; nothing checks that indexes are unique or ordered.
		GJaxbStepType newStep = new GJaxbStepType();
		newStep.setIndex(index);
		newStep.setName(stepName);
		steps.add(newStep);
	}

	// --------------------------------------------------------------
	private void addImpactedAssets(GJaxbDeductionReport report, Task task) throws Exception {
		// add this Asset to list
		List<GJaxbSimulationOutputByContextAndPartners.ImpactedAsset> impactedAssets = report
				.getDeductionAnalyticReport().getSimulationResults().getSimulationOutputByContextAndPartners()
				.getImpactedAsset();

		// on assignedTasks there objectivePlans can be null so we cannot create the
		// 'resolution of'
		if (task.getObjectivePlans() != null) {
			// Tasks without objective plans add no asset. For the others, every asset or role
			// impacted by the objective's problems is considered.
			for (Map.Entry<AbstractNodeModel<?>, List<GJaxbImpact>> assetsOrRolesImpactedByProblem : task
					.getObjectivePlans().getObjective().getAssetsOrRolesImpactedByProblem().entrySet()) {
				AbstractNodeModel<?> asset = assetsOrRolesImpactedByProblem.getKey();
				GJaxbSimulationOutputByContextAndPartners.ImpactedAsset newImpactedAsset = null;
				// Assets are keyed by id, so an asset impacted through several tasks is added
				// once, with the values from the first task.
				if (impactedAssets.stream().filter(ia -> ia.getAssetId().equals(asset.getId())).count() > 0) {
					newImpactedAsset = impactedAssets.stream().filter(ia -> ia.getAssetId().equals(asset.getId()))
							.findFirst().get();
				} else {
					newImpactedAsset = new GJaxbSimulationOutputByContextAndPartners.ImpactedAsset();
					newImpactedAsset.setAssetId(asset.getId());
					newImpactedAsset.setAssetName(asset.getName());
					// The color is derived from the asset id through ColorHelper's cache, so the
					// same asset gets the same color in every report.
					newImpactedAsset.setAssetColor(ColorHelper.getDarkerColorCache(newImpactedAsset.getAssetId()));

					// Without geolocation the asset has no point. With geolocation, only the first
					// item view is read, and it must exist.
					if (asset.getModel().getGeolocation() != null) {
						newImpactedAsset.setAssetPoint(
								new GJaxbSimulationOutputByContextAndPartners.ImpactedAsset.AssetPoint());

						// A point is copied as is; a multi-polygon is reduced to the centroid of
						// its first geometry; a circle gives its center.
						if (asset.getModel().getGeolocation().getItemView().getFirst().isSetPoint()) {
							newImpactedAsset.getAssetPoint()
									.setPoint(asset.getModel().getGeolocation().getItemView().getFirst().getPoint());
						} else if (asset.getModel().getGeolocation().getItemView().getFirst().isSetMultiPolygons()) {
							// extract the first geometry !!!
							CentroidArea centroid = new CentroidArea();
							// CentroidArea works in x/y, so x is stored as longitude and y as
							// latitude, and altitude is set to 0.
							centroid.add(GeometryHelper.getInstance().extractGeometryFromGJaxbNode(asset.getModel()).getFirst());
							Coordinate center = centroid.getCentroid();
							newImpactedAsset.getAssetPoint().setPoint(new GJaxbPointType());
							newImpactedAsset.getAssetPoint().getPoint().setLatitude(center.y);
							newImpactedAsset.getAssetPoint().getPoint().setLongitude(center.x);
							newImpactedAsset.getAssetPoint().getPoint().setAltitude(0.);
						} else if (asset.getModel().getGeolocation().getItemView().getFirst().isSetCircle()) {
							newImpactedAsset.getAssetPoint().setPoint(new GJaxbPointType());
							newImpactedAsset.getAssetPoint().getPoint().setLatitude(asset.getModel().getGeolocation()
									.getItemView().getFirst().getCircle().getCenter().getLatitude());
							newImpactedAsset.getAssetPoint().getPoint().setLongitude(asset.getModel().getGeolocation()
									.getItemView().getFirst().getCircle().getCenter().getLongitude());
							newImpactedAsset.getAssetPoint().getPoint().setAltitude(asset.getModel().getGeolocation()
									.getItemView().getFirst().getCircle().getCenter().getAltitude());
						} else {
							// Any other geometry kind aborts the report with an exception.
							throw new Exception("Not implemented !!!");
						}
					}
					report.getDeductionAnalyticReport().getSimulationResults().getSimulationOutputByContextAndPartners()
							.getImpactedAsset().add(newImpactedAsset);
				}
			}
		}
	}

	// --------------------------------------------------------------
	private void addActorUsed(GJaxbDeductionReport report, Task task) throws Exception {
		// A new IndicatorManager is built from the project on every call, so the indicator list
		// matches the current project.
		IndicatorManager indicatorManager = new IndicatorManager(this.getUsecaseManager().getProject());

		// get the actorUsed to update
		List<GJaxbSimulationOutputByContextAndPartners.ActorsUsed> actorsUsed = report
				.getDeductionAnalyticReport().getSimulationResults().getSimulationOutputByContextAndPartners()
				.getActorsUsed();
		// Creates the actor entry when missing, with zero totals for every indicator; returns null
		// when the task has no assigned actor.
		GJaxbSimulationOutputByContextAndPartners.ActorsUsed actorUsed = findActorsIn(task.getAssignedActor(),
				actorsUsed, task, indicatorManager, true);
		// A task without assigned actor adds neither indicator values nor a ByTasks entry.
		if (actorUsed != null) {
			updateIndicators(task, indicatorManager, actorUsed);

			// add the task informations
			GJaxbSimulationOutputByContextAndPartners.ActorsUsed.ByTasks bt = new GJaxbSimulationOutputByContextAndPartners.ActorsUsed.ByTasks();
			bt.setTaskId(task.getId());
			bt.setTaskName(task.getName());
			// An expected route is set only when the task has a geolocation with at least one item
			// view.
			if (task.getModel().getGeolocation() != null && !task.getModel().getGeolocation().getItemView().isEmpty()) {
				bt.setExpectedRoute(new GJaxbSimulationOutputByContextAndPartners.ActorsUsed.ByTasks.ExpectedRoute());
				// The route is the multi-lines of the first item view.
				GJaxbMultiLines polylines = task.getModel().getGeolocation().getItemView().getFirst()
						.getMultiLines();
				bt.getExpectedRoute().setMultiLines(polylines);
			}
			actorUsed.getByTasks().add(bt);
		}
	}

	// --------------------------------------------------------------
	private GJaxbSimulationOutputByContextAndPartners.ActorsUsed findActorsIn(Actor<?> assignedActor,
			List<GJaxbSimulationOutputByContextAndPartners.ActorsUsed> actorsUsed, Task task,
			IndicatorManager indicatorManager, boolean createIfNotExist) throws Exception {
		GJaxbSimulationOutputByContextAndPartners.ActorsUsed res = null;
		// With a null actor nothing is searched or created and null is returned.
		if(assignedActor != null)
		{
			for (GJaxbSimulationOutputByContextAndPartners.ActorsUsed ac : actorsUsed) {
				// The loop does not stop at a match, so with duplicate ids the last matching entry
				// is returned.
				if (ac.getActorId().equals(assignedActor.getId())) {
					res = ac;
				}
			}

			// create actor and computeds indicators (if they don't already exists)
			if (res == null && createIfNotExist) {
				// The new entry is added to the shared list before it is filled, so later tasks of
				// the same actor find it.
				res = new GJaxbSimulationOutputByContextAndPartners.ActorsUsed();
				actorsUsed.add(res);
				res.setActorId(assignedActor.getId());
				res.setActorName(assignedActor.getName());
				res.setActorPoint(new GJaxbSimulationOutputByContextAndPartners.ActorsUsed.ActorPoint());
				res.getActorPoint().setPoint(assignedActor.getPoint());

				// A non-blank "color" property of the actor wins; otherwise a darker color is
				// derived from the actor id.
				GJaxbProperty color = GenericModelHelper.findProperty("color", assignedActor.getModel().getProperty());
				if (color != null && color.getValue() != null && color.getValue().trim().length() > 0) {
					res.setActorColor(color.getValue());
				} else {
					res.setActorColor(ColorHelper.getDarkerColorCache(res.getActorId()));
				}

				// add picture (if present)
				GJaxbProperty picture = GenericModelHelper.findProperty("picture",
						assignedActor.getModel().getProperty());
				if (picture != null && picture.getValue() != null && picture.getValue().trim().length() > 0) {
					res.setActorPicture(picture.getValue());
				}

				res.setActorType(assignedActor.getModel().getType());

				// volunteer flag
				GJaxbProperty actorType = GenericModelHelper.findProperty("type",
						assignedActor.getModel().getProperty());
				// Only the exact value "volunteer" of the actor's "type" property marks the actor
				// as a volunteer; any other or missing value gives false.
				if (actorType != null && actorType.getValue() != null && actorType.getValue().equals("volunteer")) {
					res.setIsVolunteer(true);
				} else {
					res.setIsVolunteer(false);
				}

				// initialise the total of each indicator to zero
				for (Map.Entry<String, Indicator> entry : indicatorManager.getIndicators().entrySet()) {
					String indicatorName = entry.getKey();
					Indicator indicator = entry.getValue();
					GJaxbSimulationOutputByContextAndPartners.ActorsUsed.TotalIndicator totalIndicator = new GJaxbSimulationOutputByContextAndPartners.ActorsUsed.TotalIndicator();
					totalIndicator.setIndicatorName(indicatorName);
					totalIndicator.setIndicatorValue(new GJaxbIndicatorValueType());
					// A PRECISE_FIXED indicator starts with a simulated precise total of 0; any
					// other starts with a theoric value holding one range [0, 0], which
					// updateIndicators widens.
					if (indicator.getDefinition().getDefaultUncertainlyMode() == GJaxbUncertainlyMode.PRECISE_FIXED) {
						totalIndicator.getIndicatorValue().setSimulatedValue(new GJaxbSimulatedValue());
						totalIndicator.getIndicatorValue().getSimulatedValue().setPrecise(0f);
					} else {
						totalIndicator.getIndicatorValue().setTheoricValue(new GJaxbTheoricValue());
						GJaxbRange range = new GJaxbRange();
						range.setMin(0f);
						range.setMax(0f);
						totalIndicator.getIndicatorValue().getTheoricValue().getRanges().add(range);
					}
					res.getTotalIndicator().add(totalIndicator);
				}
			}
		}
		return res;
	}

	// --------------------------------------------------------------
	private void updateIndicators(Task task, IndicatorManager indicatorManager,
			GJaxbSimulationOutputByContextAndPartners.ActorsUsed actorUsed) throws Exception {
		// Totals are matched when IndicatorManager.getId of the definition equals the name stored
		// by findActorsIn, which is the key of getIndicators().
		for (Indicator indicator : indicatorManager.getIndicators().values()) {
			if (actorUsed != null) {
				for (GJaxbSimulationOutputByContextAndPartners.ActorsUsed.TotalIndicator ti : actorUsed.getTotalIndicator()) {
					if (IndicatorManager.getId(indicator.getDefinition()).equals(ti.getIndicatorName())) {
						// The task must carry a parsable property named after each indicator id.
						GJaxbProperty indProp = GenericModelHelper
								.findProperty(IndicatorManager.getId(indicator.getDefinition()), task.getModel().getProperty());
						// The task must carry a property named by the indicator id; it is
						// dereferenced and parsed without a null check.
						GJaxbIndicatorValueType indValTask = IndicatorValueHelper
								.parseIndicatorValue(indProp.getValue());
						// For PRECISE_FIXED indicators the task's theoric precise value is added
						// to the actor's simulated precise total.
						if (indicator.getDefinition().getDefaultUncertainlyMode() == GJaxbUncertainlyMode.PRECISE_FIXED) {
							ti.getIndicatorValue().getSimulatedValue().setPrecise(
									ti.getIndicatorValue().getSimulatedValue().getPrecise()
											+ indValTask.getTheoricValue().getPrecise());
						} else {
							// Otherwise the task's span runs from the min of its first range to
							// the max of its last range; a total of [2, 5] with task ranges [1, 2]
							// and [3, 4] becomes [3, 9].
							float min = indValTask.getTheoricValue().getRanges().getFirst()
									.getMin();
							float max = indValTask.getTheoricValue().getRanges()
									.get(indValTask.getTheoricValue().getRanges().size() - 1).getMax();
							ti.getIndicatorValue().getTheoricValue().getRanges().getFirst()
									.setMin(ti.getIndicatorValue().getTheoricValue().getRanges()
											.getFirst().getMin() + min);
							ti.getIndicatorValue().getTheoricValue().getRanges().getFirst()
									.setMax(ti.getIndicatorValue().getTheoricValue().getRanges()
											.getFirst().getMax() + max);
						}
					}
				}
			}
		}
	}

	// --------------------------------------------------------------
	private List<PartialSolutionWithFunctions> foundSolutionWithValidActor(
			TreeMap<Pertinence, List<PartialSolutionWithFunctions>> allSolutionsByPertinence, Plans plansEdge, GJaxbErrorReport errorReport, ACTORS_SELECTION_MODE actorsSelectionMode) throws Exception {
		// Collects the repairs of all rejected candidates for this objective, so they can be
		// proposed together.
		List<PartialSolutionWithFunctions> solutionsWithActors = new ArrayList<PartialSolutionWithFunctions>();
		GJaxbErrorReport.Repair objectiveRepair = RepairHelper.newRepair();
		for (Map.Entry<Pertinence, List<PartialSolutionWithFunctions>> entry : allSolutionsByPertinence.entrySet()) {
			for(PartialSolutionWithFunctions solution: entry.getValue()) {
				GJaxbErrorReport.Repair candidateRepair = RepairHelper.newRepair();
				// Each candidate is checked with its own fresh repair, so proposals from one
				// candidate do not leak into another unless it is rejected.
				if (PartialSolutionWithFunctions.allFunctionsInSolutionAtLeastOneActor(solution.getMainFunction(), solution.getPossibleActorsToResolveProblem(),
						plansEdge.getObjective(), errorReport, candidateRepair, actorsSelectionMode, new ArrayList<>())) {
					solutionsWithActors.add(solution);
				} else {
					RepairHelper.merge(objectiveRepair, candidateRepair);
				}
			}
		}
		// Repairs are merged into errorReport only when no candidate at all has actors; a single
		// valid candidate discards every proposal.
		if(solutionsWithActors.isEmpty()) {
			// no solution has been found, we repair this situation with proposal of not assigned actors
			RepairHelper.merge(errorReport.getRepair(), objectiveRepair);
		}
		
		return solutionsWithActors;
	}

	// --------------------------------------------------------------
	public static GJaxbCampaign createCampaignIfNotExist(CampaignManagerItf campaignClient, String campaignName,
			GJaxbNode project, long nbPossibleSolution, String collaborationName, String knowledgeSpaceName) throws Exception, CampaignFault {
		// Returns null when no campaign client is given; nothing is created or looked up then.
		GJaxbCampaign campaign = null;

		// create campaign if not exists
		if (campaignClient != null) {
			GJaxbFindCampaignByName reqName = new GJaxbFindCampaignByName();
			reqName.setName(campaignName);
			// Campaigns are looked up by name, so a second deduction with the same name reuses the
			// existing campaign.
			GJaxbFindCampaignByNameResponse respName = campaignClient.findCampaignByName(reqName);
			campaign = respName.getCampaign();
			if (campaign == null) {
				GJaxbCampaign newCampaign = new GJaxbCampaign();
				newCampaign.setCampaignName(campaignName);
				newCampaign.setStartedAt(XMLGregorianCalendarHelper.getInstance().getNewCalendar(collaborationName, knowledgeSpaceName));
				newCampaign.setStatus(GJaxbStatusType.RUNNING);
				// The expected count is stored as an int, so it must fit in an int.
				newCampaign.setNumberOfSolution((int) nbPossibleSolution);
				newCampaign.setNumberOfFailureSolution(0);
				newCampaign.setNumberOfSolutionAchieved(0);
				newCampaign.setNumberOfSuccessfulSolution(0);

				// add metrics in statistics
				newCampaign.setStatistic(new GJaxbStatistic());
				newCampaign.setObservation(new GJaxbMessageType());
				// These metric names match the indicator names that
				// createCampaignSolutionFromReport adds to each campaign solution, which lets
				// updateStatistic pair them by name.
				addMetric("pertinence", newCampaign);
				addMetric("expertise", newCampaign);
				addMetric("probability", newCampaign);
				addMetric("Function:Functions number", newCampaign);
				addMetric("Function:Tasks number", newCampaign);
				addMetric("Resource:Human Resources consumed", newCampaign);
				addMetric("Resource:Material Resources consumed", newCampaign);
				addMetric("Resource:Human Resources produced", newCampaign);
				addMetric("Resource:Material Resources produced", newCampaign);

				// add indicators as metric in campaign stats
				IndicatorManager indicatorManager = new IndicatorManager(project);
				// One more empty metric is added for each project indicator, named by its key in
				// the indicator map.
				indicatorManager.getIndicators().forEach((indicatorName, indicator) -> {
					GJaxbStatistic.StatisticMetric indicatorMetric = new GJaxbStatistic.StatisticMetric();
					indicatorMetric.setName(indicatorName);
					newCampaign.getStatistic().getStatisticMetric().add(indicatorMetric);
				});

				// create the campaign and recover its id
				if (campaignClient != null) {
					GJaxbCreateCampaign createCampaign = new GJaxbCreateCampaign();
					createCampaign.setCampaign(newCampaign);
					createCampaign.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
					createCampaign.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
					createCampaign.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
					// The campaign manager assigns the id, which is copied into the local campaign
					// before it is returned.
					GJaxbCreateCampaignResponse response = campaignClient.createCampaign(createCampaign);
					newCampaign.setCampaignId(response.getCampaignId());
				}
				campaign = newCampaign;
			} else {
				// For an existing campaign only the expected number of solutions is overwritten
				// before it is sent back; its counters and statistics are kept.
				campaign.setNumberOfSolution((int) nbPossibleSolution);
				GJaxbUpdateCampaign updateCampaign = new GJaxbUpdateCampaign();
				updateCampaign.setCampaign(campaign);
				updateCampaign.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				updateCampaign.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
				updateCampaign.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
				campaignClient.updateCampaign(updateCampaign);
			}
		}
		return campaign;
	}

	// --------------------------------------------------------------
	private static void addMetric(String metricName, GJaxbCampaign newCampaign) {
		GJaxbStatistic.StatisticMetric metric = new GJaxbStatistic.StatisticMetric();
		metric.setName(metricName);
		newCampaign.getStatistic().getStatisticMetric().add(metric);
	}

	/**
	 * 
	 * @param campaign
	 * @param project
	 * @param report
	 * @param solution
	 * @param collaborationName
	 * @param knowledgeSpaceName
	 * @return le nouveau campaignSolution
	 * @throws Exception
	 */
	// --------------------------------------------------------------
	protected GJaxbCampaignSolution createCampaignSolutionFromReport(GJaxbCampaign campaign, GJaxbNode project,
			GJaxbDeductionReport report, Solution solution, String collaborationName, String knowledgeSpaceName)
			throws Exception {
		// Only the first process of the solution is published, as the process to deploy.
		Process process = solution.getProcesses().getFirst();

		GJaxbCampaignSolution campaignSolution = new GJaxbCampaignSolution();
		campaignSolution.setCampaignId(campaign.getCampaignId());
		campaignSolution.setName(solution.getName());
		// Solutions whose name ends with "_FIRST" get one fixed color; other colors come from a
		// brighter color cache keyed by name, so a name always maps to the same color.
		if (campaignSolution.getName().endsWith("_FIRST")) {
			campaignSolution.setSolutionColor("#019142");
		} else {
			campaignSolution.setSolutionColor(ColorHelper.getBrigtherColorCache(campaignSolution.getName()));
		}

		// Start and end are both taken at publication time, and the solution is recorded as a
		// successful first run, not a retry.
		campaignSolution
				.setStartAt(XMLGregorianCalendarHelper.getInstance().getNewCalendar(collaborationName, knowledgeSpaceName));
		campaignSolution
				.setEndAt(XMLGregorianCalendarHelper.getInstance().getNewCalendar(collaborationName, knowledgeSpaceName));
		campaignSolution.setSuccess(true);
		campaignSolution.setRetry(false);

		// add deduction indicators
		campaignSolution.getIndicator()
				.add(addIndicatorWithPreciseSimulatedValue("pertinence", "percentage",
						DoubleHelper
								.formatWith2Decimal(report.getDeductionAnalyticReport().getPertinenceIndice() * 100)));
		// Pertinence and expertise are stored as percentages: an index of 0.65 is reported as 65.
		campaignSolution.getIndicator()
				.add(addIndicatorWithPreciseSimulatedValue("expertise", "percentage",
						DoubleHelper
								.formatWith2Decimal(report.getDeductionAnalyticReport().getExpertiseIndice() * 100)));
		// Probability defaults to 100 percent; a precise probability found on the process replaces
		// it further down.
		campaignSolution.getIndicator().add(addIndicatorWithPreciseSimulatedValue("probability", "percentage", 100.0));

		// This manager is also passed to addBranchOutcomes, so indicator lookups there use the
		// same definitions.
		HLIndicatorManager indicatorManager = new HLIndicatorManager(project);
		// Writes the "process deduced by" table on the process model before its indicator
		// properties are read.
		setDeductionReportOnProcess(report, process);
		for (Indicator indicator : indicatorManager.getIndicators().values()) {
			GJaxbProperty indicatorProp = GenericModelHelper.findProperty(IndicatorManager.getId(indicator.getDefinition()),
					process.getModel().getProperty());

			// Only FLOAT indicators that already have a value on the process are reported; others
			// are skipped silently.
			if (indicatorProp != null && indicator.getDefinition().getType().equals(GJaxbIndicatorType.FLOAT)) {
				GJaxbIndicatorValueType indValue = IndicatorValueHelper.parseIndicatorValue(indicatorProp.getValue());
				// A value without simulated part is logged and left out of the campaign solution.
				if (indValue == null || indValue.getSimulatedValue() == null) {
					// no simulated value: the indicator is not reported
					LOG.warn("no simulated value for indicator '{}' on process {}, not reported in campaign solution",
							IndicatorManager.getId(indicator.getDefinition()), process.getId());
				} else if (indValue.getSimulatedValue().isSetPrecise()) {
					campaignSolution.getIndicator()
							.add(addIndicatorWithPreciseSimulatedValue(IndicatorManager.getId(indicator.getDefinition()),
									indicator.getDefinition().getUnit(),
									Double.valueOf(indValue.getSimulatedValue().getPrecise())));
				} else {
					campaignSolution.getIndicator().add(addIndicatorWithRangesSimulatedValue(
							IndicatorManager.getId(indicator.getDefinition()), indicator.getDefinition().getUnit(),
							indValue.getSimulatedValue().getRanges()));
				}
			}
		}

		// each campaign solution describes the executed functions, resources and
		// indicators itself
		addFunctionsIndicators(campaignSolution, solution);
		addResourcesIndicators(campaignSolution, solution);
		// Runs after all indicators are added, because it chooses the indicators to describe per
		// branch from the campaign solution's list.
		addBranchOutcomes(campaignSolution, solution, indicatorManager);

		// The probability property is fetched with the creating flag, so the null and blank test
		// guards the case where the process has none.
		GJaxbProperty probabilityProp = GenericModelHelper.findProperty("probability",
				process.getModel().getProperty(), true);
		if (probabilityProp.getValue() != null && !probabilityProp.getValue().isBlank()) {
			GJaxbIndicatorValueType indValue = IndicatorValueHelper.parseIndicatorValue(probabilityProp.getValue());
			if (indValue != null && indValue.getSimulatedValue() != null && indValue.getSimulatedValue().isSetPrecise()) {
				// the process's probability replaces the default of 100%
				campaignSolution.getIndicator().removeIf(indicator -> indicator.getName().equals(probabilityProp.getName()));
				campaignSolution.getIndicator()
						.add(addIndicatorWithPreciseSimulatedValue(probabilityProp.getName(), "percentage",
								Double.valueOf(indValue.getSimulatedValue().getPrecise())));
			}
		}

		// add deductionReport
		campaignSolution.setDeductionAnalyticReport(report.getDeductionAnalyticReport());

		// the process to deploy
		campaignSolution.setSolutionToDeploy(new GJaxbCampaignSolution.SolutionToDeploy());
		// One process to deploy, named after the campaign solution and carrying the report's
		// generic model.
		campaignSolution.getSolutionToDeploy().getProcessToDeploy().add(new GJaxbProcessToDeploy());
		campaignSolution.getSolutionToDeploy().getProcessToDeploy().getFirst().setProcessId(process.getId());
		campaignSolution.getSolutionToDeploy().getProcessToDeploy().getFirst().setProcessName(campaignSolution.getName());
		campaignSolution.getSolutionToDeploy().getProcessToDeploy().getFirst().setProcess(new GJaxbResourceType());
		campaignSolution.getSolutionToDeploy().getProcessToDeploy().getFirst().getProcess().setName(campaignSolution.getName());
		campaignSolution.getSolutionToDeploy().getProcessToDeploy().getFirst().getProcess()
				.setGenericModel(report.getGenericModel());

		// create campaignSolution
		campaignSolution.setSignature(CampaignSolutionHelper.createSignature(campaignSolution, this.usecaseManager));
		// add solution
		GJaxbAddSolution requestAddSc = new GJaxbAddSolution();
		requestAddSc.setCampaignSolution(campaignSolution);
		requestAddSc.setCampaign(campaign);
		requestAddSc.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		requestAddSc.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		requestAddSc.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
		// The campaign manager assigns the campaign solution id, which is then written on the
		// solution and process nodes.
		GJaxbAddSolutionResponse addScResp = this.getCampaignClient().addSolution(requestAddSc);
		campaignSolution.setCampaignSolutionId(addScResp.getCampaignSolutionId());

		// set solution identifier
		GenericModelHelper.findProperty("campaignSolutionId", solution.getModel().getProperty(), true)
				.setValue(campaignSolution.getCampaignSolutionId());
		GenericModelHelper.findProperty("campaignId", solution.getModel().getProperty(), true)
				.setValue(campaignSolution.getCampaignId());
		GenericModelHelper.findProperty("deducedFromCampaign", solution.getModel().getProperty(), true)
				.setValue(campaignSolution.getCampaignId());
		// The solution node is pushed to the knowledge space with its new ids and the properties
		// set by createDeductionReport.
		GJaxbUpdateNode upSolutionNode = new GJaxbUpdateNode();
		upSolutionNode.setNode(solution.getModel());
		upSolutionNode.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		upSolutionNode.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		upSolutionNode.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
		this.getCoreClient().updateNode(upSolutionNode);
		
		// set solution identifier on process for easyer search in coreGov database
		// collection
		GenericModelHelper.findProperty("campaignSolutionId", process.getModel().getProperty(), true)
				.setValue(campaignSolution.getCampaignSolutionId());
		GenericModelHelper.findProperty("campaignId", process.getModel().getProperty(), true)
				.setValue(campaignSolution.getCampaignId());
		// The process node is pushed too, carrying the same campaign ids as well as its indicator
		// and deduction properties.
		GJaxbUpdateNode upProcessNode = new GJaxbUpdateNode();
		upProcessNode.setNode(process.getModel());
		upProcessNode.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		upProcessNode.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		upProcessNode.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
		this.getCoreClient().updateNode(upProcessNode);

		return campaignSolution;
	}

	// --------------------------------------------------------------
	/**
	 * flatten a process by replacing every sub-process task without function by
	 * the effective tasks of its sub-process (recursively).
	 *
	 * @param process the process to flatten
	 * @return the effective tasks
	 */
	public static List<Task> getEffectiveTasks(Process process) {
		// Keeps the order of the process's tasks; with tasks A, S (sub-process of B and C, no
		// function) and D, the result is A, B, C, D.
		List<Task> effectiveTasks = new ArrayList<Task>();
		for (Task task : process.getTasks()) {
			// A sub-process task that has its own function, or no sub-process, stays as itself and
			// is not expanded.
			if (task instanceof SubProcess_Task subProcessTask
					&& task.getFunction() == null && subProcessTask.getSubProcess() != null) {
				effectiveTasks.addAll(AbstractDeductionStrategy.getEffectiveTasks(subProcessTask.getSubProcess()));
			} else {
				effectiveTasks.add(task);
			}
		}
		return effectiveTasks;
	}

	/**
	 * enumerates the possible executions of a functional solution: a list of the
	 * tasks that are actually executed, each one of the combinations of the
	 * branches of a conditional flow of a process (a process without any
	 * conditional flow yields a single scenario holding all its tasks).
	 * The processes' tasks are combined one process after the other.
	 *
	 * @param solution the functional solution
	 * @return the list of the task lists, one per possible execution scenario
	 */
	private static List<List<Task>> tasksByScenario(Solution solution) {
		// Starts with one empty scenario, so the first process's scenarios are copied as they are.
		List<List<Task>> scenarios = new ArrayList<List<Task>>();
		scenarios.add(new ArrayList<Task>());
		for (Process proc : solution.getProcesses()) {
			List<Task> tasks = getEffectiveTasks(proc);
			HLConditionalProcessCalculator.ScenarioNodes nodes = null;
			// When the scenario nodes cannot be computed, the process counts as one scenario with
			// all its tasks.
			try {
				nodes = HLConditionalProcessCalculator.scenarioNodes(proc);
			} catch (Exception e) {
				// the scenarios cannot be enumerated: all the tasks are counted
				LOG.warn("the scenarios of process {} cannot be enumerated, all its tasks are counted: {}",
						proc.getId(), e.getMessage());
			}
			List<List<Task>> ofProcess = new ArrayList<List<Task>>();
			// A null result also means a single scenario holding every task of the process.
			if (nodes == null) {
				ofProcess.add(tasks);
			} else {
				for (Set<String> executed : nodes.executed()) {
					List<Task> executedTasks = new ArrayList<Task>();
					for (Task task : tasks) {
						// Tasks outside the conditional flows run in every scenario; tasks inside
						// them only in the scenarios whose executed set holds their id.
						if (!nodes.flowNodes().contains(task.getId()) || executed.contains(task.getId())) {
							executedTasks.add(task);
						}
					}
					ofProcess.add(executedTasks);
				}
			}
			// Cartesian product with the scenarios so far: two scenarios for one process and three
			// for the next give six combined task lists.
			List<List<Task>> combined = new ArrayList<List<Task>>();
			for (List<Task> before : scenarios) {
				for (List<Task> executedTasks : ofProcess) {
					List<Task> both = new ArrayList<Task>(before);
					both.addAll(executedTasks);
					combined.add(both);
				}
			}
			scenarios = combined;
		}
		return scenarios;
	}

	/**
	 * whether a task is a timed-flow infrastructure function (Move, Wait): it
	 * must not be reported as a functional task to campaign indicators
	 */
	private static boolean isMoveOrWait(Task task) {
		// Matched on the exact function names "Move" and "Wait"; a task without function is never
		// one.
		return task.getFunction() != null && ("Move".equals(task.getFunction().getName())
				|| "Wait".equals(task.getFunction().getName()));
	}

	/**
	 * adds a count indicator synthetising its minimum and maximum over what
	 * ever is observed (one scenario, one outcome, ...)
	 */
	private GJaxbIndicator addCountIndicator(String metricName, List<Integer> counts) {
		// An empty list gives min and max of 0. Counts 3, 5, 3 give a range [3, 5]; counts 4, 4
		// give a precise 4.
		int min = counts.stream().mapToInt(Integer::intValue).min().orElse(0);
		int max = counts.stream().mapToInt(Integer::intValue).max().orElse(0);
		// A single distinct value is reported as a precise value rather than a degenerate range.
		if (min == max) {
			return addIndicatorWithPreciseSimulatedValue(metricName, "", min);
		}
		GJaxbRange range = new GJaxbRange();
		range.setMin((float) min);
		range.setMax((float) max);
		return addIndicatorWithRangesSimulatedValue(metricName, "", List.of(range));
	}

	/**
	 * adds to the campaign solution the outcome of every branch of its single
	 * process having a conditional flow: the numeric indicators (and their
	 * ranges) it leads to, the count indicators of the functions, humans and
	 * materials its branch uses, and the taken decisions
	 */
	private void addBranchOutcomes(GJaxbCampaignSolution campaignSolution, Solution solution,
			HLIndicatorManager indicatorManager) {
		// Only solutions with exactly one process get branch outcomes.
		if (solution.getProcesses().size() != 1) {
			return;
		}
		Process process = solution.getProcesses().getFirst();
		try {
			List<Indicator> indicators = new ArrayList<Indicator>();
			// The indicators described per branch are the FLOAT indicators already reported on the
			// campaign solution, found by name in the indicator manager.
			for (GJaxbIndicator reported : campaignSolution.getIndicator()) {
				Indicator indicator = indicatorManager.getIndicators().get(reported.getName());
				if (indicator != null && indicator.getDefinition().getType().equals(GJaxbIndicatorType.FLOAT)) {
					indicators.add(indicator);
				}
			}
			// Outcomes are computed for the chosen indicators with null as the third argument.
			List<HLConditionalProcessCalculator.Outcome> outcomes = new HLConditionalProcessCalculator(indicatorManager).outcomes(process, indicators, null);
			// Fewer than two outcomes means no real branching, so nothing is added.
			if (outcomes == null || outcomes.size() < 2) {
				return;
			}
			Set<String> flowNodes = new HashSet<String>();
			// The flow node ids decide which tasks depend on the branch taken; with null nodes
			// every task counts as executed.
			HLConditionalProcessCalculator.ScenarioNodes nodes = HLConditionalProcessCalculator.scenarioNodes(process);
			if (nodes != null) {
				flowNodes.addAll(nodes.flowNodes());
			}
			for (HLConditionalProcessCalculator.Outcome outcome : outcomes) {
				GJaxbCampaignSolution.BranchOutcome branchOutcome = new GJaxbCampaignSolution.BranchOutcome();
				// Each decision key is an array holding the function name and, when present, the
				// variable name; a one-element key gives an empty variable name.
				outcome.decisions().forEach((functionAndVariable, value) -> {
					GJaxbCampaignSolution.BranchOutcome.Decision decision = new GJaxbCampaignSolution.BranchOutcome.Decision();
					decision.setFunctionName(functionAndVariable[0]);
					decision.setVariableName(functionAndVariable.length > 1 ? functionAndVariable[1] : "");
					decision.setValue(value);
					branchOutcome.getDecision().add(decision);
				});
				branchOutcome.getExecutedTaskId().addAll(outcome.executedTaskIds());
				for (Indicator indicator : indicators) {
					// Each outcome value is a [min, max] pair; equal bounds give a precise
					// indicator, others a single range.
					float[] value = outcome.indicators().get(IndicatorManager.getId(indicator.getDefinition()));
					if (value == null) {
						continue; // no value for this indicator
					}
					if (value[0] == value[1]) {
						branchOutcome.getIndicator().add(addIndicatorWithPreciseSimulatedValue(IndicatorManager.getId(indicator.getDefinition()), indicator.getDefinition().getUnit(), value[0]));
					} else {
						GJaxbRange range = new GJaxbRange();
						range.setMin(value[0]);
						range.setMax(value[1]);
						branchOutcome.getIndicator().add(addIndicatorWithRangesSimulatedValue(IndicatorManager.getId(indicator.getDefinition()), indicator.getDefinition().getUnit(), List.of(range)));
					}
				}
				// count indicators of the functions, humans and materials of this branch
				List<Task> executed = new ArrayList<Task>();
				// A branch runs every task outside the conditional flows plus the flow tasks
				// listed as executed in this outcome.
				for (Task task : getEffectiveTasks(process)) {
					if (!flowNodes.contains(task.getId()) || outcome.executedTaskIds().contains(task.getId())) {
						executed.add(task);
					}
				}
				// The six count indicators of countsOf are added as precise values for this
				// branch.
				AbstractDeductionStrategy.countsOf(executed).forEach((name, count) -> branchOutcome.getIndicator().add(addIndicatorWithPreciseSimulatedValue(name, "", count)));
				campaignSolution.getBranchOutcome().add(branchOutcome);
			}
		} catch (Exception e) {
			// the branch outcomes are optional: the failure is only logged
			LOG.warn("the outcomes of the branches of process {} cannot be described: {}", process.getId(), e.getMessage(), e);
		}
	}

	/**
	 * the count indicators of a set of tasks : distinct functions, functional
	 * tasks (Move and Wait infrastructure tasks excluded), distinct humans
	 * and materials engaged as performer, consumer or producer
	 */
	private static Map<String, Integer> countsOf(List<Task> scenario) {
		// Counts distinct function ids, functional tasks, and distinct persons and goods by id;
		// the same person as performer and consumer counts once.
		Set<String> functionIds = new HashSet<String>();
		int tasks = 0;
		Set<String> humans = new HashSet<String>();
		Set<String> materials = new HashSet<String>();
		Set<String> producedHumans = new HashSet<String>();
		Set<String> producedMaterials = new HashSet<String>();
		for (Task task : scenario) {
			// Move and Wait tasks, and tasks without function, are left out of both function and
			// task counts.
			if (task.getFunction() != null && !isMoveOrWait(task)) {
				tasks++;
				functionIds.add(task.getFunction().getId());
			}
			// Assigned persons and goods count as consumed resources, together with the resources
			// the task consumes.
			if (task.getAssignedActor() instanceof Person) {
				humans.add(task.getAssignedActor().getId());
			} else if (task.getAssignedActor() instanceof Good) {
				materials.add(task.getAssignedActor().getId());
			}
			if (task.getConsumes() != null) {
				for (Resource<?> rsc : task.getConsumes().getResources()) {
					if (rsc instanceof Person) {
						humans.add(rsc.getId());
					} else if (rsc instanceof Good) {
						materials.add(rsc.getId());
					}
				}
			}
			if (task.getProduces() != null) {
				for (Resource<?> rsc : task.getProduces().getResources()) {
					if (rsc instanceof Person) {
						producedHumans.add(rsc.getId());
					} else if (rsc instanceof Good) {
						producedMaterials.add(rsc.getId());
					}
				}
			}
		}
		// Insertion order fixes the order in which branch indicators are added; the names match
		// the campaign metrics of createCampaignIfNotExist.
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		counts.put("Function:Functions number", functionIds.size());
		counts.put("Function:Tasks number", tasks);
		counts.put("Resource:Human Resources consumed", humans.size());
		counts.put("Resource:Material Resources consumed", materials.size());
		counts.put("Resource:Human Resources produced", producedHumans.size());
		counts.put("Resource:Material Resources produced", producedMaterials.size());
		return counts;
	}

	/**
	 * adds the functions indicators to the campaign solution: the number of
	 * distinct functions and the number of functional tasks (the
	 * timed-flow Move and Wait infrastructure tasks excluded)
	 */
	private void addFunctionsIndicators(GJaxbCampaignSolution campaignSolution, Solution solution) {
		// One count per scenario; a scenario running function F1 in two tasks plus a Move gives 1
		// function and 2 tasks.
		List<Integer> functions = new ArrayList<Integer>();
		List<Integer> tasks = new ArrayList<Integer>();
		for (List<Task> scenario : AbstractDeductionStrategy.tasksByScenario(solution)) {
			Set<String> functionIds = new HashSet<String>();
			int countTasks = 0;
			for (Task task : scenario) {
				if (task.getFunction() != null && !isMoveOrWait(task)) {
					countTasks++;
					functionIds.add(task.getFunction().getId());
				}
			}
			functions.add(functionIds.size());
			tasks.add(countTasks);
		}
		// The per-scenario counts collapse to a precise value or a [min, max] range across
		// scenarios.
		campaignSolution.getIndicator().add(addCountIndicator("Function:Functions number", functions));
		campaignSolution.getIndicator().add(addCountIndicator("Function:Tasks number", tasks));
	}

	/**
	 * adds the resources indicators to the campaign solution: the number of
	 * distinct humans and materials used (as performer, consumer or producer)
	 */
	private void addResourcesIndicators(GJaxbCampaignSolution campaignSolution, Solution solution) {
		// Same resource counting as countsOf, done once per scenario and collected for
		// addCountIndicator.
		List<Integer> humanConsumed = new ArrayList<Integer>();
		List<Integer> materialConsumed = new ArrayList<Integer>();
		List<Integer> humanProduced = new ArrayList<Integer>();
		List<Integer> materialProduced = new ArrayList<Integer>();
		for (List<Task> scenario : AbstractDeductionStrategy.tasksByScenario(solution)) {
			Set<String> humans = new HashSet<String>();
			Set<String> materials = new HashSet<String>();
			Set<String> producedHumans = new HashSet<String>();
			Set<String> producedMaterials = new HashSet<String>();
			for (Task task : scenario) {
				if (task.getAssignedActor() instanceof Person) {
					humans.add(task.getAssignedActor().getId());
				} else if (task.getAssignedActor() instanceof Good) {
					materials.add(task.getAssignedActor().getId());
				}
				if (task.getConsumes() != null) {
					for (Resource<?> rsc : task.getConsumes().getResources()) {
						if (rsc instanceof Person) {
							humans.add(rsc.getId());
						} else if (rsc instanceof Good) {
							materials.add(rsc.getId());
						}
					}
				}
				if (task.getProduces() != null) {
					for (Resource<?> rsc : task.getProduces().getResources()) {
						if (rsc instanceof Person) {
							producedHumans.add(rsc.getId());
						} else if (rsc instanceof Good) {
							producedMaterials.add(rsc.getId());
						}
					}
				}
			}
			humanConsumed.add(humans.size());
			materialConsumed.add(materials.size());
			humanProduced.add(producedHumans.size());
			materialProduced.add(producedMaterials.size());
		}
		// Each resource count becomes a precise value when every scenario agrees and a range
		// otherwise.
		campaignSolution.getIndicator().add(addCountIndicator("Resource:Human Resources consumed", humanConsumed));
		campaignSolution.getIndicator().add(addCountIndicator("Resource:Material Resources consumed", materialConsumed));
		campaignSolution.getIndicator().add(addCountIndicator("Resource:Human Resources produced", humanProduced));
		campaignSolution.getIndicator().add(addCountIndicator("Resource:Material Resources produced", materialProduced));
	}

	// --------------------------------------------------------------
	private GJaxbIndicator addIndicatorWithPreciseSimulatedValue(String metricName, String unit, double value) {
		// The double value is narrowed to float when stored.
		GJaxbIndicator metric = new GJaxbIndicator();
		metric.setName(metricName);
		metric.setUnit(unit);
		metric.setIndicatorValue(new GJaxbIndicatorValueType());
		metric.getIndicatorValue().setSimulatedValue(new GJaxbSimulatedValue());
		metric.getIndicatorValue().getSimulatedValue().setPrecise((float) value);
		return metric;
	}

	// --------------------------------------------------------------
	private GJaxbIndicator addIndicatorWithRangesSimulatedValue(String metricName, String unit,
			List<GJaxbRange> ranges) {
		// The given ranges are copied into the simulated value in their order; the caller's list
		// itself is not kept.
		GJaxbIndicator metric = new GJaxbIndicator();
		metric.setName(metricName);
		metric.setUnit(unit);
		metric.setIndicatorValue(new GJaxbIndicatorValueType());
		metric.getIndicatorValue().setSimulatedValue(new GJaxbSimulatedValue());
		metric.getIndicatorValue().getSimulatedValue().getRanges().addAll(ranges);
		return metric;
	}

	// --------------------------------------------------------------
	public void setDeductionReportOnProcess(GJaxbDeductionReport report, Process process) throws Exception {
		// The property holds a table of one row with three cells, each a name/value object:
		// strategy name, pertinence and an empty details cell.
		JSONArray tableProp = new JSONArray();
		JSONArray rowProp = new JSONArray();
		tableProp.put(rowProp);
		rowProp.put(Map.of(
	            "name", "strategy name",
	            "value", this.getName()
	        ));
		rowProp.put(Map.of(
	            "name", "pertinence",
	            "value", Double.valueOf(report.getDeductionAnalyticReport().getPertinenceIndice())
	        ));
		rowProp.put(Map.of(
	            "name", "details",
	            "value", ""
	        ));
		// The table is stored as JSON text in the process model's "process deduced by" property.
		GenericModelHelper.findProperty("process deduced by", process.getModel().getProperty(), true)
				.setValue(tableProp.toString());
	}

	// --------------------------------------------------------------
	public static void setIndicatorValuesOnProcess(Process process, HLIndicatorManager indicatorManager)
			throws Exception {
		// Only calculable processes get values; a process with declared inputs or a conditional
		// flow throws instead.
		if (isCalculable(process)) {
			for (Indicator indicator : indicatorManager.getIndicators().values()) {
				// Only indicators whose concept is the collaboration Function are aggregated here,
				// each interpreted over the whole process.
				if (indicator.getDefinition().getConcept().equals(GenericModelHelper.collab("Function"))) {
					GJaxbIndicatorValueType indicatorValue = indicatorManager.interpretFromNode(
							IndicatorManager.getId(indicator.getDefinition()), process, process, null, null);
					GenericModelHelper.findProperty(IndicatorManager.getId(indicator.getDefinition()),
							process.getModel().getProperty()).setValue(JSONJAXBContext.getInstance().marshallAnyElement(indicatorValue));
				}
			}
			// The sequence flows are checked after the values are written, so an unlinked flow
			// throws with the values already set.
			validProcess(process);
		} else {
			throw new Exception("Impossible to calculate indicators on process !!!");
		}
	}

	// --------------------------------------------------------------
	public static void setIndicatorValuesOnNestedProcess(Process process, HLIndicatorManager indicatorManager)
			throws Exception {
		// Built once, so the Function indicators are the same for every task at every nesting
		// level.
		List<Indicator> functionIndicators = indicatorManager.getIndicators().values().stream()
				.filter(i -> i.getDefinition().getConcept().equals(GenericModelHelper.collab("Function"))).toList();

		// Sub-process tasks are handled before the process's own aggregation at the end, so each
		// level reads the values of the level below.
		for (Task task : process.getTasks()) {
			if (task instanceof SubProcess_Task subProcessTask
					&& subProcessTask.getSubProcess() != null
					&& subProcessTask.getSubProcess().getTasks().length > 0) {

				Process subProcess = subProcessTask.getSubProcess();
				// setIndicatorValuesOnNestedProcess already aggregates the sub-process's
				// tasks ...
				setIndicatorValuesOnNestedProcess(subProcess, indicatorManager);
				// ... the task only reports that aggregate
				for (Indicator indicator : functionIndicators) {
					String indicatorId = IndicatorManager.getId(indicator.getDefinition());
					GJaxbProperty aggregate = GenericModelHelper.findProperty(indicatorId,
							subProcess.getModel().getProperty());
					// A sub-process without a value for an indicator leaves the task's property
					// untouched.
					if (aggregate != null && aggregate.getValue() != null) {
						GenericModelHelper.findProperty(indicatorId, task.getModel().getProperty(), true)
								.setValue(aggregate.getValue());
					}
				}
			} else {
				for (Indicator indicator : functionIndicators) {
					// A task without value gets a default theoric value; a task without
					// simulated value (other than a wait task) is evaluated on its function.
					String indicatorId = IndicatorManager.getId(indicator.getDefinition());
					// The property is fetched with the creating flag so a default can be written
					// into it.
					GJaxbProperty property = GenericModelHelper.findProperty(indicatorId,
							task.getModel().getProperty(), true);
					GJaxbIndicatorValueType value = null;
					// a malformed value is ignored and replaced by the default
					try {
						// A blank property counts as missing, and a value that fails to parse is
						// logged and also replaced by the default.
						value = property.getValue() != null && !property.getValue().isBlank()
								? IndicatorValueHelper.parseIndicatorValue(property.getValue()) : null;
					} catch (Exception e) {
						LOG.warn("indicator '{}' of the task {} ignored: {}", indicatorId, task.getName(), e.getMessage());
					}
					if (value == null) {
						value = new GJaxbIndicatorValueType();
						value.setTheoricValue(new GJaxbTheoricValue());
						// The default is a theoric precise 0, except for Function:duration, which
						// takes the Sleep delay of the task in seconds.
						value.getTheoricValue().setPrecise(
								"Function:duration".equals(indicatorId) ? sleepSeconds(task) : 0f);
						property.setValue(Indicator.toString(value));
					}
					// Any task without a simulated value is evaluated on its function, including
					// tasks that just got the default; wait tasks never are.
					if (value.getSimulatedValue() == null && !WaitTasks.isWaitTask(task)) {
						indicatorManager.evaluateIndicatorOnTask(indicator, task);
					}
				}
			}
		}
		// Runs last, once every task at every level has a value, and throws when this process is
		// not calculable.
		setIndicatorValuesOnProcess(process, indicatorManager);
	}

	/**
	 * the delay in seconds of a Sleep task (operation + 'time in ms'); 0 for the
	 * other tasks or an unreadable delay
	 */
	private static float sleepSeconds(Task task) {
		// Only tasks whose operation property is exactly "Sleep" and that have a "time in ms"
		// value are read.
		GJaxbProperty operation = GenericModelHelper.findProperty("operation", task.getModel().getProperty());
		GJaxbProperty time = GenericModelHelper.findProperty("time in ms", task.getModel().getProperty());
		if (operation != null && "Sleep".equals(operation.getValue())
				&& time != null && time.getValue() != null) {
			try {
				// Milliseconds become seconds: "2500" gives 2.5; a value that is not an integer
				// gives 0.
				return Long.parseLong(time.getValue().trim()) / 1000f;
			} catch (NumberFormatException e) {
				return 0f;
			}
		}
		return 0f;
	}

	// ---------------------------------------------------------------------------------------------------------
	/**
	 * update statistics on campaign from a new received CampaignSolution
	 * 
	 * @param campaign
	 * @param solution
	 * @throws Exception
	 */
	public static void updateStatistic(GJaxbCampaign campaign, GJaxbCampaignSolution solution)
			throws Exception {

		// Null counters are set to 0 first, so the increments below never read null.
		if (campaign.getNumberOfSuccessfulSolution() == null) {
			campaign.setNumberOfSuccessfulSolution(0);
		}
		if (campaign.getNumberOfFailureSolution() == null) {
			campaign.setNumberOfFailureSolution(0);
		}

		// A first run counts as achieved and as a success or a failure: with 3 achieved, 2
		// successes and 1 failure, a new success gives 4, 3 and 1.
		if (!solution.isRetry()) {
			campaign.setNumberOfSolutionAchieved(campaign.getNumberOfSolutionAchieved() + 1);
			if (solution.isSuccess()) {
				campaign.setNumberOfSuccessfulSolution(campaign.getNumberOfSuccessfulSolution() + 1);
			} else {
				campaign.setNumberOfFailureSolution(campaign.getNumberOfFailureSolution() + 1);
			}
		} else {
			// A retry changes nothing unless it succeeds after a failed last run; then one failure
			// becomes a success, so 2 successes and 1 failure become 3 and 0, and the achieved
			// count stays.
			if (solution.isSuccess()) {
				if (!solution.isLastExecutionResultSuccess()) {
					campaign.setNumberOfSuccessfulSolution(campaign.getNumberOfSuccessfulSolution() + 1);

					campaign.setNumberOfFailureSolution(campaign.getNumberOfFailureSolution() - 1);
				}
			} 
		}

		// Metrics are updated for a success on a first run or on a retry that follows a failure;
		// failures and repeated successes leave them alone.
		if (solution.isSuccess()) {
			if (!solution.isRetry()
					|| (solution.isRetry() && !solution.isLastExecutionResultSuccess())) {

				if (campaign.getStatistic() == null) {
					campaign.setStatistic(new GJaxbStatistic());
				}

				// update number-based metrics
				for (GJaxbStatistic.StatisticMetric numMetric : campaign.getStatistic().getStatisticMetric()) {

					// found the corresponding indicator
					for (GJaxbIndicator indicator : solution.getIndicator()) {
						// Metrics and indicators are paired by exact name, so only indicators that
						// have a metric of the same name are counted.
						if (indicator.getName().equals(numMetric.getName())) {
							// get infos from simulated value one float or range of floats

							Float min = null;
							Float max = null;
							Float average = null;
							// A precise value gives equal min, max and average; ranges give the
							// first range's min and the last range's max.
							if (indicator.getIndicatorValue().getSimulatedValue() != null
									&& indicator.getIndicatorValue().getSimulatedValue().isSetPrecise()) {
								min = indicator.getIndicatorValue().getSimulatedValue().getPrecise();
								max = indicator.getIndicatorValue().getSimulatedValue().getPrecise();
								average = indicator.getIndicatorValue().getSimulatedValue().getPrecise();
							} else if (indicator.getIndicatorValue().getSimulatedValue() != null
									&& indicator.getIndicatorValue().getSimulatedValue().isSetRanges()
									&& !indicator.getIndicatorValue().getSimulatedValue().getRanges().isEmpty()) {
								min = indicator.getIndicatorValue().getSimulatedValue().getRanges().getFirst().getMin();
								max = indicator.getIndicatorValue().getSimulatedValue().getRanges()
										.get(indicator.getIndicatorValue().getSimulatedValue().getRanges().size() - 1)
										.getMax();
								// The average of a range here is the middle of its first range's
								// minimum and its last range's maximum. For example, ranges [1,3]
								// and [4,6] give min 1, max 6 and average 3.5.
								average = (min + max) / 2;
							}

							if (average != null) {

								// The first value seeds min and max, and the average starts at 0
								// before this value is added.
								if (!numMetric.isSetMin()) {
									numMetric.setMin(min);
								}
								if (!numMetric.isSetMax()) {
									numMetric.setMax(max);
								}
								if (!numMetric.isSetAverage()) {
									numMetric.setAverage(0.f);
								}

								// Min and max only widen: after values 0.8 then 0.6, the metric
								// holds min 0.6 and max 0.8.
								if (min != null && min < numMetric.getMin()) {
									numMetric.setMin(min);
								}
								if (max != null && max > numMetric.getMax()) {
									numMetric.setMax(max);
								}
								// Each counted solution adds its value to the average field, so
								// after 0.8 and 0.6 it holds 1.4, the running total.
								numMetric.setAverage(numMetric.getAverage() + average);
								numMetric.setUnit(indicator.getUnit());
							}
						}
					}
				}

				// update metrics (if first simulation, use it result)
				if (solution.getDeductionAnalyticReport() != null
						&& solution.getDeductionAnalyticReport().getSimulationResults() != null) {
					// Process indicators from the report only add metrics the campaign lacks,
					// seeded from their precise value; existing metrics are not changed here.
					for (GJaxbIndicator metric : solution.getDeductionAnalyticReport().getSimulationResults()
							.getSimulationOutputByProcess().getIndicator()) {
						// An indicator without value aborts the update with the solution name and
						// campaign id in the message.
						if (metric.getIndicatorValue() == null) {
							throw new Exception("No indicator value corresponding for : " + metric.getName()
									+ " Solution " + solution.getName() + "  campaign " + solution.getCampaignId());
						}

						// NOTE min and max can be directly set from report
						GJaxbStatistic.StatisticMetric numMetric = null;
						// The lookup and the add happen under the metric list's lock, so two
						// callers sharing a campaign cannot both add the same missing metric.
						synchronized (campaign.getStatistic().getStatisticMetric()) {
							numMetric = findStatisticMetric(metric.getName(),
									campaign.getStatistic().getStatisticMetric());
							if (numMetric == null) {
								// add this new metric for results
								numMetric = new GJaxbStatistic.StatisticMetric();
								numMetric.setName(metric.getName());
								numMetric.setMin(metric.getIndicatorValue().getSimulatedValue().getPrecise());
								numMetric.setMax(metric.getIndicatorValue().getSimulatedValue().getPrecise());
								numMetric.setAverage(0.f);
								campaign.getStatistic().getStatisticMetric().add(numMetric);
							}
						}
					}
				}
			}
		}
	}

	// --------------------------------------------------------------
	public static GJaxbStatistic.StatisticMetric findStatisticMetric(String name, List<GJaxbStatistic.StatisticMetric> metrics) {
		// Returns the first metric with an equal name, or null; the name must not be null.
		for (GJaxbStatistic.StatisticMetric metric : metrics) {
			if (name.equals(metric.getName())) {
				return metric;
			}
		}
		return null;
	}

	/**
	 * Retrieve labels/values of set objective selection
	 * 
	 * @return the labels/values (Js array)
	 */
	public abstract String getJavascriptFunction();

	/**
	 * Retrieve global parameters
	 * 
	 * @return the parameters (JSON object)
	 */
	public abstract JSONObject getJavascriptFunctionParameters();

	/**
	 * Retrieve Description
	 * 
	 * @return the description
	 */
	public abstract String getDescription();

}
