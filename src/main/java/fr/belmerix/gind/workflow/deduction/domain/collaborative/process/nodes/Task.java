/*
 * Wraps a generic-model node of collaborative type Task and builds that node from a function and
 * the objective it plans for. The static createTask fills a fresh node in a fixed order: id,
 * status and color, the type and operation taken from the function, cloned function properties,
 * indicator values, and a Created_By edge to the function that records the objective and the
 * impacted assets. It also reads each impacted asset through the CoreGov client to decide where
 * the task stands and what kind of place it is. A Task instance holds scheduling data, consumed
 * and produced resource arrays, direct sequence flows and exception corrections, and exports all
 * of this with getGenericModel. Every constructor stores the instance as the node's "task" user
 * data, so code that holds only the node can find the Task again.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes;

import com.vividsolutions.jts.algorithm.CentroidArea;
import com.vividsolutions.jts.geom.Coordinate;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignConfiguration;
import fr.belmerix.gind.commons.utils.color.ColorHelper;
import fr.belmerix.gind.dsl.kpil.IndicatorManager;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.FaultMessage;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpact;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpactedInstance;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbMultiLines;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbSimulatedValue;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbLineDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.IndicatorValueHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.models.generic.modeler.utils.GeometryHelper;
import fr.belmerix.gind.models.generic.modeler.utils.geoloc.trajectory.AssetAccess;
import fr.belmerix.gind.models.generic.modeler.utils.geoloc.trajectory.TrajectoryObstacle;
import fr.belmerix.gind.rio.PluginCollaborativeModel;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.deduction.ProcessDeductionHelper;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Actor;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Asset;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Resource;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.ConceptResources;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.ResourcesManagementArray;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.StockChain;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Problem;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Exception_Flow;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Sequence_Flow;
import fr.belmerix.gind.workflow.utils.indicators.HLIndicatorManager;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node in the inherited model field is the source of truth for the name, the indicators and
 * the place. The Java fields below hold only what the node does not carry: links to other model
 * objects and scheduling data.
 */
public class Task extends AbstractProcessGraphModel<Task> {
	private static Logger LOG = LoggerFactory.getLogger(Task.class.getName());

	private Function function = null;
	private Plans objectivePlans = null;
	/**
	 * Starts at 0 and changes only through the full constructor or setPriority.
	 */
	private Float priority = 0f;

	private LocalDateTime expectedStart;
	private LocalDateTime expectedEnd;
	private LocalDateTime expectedLatestEnd;

	private Actor<?> assignedActor = null;
	/**
	 * Both arrays stay null unless the full constructor got non-null objectivePlans or a setter
	 * filled them. copy() calls copy() on both, so a task needs them set before it is copied.
	 */
	private ResourcesManagementArray consumes = null;
	private ResourcesManagementArray produces = null;

	/**
	 * These three lists are handed out live by their getters, and nothing in this class fills
	 * them, so callers own their contents.
	 */
	private List<Task> prerequisites = new ArrayList<>();
	private List<Task> postrequisites = new ArrayList<>();
	private List<Task> parallelTasks = new ArrayList<>();

	/**
	 * Flows are kept in insertion order. The add methods reject any flow whose ends match one
	 * already stored, judged by sameEnds rather than by identity.
	 */
	private List<Sequence_Flow> directPredecessors = new ArrayList<>();
	private List<Sequence_Flow> directSuccessors = new ArrayList<>();

	private boolean isMainTask = false;
	/**
	 * Lazy cache of the theoric part of the "Function:duration" indicator on the node. getDuration
	 * reads it and setDuration writes both the cache and the node.
	 */
	private GJaxbTheoricValue duration = null;
	private GJaxbCampaignConfiguration potentialitiesManagementForOneSolution = null;
	/**
	 * Maps each exception flow to the subprocess that handles it. getGenericModel exports every
	 * pair, and copy() puts the same entry objects into the copy's map.
	 */
	private Map<Exception_Flow, SubProcess_Task> tryCatchCorrections = new HashMap<>();

	// where the task happens, written on the task node by createTask
	private static final String ALTITUDE_3D_PROPERTY = "3D altitude";
	public static final String PLACE_KIND_PROPERTY = "place kind";
	public static final String PLACE_OUTLINE_PROPERTY = "place outline";
	public static final String PLACE_ID_PROPERTY = "place id";

	public static final String PLACE_NAME_PROPERTY = "place name";
	public static final String PLACE_PERSONS_PROPERTY = "place persons";

	/**
	 * Kinds written to PLACE_KIND_PROPERTY. ITEM is the default: a point or circle whose access is
	 * neither Open nor Closed, or an area where equipment was found. AREA is used only for a
	 * polygon with no equipment and neither access value.
	 */
	public static final String PLACE_ITEM = "ITEM";
	public static final String PLACE_AREA = "AREA";
	public static final String PLACE_CLOSED = "CLOSED_AREA";
	public static final String PLACE_OPEN = "OPEN_AREA";

	/**
	 * Wraps an existing node without a function or plans. The duration is read from the node right
	 * away, and the plans, function and resource arrays stay null until something sets them.
	 */
	public Task(GJaxbNode model, GJaxbCampaignConfiguration potentialitiesManagementForOneSolution, UsecaseModelManager ucm)
			throws Exception {
		super(model, ucm);
		model.setUserData("task", this);
		this.potentialitiesManagementForOneSolution = potentialitiesManagementForOneSolution;
		// If the node has no "Function:duration" property the cache stays null, and the next
		// getDuration call tries again.
		getDuration();
	}

	/** Create a new Task object and setup all of its details */
	public Task(String name, Float priority, Function function, Plans objectivePlans, boolean mainTask,
			GJaxbCampaignConfiguration potentialitiesManagementForOneSolution) throws Exception {
		// The node has to be built before the super constructor runs, so everything it needs is
		// computed inline. The objective and its impacted assets are passed only when
		// objectivePlans is not null. The function must not be null, because its use-case manager
		// supplies the core client and the collaboration.
		this(createDefaultTaskNode(name, function, objectivePlans != null ? objectivePlans.getObjective() : null,
				objectivePlans != null ? Task.getAssetsOrRolesImpactedByProblem(objectivePlans.getObjective()) : null,
				mainTask, getIndicatorManager(function)), potentialitiesManagementForOneSolution,
				function.getUcManager());
		// These fields are set only after the node exists. setMainTask also writes "mainTask" onto
		// the node, because the node is what gets exported.
		this.priority = priority;
		this.function = function;
		this.objectivePlans = objectivePlans;
		setMainTask(mainTask);

		if (objectivePlans != null) {
			// Only the edge type reaches the array config. The null actor, the function and the
			// objective passed here are not read by the helper.
			consumes = createsResourcesFromAssignedActorAndFunctionAndObjective(GenericModelHelper.collab("Consumes"), null,
					function, objectivePlans.getObjective());
			produces = createsResourcesFromAssignedActorAndFunctionAndObjective(GenericModelHelper.collab("Produces"), null,
					function, objectivePlans.getObjective());

			// Gathers the resources consumed by every problem of the objective, so the task name
			// can list them.
			List<Resource<?>> rscConsumedByObj = new ArrayList<Resource<?>>();
			for (Problem<?> pb : objectivePlans.getObjective().getProblemConcerned()) {
				rscConsumedByObj.addAll(pb.getConsumes().getResources());
			}

			// Check that name task does not already contain consumed resources
			String taskName = getName();
			// Drops everything from the last "[", so a name that already carries a resource list
			// is not given a second one. For example "Repair [R1]" is cut back to "Repair ".
			if (taskName.contains("[")) {
				taskName = taskName.substring(0, taskName.lastIndexOf("["));
			}

			// The list is never null here. Its toString gives the bracketed form, so "Repair" plus
			// resources R2 and R3 becomes "Repair [R2, R3]", where each entry is the resource's
			// own toString.
			if (rscConsumedByObj != null && !rscConsumedByObj.isEmpty()) {
				setName(taskName + " " + rscConsumedByObj);
			} else {
				setName(taskName);
			}

		}

		/**
		 * On recopie les impacts de l'objectif sur la tâche (par defaut les attributs
		 * ont la même valeur)
		 */
		if (objectivePlans != null && objectivePlans.getObjective() != null) {
			/** Les assets impactés par le problems */
			for (Map.Entry<AbstractNodeModel<?>, List<GJaxbImpact>> assetsImpactedByProblem : objectivePlans.getObjective()
					.getAssetsOrRolesImpactedByProblem().entrySet()) {
				/**
				 * Les assets (réellement existant) sur lesquels je m'execute et dont l'impact
				 * est dur moi !
				 */
				for (Map.Entry<Asset<?>, List<GJaxbImpact>> impactsCausedByAssetsOnFunction : function
						.getImpactsCausedByAssetsOnFunction().entrySet()) {
					/**
					 * Si l'asset caractérisé par l'impact est le même que celui impacté par le
					 * problem je prend son impact et le recopie sur la task.
					 */
					if (impactsCausedByAssetsOnFunction.getKey().getId().equals(assetsImpactedByProblem.getKey().getId())) {
						/** J'applique toutes les contraintes sur la tâche courante */
						for (GJaxbImpact impact : impactsCausedByAssetsOnFunction.getValue()) {
							// Assets are matched by id, not by object. Impacts are applied to the
							// node one after another and compound. For example, a theoric precise
							// 10 with "+" 5 and then "*" 2 ends at 30.
							addImpactOnTheoricValue(this, impact);
						}

					}
				}
			}
		}

		// getDuration reads the node only while the cache is null. If the delegated constructor
		// already cached a duration, the impacts applied above do not change the value returned
		// here. The full constructor is also the only one that registers the task with the
		// use-case manager.
		getDuration();

		// Mis à jour dans le ucManager
		ucManager.addAll(this);
	}

	/** Set the name all other fields are empty except status */
	protected Task(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		// Builds a bare named node with only the given status. Function, plans, resources and
		// duration all stay unset.
		super(name, status, ucm);
		model.setUserData("task", this);
	}

	/**
	 * Unlike the public node constructor, this one does not read the duration from the node.
	 */
	protected Task(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
		model.setUserData("task", this);
	}

	/**
	 * Takes the manager from the function's use-case manager, so the function must not be null.
	 */
	public static HLIndicatorManager getIndicatorManager(Function function) throws Exception {
		return function.getUcManager().getIndicatorManager();
	}

	public ResourcesManagementArray getConsumes() {
		return consumes;
	}

	public ResourcesManagementArray getProduces() {
		return produces;
	}

	public void setConsumes(ResourcesManagementArray consumes) {
		this.consumes = consumes;
	}

	public void setProduces(ResourcesManagementArray produces) {
		this.produces = produces;
	}

	/**
	 * Reads the indicator named by the impact from the task node, applies the impact's operator,
	 * and writes the result back as indicator JSON. The task node must already have that property.
	 * An operator other than "+", "-", "*" or "/" leaves the value unchanged, but the property is
	 * still rewritten.
	 */
	public static void addImpactOnTheoricValue(Task requisiteTask, GJaxbImpact impactedValue) throws Exception {

		// On va regarder quel proprieté est concerné
		String indicatorName = impactedValue.getPropertyName();
		String operator = impactedValue.getOperator();
		GJaxbIndicatorValueType impactedIndicatorValue = impactedValue.getIndicatorValue();

		/** Je recupere la même proprieté sur le noeuf current task */
		GJaxbIndicatorValueType currentTaskIndicatorValue = IndicatorValueHelper
				.parseIndicatorValue(GenericModelHelper.findProperty(indicatorName, requisiteTask.getModel().getProperty())
						.getValue());

		// The impact takes the precise value when one is set, otherwise the max of the last range.
		// For example, ranges [1,3] and [5,8] give an impact of 8.
		Float impactValue = 0f;
		/** Je calcul la valeur de mon impact: le précis, sinon le max du dernier intervalle */
		if (impactedIndicatorValue.getTheoricValue().isSetPrecise()) {
			impactValue = impactedIndicatorValue.getTheoricValue().getPrecise();
		} else {
			impactValue = impactedIndicatorValue.getTheoricValue().getRanges()
					.get(impactedIndicatorValue.getTheoricValue().getRanges().size() - 1).getMax();
		}

		// For a task value held as ranges, only the first range is shifted and the others stay as
		// they were. For example, first range [5,9] with "-" 2 becomes [3,7].
		if (operator.equals("+")) {
			/** si la valeur courant est un precis ! */
			if (currentTaskIndicatorValue.getTheoricValue().isSetPrecise()) {
				currentTaskIndicatorValue.getTheoricValue()
						.setPrecise(currentTaskIndicatorValue.getTheoricValue().getPrecise() + impactValue);
			} else {
				currentTaskIndicatorValue.getTheoricValue().getRanges().getFirst()
						.setMin(currentTaskIndicatorValue.getTheoricValue().getRanges().getFirst().getMin() + impactValue);
				currentTaskIndicatorValue.getTheoricValue().getRanges().getFirst()
						.setMax(currentTaskIndicatorValue.getTheoricValue().getRanges().getFirst().getMax() + impactValue);
			}
		} else if (operator.equals("-")) {
			/** si la valeur courant est un precis ! */
			if (currentTaskIndicatorValue.getTheoricValue().isSetPrecise()) {
				currentTaskIndicatorValue.getTheoricValue()
						.setPrecise(currentTaskIndicatorValue.getTheoricValue().getPrecise() - impactValue);
			} else {
				currentTaskIndicatorValue.getTheoricValue().getRanges().getFirst()
						.setMin(currentTaskIndicatorValue.getTheoricValue().getRanges().getFirst().getMin() - impactValue);
				currentTaskIndicatorValue.getTheoricValue().getRanges().getFirst()
						.setMax(currentTaskIndicatorValue.getTheoricValue().getRanges().getFirst().getMax() - impactValue);
			}
		} else if (operator.equals("*")) {
			/** si la valeur courant est un precis ! */
			if (currentTaskIndicatorValue.getTheoricValue().isSetPrecise()) {
				currentTaskIndicatorValue.getTheoricValue()
						.setPrecise(currentTaskIndicatorValue.getTheoricValue().getPrecise() * impactValue);
			} else {
				currentTaskIndicatorValue.getTheoricValue().getRanges().getFirst()
						.setMin(currentTaskIndicatorValue.getTheoricValue().getRanges().getFirst().getMin() * impactValue);
				currentTaskIndicatorValue.getTheoricValue().getRanges().getFirst()
						.setMax(currentTaskIndicatorValue.getTheoricValue().getRanges().getFirst().getMax() * impactValue);
			}
		} else if (operator.equals("/")) {
			/** si la valeur courant est un precis ! */
			if (currentTaskIndicatorValue.getTheoricValue().isSetPrecise()) {
				// This is float division, so an impact of 0 gives Infinity or NaN rather than an
				// exception.
				currentTaskIndicatorValue.getTheoricValue()
						.setPrecise(currentTaskIndicatorValue.getTheoricValue().getPrecise() / impactValue);
			} else {
				currentTaskIndicatorValue.getTheoricValue().getRanges().getFirst()
						.setMin(currentTaskIndicatorValue.getTheoricValue().getRanges().getFirst().getMin() / impactValue);
				currentTaskIndicatorValue.getTheoricValue().getRanges().getFirst()
						.setMax(currentTaskIndicatorValue.getTheoricValue().getRanges().getFirst().getMax() / impactValue);
			}
		}

		/** On remplace la valeur de mon noeud courant à l'identique ! */
		GenericModelHelper.findProperty(indicatorName, requisiteTask.getModel().getProperty())
				.setValue(IndicatorValueHelper.toIndicatorJSON(currentTaskIndicatorValue));

	}

	/**
	 * Turns the objective's problem-impact map into one impacted instance per asset or role,
	 * builds the node through createTask with no actor, then overwrites the name that createTask
	 * derived from the function.
	 */
	private static GJaxbNode createDefaultTaskNode(String name, Function function, Objective objective,
			Map<AbstractNodeModel<?>, List<GJaxbImpact>> assetsImpactedByProblem, boolean isMain,
			HLIndicatorManager indicatorManager) throws Exception {

		List<GJaxbImpactedInstance> impactedAssets = new ArrayList<GJaxbImpactedInstance>();

		if (assetsImpactedByProblem != null) {
			for (Map.Entry<AbstractNodeModel<?>, List<GJaxbImpact>> assetImpactedByProblem : assetsImpactedByProblem
					.entrySet()) {
				GJaxbImpactedInstance impactedAsset = new GJaxbImpactedInstance();
				impactedAsset.setInstance(new GJaxbImpactedInstance.Instance());
				impactedAsset.getInstance().setId(assetImpactedByProblem.getKey().getId());
				impactedAsset.getInstance().setName(assetImpactedByProblem.getKey().getName());
				AbstractNodeModel<?> impactedNode = assetImpactedByProblem.getKey();
				// Prefers the type of the wrapped node model, and falls back to the model object's
				// own type when it has no node.
				impactedAsset.getInstance()
						.setType(impactedNode.getModel() != null ? impactedNode.getModel().getType() : impactedNode.getType());
				// A null impact list still yields an impacted instance, so the asset can still
				// give the task its place.
				if (assetImpactedByProblem.getValue() != null) {
					impactedAsset.getImpact().addAll(assetImpactedByProblem.getValue());
				}
				impactedAssets.add(impactedAsset);
			}
		}

		// The actor is null, so assignActorToTask only makes sure the broken-edge container exists
		// and adds no Assigned_To edge.
		GJaxbNode taskNode = createTask(function, objective, null, impactedAssets,
				indicatorManager, function.getUcManager().getCoreClient(), function.getUcManager().getCollaborationName(),
				function.getUcManager().getKnowledgeSpaceName(), isMain);

		// On définit le nom de la Task incluant la condition de de sa fonction ayant
		// validé l'objectif
		GenericModelHelper.findProperty("name", taskNode.getProperty(), true).setValue(name);
		return taskNode;
	}

	/**
	 * Builds a complete Task node without saving it, and reads assets from CoreGov along the way.
	 * When function is null, the type, properties, Created_By edge and geolocation steps are all
	 * skipped. An unknown Mediation operation, a function with no "type" property, or an asset
	 * shape that is not a point, polygon or circle aborts with an exception.
	 */
	public static GJaxbNode createTask(Function function, Objective objective, Actor<?> groupOrPersonOrGood,
			List<GJaxbImpactedInstance> impactedAssets, HLIndicatorManager indicatorManager, CoreGov coreGov,
			String currentCollaborationName, String currentKnowledgeSpaceName, boolean isMain) throws Exception {

		GJaxbNode task = new GJaxbNode();
		// The id is based on a random UUID, so every call yields a distinct node even for the same
		// function and objective.
		task.setId("task_" + UUID.randomUUID().toString());
		task.setType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Task"));
		task.getStatus().add(GJaxbStatusType.ACTIVE);
		GenericModelHelper.findProperty("nature", task.getProperty(), true).setValue("Functional");

		// Create random color
		String randomColor = ColorHelper.getBrigtherColorCache(objective != null ? objective.getId() : task.getId());
		GenericModelHelper.findProperty("color", task.getProperty(), true).setValue(randomColor);

		// Create color task from objective if it exists in the concept properties
		if (objective != null) {
			GJaxbProperty predefinedColor = GenericModelHelper.findProperty("color", objective.getModel().getProperty());
			if (predefinedColor != null && predefinedColor.getValue() != null
					&& !predefinedColor.getValue().trim().isEmpty()) {
				GenericModelHelper.findProperty("color", task.getProperty(), true).setValue(predefinedColor.getValue());
			}
		}

		// Si on associe une fonction et que celle-ci un assigné_to => la task est
		// assigné à la même chose
		if (function != null) {
			GJaxbProperty type = GenericModelHelper.findProperty("type", function.getModel().getProperty());
			if (type == null) {
				throw new Exception("type property not defined on function: " + function.getName());
			} else {
				// Human and Computer tasks copy the type and go through actor assignment.
				// Mediation tasks copy the type and the operation. Any other type value leaves the
				// task without a "type" property.
				if (type.getValue().equals("Human")) {
					GenericModelHelper.findProperty("type", task.getProperty(), true).setValue("Human");
					assignActorToTask(groupOrPersonOrGood, task, coreGov, currentCollaborationName,
							currentKnowledgeSpaceName);
				} else if (type.getValue().equals("Computer")) {
					GenericModelHelper.findProperty("type", task.getProperty(), true).setValue("Computer");
					assignActorToTask(groupOrPersonOrGood, task, coreGov, currentCollaborationName,
							currentKnowledgeSpaceName);
				} else if (type.getValue().equals("Mediation")) {
					GenericModelHelper.findProperty("type", task.getProperty(), true).setValue("Mediation");
					GJaxbProperty operation = GenericModelHelper.findProperty("operation", function.getModel().getProperty());

					// A Mediation function must carry an "operation" property. Only the listed
					// values are accepted; "Sleep" also copies "time in ms", and "Wait Until"
					// copies the wait properties through WaitTasks.
					if (operation.getValue().equals("Update Instances")) {
						GenericModelHelper.findProperty("operation", task.getProperty(), true).setValue("Update Instances");
					} else if (operation.getValue().equals("Query Instances")) {
						GenericModelHelper.findProperty("operation", task.getProperty(), true).setValue("Query Instances");
					} else if (operation.getValue().equals("Assignment")) {
						GenericModelHelper.findProperty("operation", task.getProperty(), true).setValue("Assignment");
					} else if (operation.getValue().equals("Mail")) {
						GenericModelHelper.findProperty("operation", task.getProperty(), true).setValue("Mail");
					} else if (operation.getValue().equals("Empty")) {
						GenericModelHelper.findProperty("operation", task.getProperty(), true).setValue("Empty");
					} else if (operation.getValue().equals("Breakpoint")) {
						GenericModelHelper.findProperty("operation", task.getProperty(), true).setValue("Breakpoint");
					} else if (operation.getValue().equals("Sleep")) {
						GenericModelHelper.findProperty("operation", task.getProperty(), true).setValue("Sleep");
						GenericModelHelper.findProperty("time in ms", task.getProperty(), true)
								.setValue(GenericModelHelper.findProperty("time in ms", function.getModel().getProperty()).getValue());
					} else if (operation.getValue().equals("Wait Until")) {
						GenericModelHelper.findProperty("operation", task.getProperty(), true).setValue("Wait Until");
						WaitTasks.copyWaitProperties(function.getModel(), task);
					} else {
						throw new Exception("Operation unknown: " + operation);
					}

				}
			}
		}

		// On définit le nom de la Task incluant la condition de de sa fonction ayant
		// validé l'objectif
		GJaxbProperty taskName = GenericModelHelper.findProperty("name", task.getProperty(), true);

		// Set function name
		if (function != null) {
			taskName.setValue(function.getName());
		}

		// Case particular to add objective name case for move to function
		if (taskName.getValue() != null && taskName.getValue().trim().equals("Move to") && objective != null) {
			String objs = "[";

			objs += objective.getName();

			objs += "]";
			taskName.setValue(taskName.getValue() + " objectives '" + objs + "'");
		}

		// Description, produces, consumes and requires are cloned, so edits on the task do not
		// reach the function's properties. The input and output declarations are converted into
		// "Input Properties" and "Output Properties" by ProcessDeductionHelper.
		if (function != null) {
			// Cloning de quelques propriétés pertinentes...
			if (GenericModelHelper.findProperty("description", function.getModel().getProperty()) != null) {
				task.getProperty().add(GenericModelHelper.clone(
						GenericModelHelper.findProperty("description", function.getModel().getProperty()), GJaxbProperty.class));
			}
			if (GenericModelHelper.findProperty("Input Variables Declaration", function.getModel().getProperty()) != null) {
				task.getProperty().add(ProcessDeductionHelper.getInstance().createTaskPropertiesToFunctionMetaProperties(
						"Input Variables Declaration", function.getModel(), "Input Properties"));
			}
			if (GenericModelHelper.findProperty("Output Variables Declaration", function.getModel().getProperty()) != null) {
				task.getProperty().add(ProcessDeductionHelper.getInstance().createTaskPropertiesToFunctionMetaProperties(
						"Output Variables Declaration", function.getModel(), "Output Properties"));
			}

			if (GenericModelHelper.findProperty("produces", function.getModel().getProperty()) != null) {
				task.getProperty().add(GenericModelHelper.clone(
						GenericModelHelper.findProperty("produces", function.getModel().getProperty()), GJaxbProperty.class));
			}

			if (GenericModelHelper.findProperty("consumes", function.getModel().getProperty()) != null) {
				task.getProperty().add(GenericModelHelper.clone(
						GenericModelHelper.findProperty("consumes", function.getModel().getProperty()), GJaxbProperty.class));
			}

			if (GenericModelHelper.findProperty("requires", function.getModel().getProperty()) != null) {
				task.getProperty().add(GenericModelHelper.clone(
						GenericModelHelper.findProperty("requires", function.getModel().getProperty()), GJaxbProperty.class));
			}

			// ConceptResources gets an empty list instead of null, so it can always iterate the
			// assets.
			ConceptResources.resolveOnTask(task, impactedAssets != null ? impactedAssets : List.of(),
					function.getUcManager());
		}

		// Setting indicators to task (override) only for this fonction (because others
		// properties are overrided)
		/** Indicator impacts are backuped on node */
		if (indicatorManager != null) {
			// Only indicators defined on the collaborative Function concept are written. Each
			// value comes from the function, or a default when the function has none, and is
			// stored as JSON under the indicator id.
			for (Indicator indicator : indicatorManager.getIndicators().values()) {
				if (indicator.getDefinition().getConcept().equals(GenericModelHelper.collab("Function"))) {
					GJaxbIndicatorValueType indicatorValue = function.getIndicatorValue(IndicatorManager.getId(indicator.getDefinition()));
					if (indicatorValue == null) {
						indicatorValue = AbstractNodeModel.createDefaultIndicatorValue(indicator);
					}
					
					// The simulated value is always replaced with a fresh one. A precise theoric
					// 12 gives a simulated precise 12; a value held only as ranges leaves the
					// simulated value empty.
					indicatorValue.setSimulatedValue(new GJaxbSimulatedValue());
					if(indicatorValue.isSetTheoricValue()&&indicatorValue.getTheoricValue().isSetPrecise()) {
						//we set simulated Value to default  
						indicatorValue.getSimulatedValue().setPrecise(indicatorValue.getTheoricValue().getPrecise());
					}
					
					GenericModelHelper.findProperty(IndicatorManager.getId(indicator.getDefinition()), task.getProperty(), true)
							.setValue(IndicatorValueHelper.toIndicatorJSON(indicatorValue));
				}
			}
		} else {
			LOG.warn("indicatorManager not found in createTask method!! No indicators set");
		}

		if (function != null) {
			// On ajoute l'edge entre Task et function
			GJaxbNode.BrokenEdges.BrokenEdge created_by = new GJaxbNode.BrokenEdges.BrokenEdge();
			created_by.setEdge(new GJaxbEdge());
			created_by.getEdge().setId("edge_" + UUID.randomUUID().toString());
			created_by.getEdge().setType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Created_By"));
			GenericModelHelper.findProperty("name", created_by.getEdge().getProperty(), true).setValue("created by");
			GenericModelHelper.findProperty("function name", created_by.getEdge().getProperty(), true)
					.setValue(function.getName());
			GenericModelHelper.findProperty("function type", created_by.getEdge().getProperty(), true)
					.setValue(function.getType().toString());

			if (objective != null) {
				// Gives a payload such as
				// [[{"name":"id","value":"o1"},{"name":"name","value":"Reach"}]]. A main task
				// stores it as "satisfies"; any other task stores it as "concerned_by".
				JSONArray satisfies = new JSONArray();
				JSONArray obj = new JSONArray();
				JSONObject id_obj = new JSONObject();
				id_obj.put("name", "id");
				id_obj.put("value", objective.getId());
				obj.put(id_obj);
				JSONObject name_obj = new JSONObject();
				name_obj.put("name", "name");
				name_obj.put("value", objective.getName());
				obj.put(name_obj);
				satisfies.put(obj);

				if (isMain) {
					GenericModelHelper.findProperty("satisfies", created_by.getEdge().getProperty(), true)
							.setValue(satisfies.toString());
				} else {
					GenericModelHelper.findProperty("concerned_by", created_by.getEdge().getProperty(), true)
							.setValue(satisfies.toString());
				}

			}
			// Each impacted asset is marshalled into the impacts payload and also read back to
			// decide where the task stands and which persons it involves.
			if (impactedAssets != null) {
				JSONArray impacts = new JSONArray();
				JSONArray obj = new JSONArray();
				// what the task is located on: the first located asset, replaced
				// once by a located non-person asset if it was a person
				String locatedOn = null;
				// every person involved in the task, in order of involvement
				Set<String> persons = new LinkedHashSet<>();
				for (GJaxbImpactedInstance impactedAsset : impactedAssets) {
					JSONObject impact_obj = new JSONObject();
					impact_obj.put("name", "impact");
					impact_obj.put("value",
							new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(impactedAsset)).toString());
					obj.put(impact_obj);

					// reading the impacted asset back
					if (impactedAsset != null && impactedAsset.getInstance() != null) {
						String assetNodeId = impactedAsset.getInstance().getId();
						GJaxbGetNode reqGet = new GJaxbGetNode();
						reqGet.setId(
								Neo4JId.createIdUsingCollaboration(assetNodeId, currentCollaborationName, currentKnowledgeSpaceName));
						// On précise l'espace de connaissance voulu
						reqGet.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
						// On place la collaboration
						reqGet.getSelectedKnowledgeSpace().setCollaborationName(currentCollaborationName);
						// On place la connaissance
						reqGet.getSelectedKnowledgeSpace().setKnowledgeName(currentKnowledgeSpaceName);
						GJaxbGetNodeResponse respGet = coreGov.getNode(reqGet);
						GJaxbNode asset = respGet.getNode();
						// A missing asset only logs a warning. With asset left null it adds no
						// person and cannot place the task, and the loop moves on.
						if (asset == null) {
							LOG.warn("Impacted asset {} ({}) not found in {}/{}: task '{}' left without its geolocation",
									assetNodeId, impactedAsset.getInstance().getName(), currentCollaborationName,
									currentKnowledgeSpaceName, function.getName());
						} else {
							// A non-person asset fixed onto a located person, within three hops,
							// is replaced by that person. The task then follows whoever carries
							// the asset.
							if (!isPerson(asset)) {
								GJaxbNode carrier = carrierOf(asset, coreGov, currentCollaborationName, currentKnowledgeSpaceName);
								LOG.debug("task '{}' at {}: carried by {}", function.getName(), asset.getId(),
										carrier != null ? carrier.getId() : "nobody");
								if (carrier != null) {
									asset = carrier;
								}
							}
						}

						// Persons are counted after carrier substitution, so a carried tool adds
						// its carrier's id.
						boolean person = isPerson(asset);
						if (person) {
							persons.add(Neo4JId.cleanId(asset.getId()));
						}

						// the first located asset places the task, a located good
						// replaces a person
						boolean better = locatedOn == null || ("PERSON".equals(locatedOn) && !person);
						// The first located asset places the task, and later assets can replace it
						// only when a person placed it and the new asset is not a person. Once a
						// good places the task, nothing replaces it. For example, with a person P
						// and then a free tool T, P places the task first and then T takes over.
						if (better && asset != null && asset.isSetGeolocation() && asset.getGeolocation().isSetItemView()) {
							locatedOn = person ? "PERSON" : "GOOD";

							// The line style comes from the first line definition in the Task
							// concept's meta geolocation, so the metamodel has to define one.
							GJaxbEffectiveConceptType taskMetaModel = EffectiveMetaModelPluginManager.getInstance()
									.getEffectiveMetaModelManagerFromContainer().getConceptByType(GenericModelHelper.collab("Task"));

							// The geolocation is rebuilt from scratch each time, so points from an
							// asset that was replaced are discarded.
							task.setGeolocation(new GJaxbNode.Geolocation());
							task.getGeolocation().getItemView().add(new GJaxbNode.Geolocation.ItemView());
							task.getGeolocation().getItemView().getFirst().setMultiLines(new GJaxbMultiLines());
							task.getGeolocation().getItemView().getFirst().getMultiLines().getLine().add(new GJaxbMultiLines.Line());
							task.getGeolocation().getItemView().getFirst().getMultiLines().getLine().getFirst()
									.setLineDefinition(new GJaxbLineDefinition());
							task.getGeolocation().getItemView().getFirst().getMultiLines().getLine().getFirst()
									.getLineDefinition()
									.setStrokeColor(taskMetaModel.getNodeMetaGeolocation().getMultiLinesDefinition()
											.getLineDefinition().getFirst().getStrokeColor());
							task.getGeolocation().getItemView().getFirst().getMultiLines().getLine().getFirst()
									.getLineDefinition()
									.setStrokeOpacity(taskMetaModel.getNodeMetaGeolocation().getMultiLinesDefinition()
											.getLineDefinition().getFirst().getStrokeOpacity());
							task.getGeolocation().getItemView().getFirst().getMultiLines().getLine().getFirst()
									.getLineDefinition()
									.setStrokeWidth(taskMetaModel.getNodeMetaGeolocation().getMultiLinesDefinition()
											.getLineDefinition().getFirst().getStrokeWidth());
							task.getGeolocation().getItemView().getFirst().getMultiLines().getLine().getFirst()
									.getLineDefinition()
									.setStrokeDashArray(taskMetaModel.getNodeMetaGeolocation().getMultiLinesDefinition()
											.getLineDefinition().getFirst().getStrokeDashArray());

							// An actor's color replaces the metamodel stroke color. Callers that
							// pass no actor keep the metamodel color.
							if (groupOrPersonOrGood != null) {
								String color = ColorHelper.getBrigtherColorCache(groupOrPersonOrGood.getId());

								task.getGeolocation().getItemView().getFirst().getMultiLines().getLine().getFirst()
										.getLineDefinition().setStrokeColor(color);
							}

							// Only the asset's first item view is used to place the task.
							GJaxbNode.Geolocation.ItemView assetItemView = asset.getGeolocation().getItemView().getFirst();

							// where the task stands: the point or circle center of
							// the asset, for an area the nearest equipment fixed
							// onto it or else its middle
							GJaxbPointType taskPoint = new GJaxbPointType();
							String placeKind = PLACE_ITEM;
							// Only the access values "Open" and "Closed" change the place kind;
							// any other value is treated as plain.
							String access = AssetAccess.of(asset, currentCollaborationName, currentKnowledgeSpaceName);
							if (assetItemView.isSetPoint()) {
								taskPoint.setLatitude(assetItemView.getPoint().getLatitude());
								taskPoint.setLongitude(assetItemView.getPoint().getLongitude());
								taskPoint.setAltitude(heightOf(asset, assetItemView.getPoint()));
								if ("Open".equals(access)) {
									placeKind = PLACE_OPEN;
								}
							} else if (assetItemView.isSetMultiPolygons()) {
								CentroidArea centroid = new CentroidArea();
								centroid.add(GeometryHelper.getInstance().extractGeometryFromGJaxbNode(asset).getFirst());
								Coordinate area = centroid.getCentroid();
								taskPoint.setLatitude(area.y);
								taskPoint.setLongitude(area.x);
								taskPoint.setAltitude(0.0);
								// no equipment is looked up in a closed area
								GJaxbPointType equipment = "Closed".equals(access) ? null
										: equipmentOf(asset, area, coreGov, currentCollaborationName, currentKnowledgeSpaceName);
								if (equipment != null) {
									taskPoint = equipment;
								} else if ("Open".equals(access)) {
									placeKind = PLACE_OPEN;
								} else {
									// mark the area and keep its outline
									placeKind = "Closed".equals(access) ? PLACE_CLOSED : PLACE_AREA;
									setPlaceOutline(task, asset);
								}
							} else if (assetItemView.isSetCircle()) {
								taskPoint.setLatitude(assetItemView.getCircle().getCenter().getLatitude());
								taskPoint.setLongitude(assetItemView.getCircle().getCenter().getLongitude());
								taskPoint.setAltitude(heightOf(asset, assetItemView.getCircle().getCenter()));
								if ("Open".equals(access)) {
									placeKind = PLACE_OPEN;
								} else if ("Closed".equals(access)) {
									placeKind = PLACE_CLOSED;
									setPlaceOutline(task, asset);
								}
							} else {
								throw new Exception("Not implemented !!!");
							}

							// the place of the task: kind, id and name of the asset
							GenericModelHelper.findProperty(PLACE_KIND_PROPERTY, task.getProperty(), true).setValue(placeKind);
							GenericModelHelper.findProperty(PLACE_ID_PROPERTY, task.getProperty(), true)
									.setValue(Neo4JId.cleanId(asset.getId()));
							GJaxbProperty assetName = GenericModelHelper.findProperty("name", asset.getProperty());
							if (assetName != null && assetName.getValue() != null && !assetName.getValue().isBlank()) {
								GenericModelHelper.findProperty(PLACE_NAME_PROPERTY, task.getProperty(), true)
										.setValue(assetName.getValue().trim());
							}

							// The start and the end are the same point object, added twice, so the
							// task line marks a single spot.
							GJaxbPointType startTaskPoint = taskPoint;
							GJaxbPointType endTaskPoint = taskPoint;

							task.getGeolocation().getItemView().getFirst().getMultiLines().getLine().getFirst().getPoint()
									.add(startTaskPoint);
							task.getGeolocation().getItemView().getFirst().getMultiLines().getLine().getFirst().getPoint()
									.add(endTaskPoint);
						}
					}
				}
				// LinkedHashSet keeps the first-seen order and drops repeats, so persons p1, p2
				// and p1 give "p1,p2".
				if (!persons.isEmpty()) {
					GenericModelHelper.findProperty(PLACE_PERSONS_PROPERTY, task.getProperty(), true)
							.setValue(String.join(",", persons));
				}
				// The impacts payload is an array holding one array of
				// {"name":"impact","value":<json>} entries, one entry per impacted asset.
				impacts.put(obj);

				// references can plural values [OBJ1, OBJ22] this the reason
				// why we use JSONArray
				GenericModelHelper.findProperty("impacts", created_by.getEdge().getProperty(), true)
						.setValue(impacts.toString());
			}
			// The broken-edge container may already exist from actor assignment, and is created
			// here only if it is missing.
			created_by.setSourceId(task.getId());
			created_by.setTargetId(function.getId());
			if (!task.isSetBrokenEdges()) {
				task.setBrokenEdges(new GJaxbNode.BrokenEdges());
			}
			task.getBrokenEdges().getBrokenEdge().add(created_by);

			// a task run by a machine belongs to it
			if (StockChain.isRunByMachine(function)) {
				// Only the first machine returned for the function gets the Belongs_To edge, which
				// targets the machine's cleaned id.
				GJaxbNode machine = StockChain.machines(function).get(0);
				GJaxbNode.BrokenEdges.BrokenEdge belongsTo = new GJaxbNode.BrokenEdges.BrokenEdge();
				belongsTo.setEdge(new GJaxbEdge());
				belongsTo.getEdge().setId("edge_" + UUID.randomUUID().toString());
				belongsTo.getEdge().setType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Belongs_To"));
				GenericModelHelper.findProperty("name", belongsTo.getEdge().getProperty(), true).setValue("belongs to");

				belongsTo.setSourceId(task.getId());
				belongsTo.setTargetId(Neo4JId.cleanId(machine.getId()));
				task.getBrokenEdges().getBrokenEdge().add(belongsTo);
			}
		}

		return task;
	}

	/**
	 * Copies the outline of the asset on the task model
	 */
	private static void setPlaceOutline(GJaxbNode task, GJaxbNode asset) {
		// Each outline corner becomes an [x, y] pair. For example, corners {2.1, 48.8} and {2.2,
		// 48.8} give [[2.1,48.8],[2.2,48.8]].
		JSONArray outline = new JSONArray();
		for (double[] corner : TrajectoryObstacle.fromNode(asset).outline()) {
			outline.put(new JSONArray().put(corner[0]).put(corner[1]));
		}
		GenericModelHelper.findProperty(PLACE_OUTLINE_PROPERTY, task.getProperty(), true)
				.setValue(outline.toString());
	}

	/**
	 * Returns the 3D altitude property value of the asset, or if not readable the
	 * altitude of the given point (0 if none)
	 */
	static Double heightOf(GJaxbNode asset, GJaxbPointType point) {
		// 3D height of the asset
		GJaxbProperty height = GenericModelHelper.findProperty(ALTITUDE_3D_PROPERTY, asset.getProperty());
		// "12.5" gives 12.5 and " 7 " is trimmed to 7.0. An unparsable value such as "high" falls
		// back to the point's altitude, for example 3.0, or to 0.0 when the point has none.
		try {
			if (height != null && height.getValue() != null && !height.getValue().isBlank()) {
				return Double.valueOf(height.getValue().trim());
			}
		} catch (NumberFormatException e) {
			// no readable altitude => the height of the geoposition
		}
		return point != null && point.isSetAltitude() ? point.getAltitude() : 0.0;
	}

	/**
	 * Returns true if node is typed Person or if node extends Person from metamodel
	 */
	private static boolean isPerson(GJaxbNode node) {
		// Compares local names only, ignoring namespaces, against the node's own type and the
		// entries of its extends list.
		return node != null && node.getType() != null
				&& ("Person".equals(node.getType().getLocalPart())
						|| node.getExtends().stream().anyMatch(parent -> "Person".equals(parent.getLocalPart())));
	}

	/**
	 * Walks Fixed_Onto edges from the asset (3 levels max) and returns the first
	 * Person reached if it has a geolocation, null otherwise or on error.
	 */
	private static GJaxbNode carrierOf(GJaxbNode asset, CoreGov coreGov, String currentCollaborationName,
			String currentKnowledgeSpaceName) {
		// The Cypher query follows one to three outgoing Fixed_Onto edges from the asset to a node
		// labelled Person and keeps at most one match. Any failure is logged and treated as no
		// carrier.
		try {
			GJaxbQuery query = new GJaxbQuery();
			query.setQuery("match (a { modelNodeId: '"
					+ Neo4JId.createIdUsingCollaboration(Neo4JId.cleanId(asset.getId()), currentCollaborationName,
							currentKnowledgeSpaceName)
					+ "'})-[:`" + GenericModelHelper.collab("Fixed_Onto") + "`*1..3]->(p:`"
					+ GenericModelHelper.collab("Person") + "`) return p limit 1");
			query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			query.getSelectedKnowledgeSpace().setCollaborationName(currentCollaborationName);
			query.getSelectedKnowledgeSpace().setKnowledgeName(currentKnowledgeSpaceName);
			GJaxbQueryResponse response = coreGov.query(query);
			if (response.getSingle() == null || response.getSingle().getGenericModel() == null
					|| response.getSingle().getGenericModel().getNode().isEmpty()) {
				return null;
			}
			GJaxbNode person = response.getSingle().getGenericModel().getNode().getFirst();
			// A carrier without an item view would give no place, so it is treated as no carrier.
			return person.isSetGeolocation() && person.getGeolocation().isSetItemView() ? person : null;
		} catch (Exception e) {
			LOG.warn("Impossible to read who carries " + asset.getId() + ": " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * The point of the equipment fixed onto the area that is closest to the given
	 * center, null if there is none.
	 */
	private static GJaxbPointType equipmentOf(GJaxbNode area, Coordinate center, CoreGov coreGov,
			String currentCollaborationName, String currentKnowledgeSpaceName) {
		// Without broken edges there is nothing fixed onto the area, so no equipment can be found.
		if (!area.isSetBrokenEdges()) {
			return null;
		}
		GJaxbPointType nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		for (GJaxbNode.BrokenEdges.BrokenEdge fixedOnto : area.getBrokenEdges().getBrokenEdge()) {
			// Only Fixed_Onto edges stored on the area that point at the area itself (compared by
			// plain id), and that have a source, count as equipment fixed onto it.
			if (fixedOnto.getEdge() == null || !GenericModelHelper.collab("Fixed_Onto").equals(fixedOnto.getEdge().getType())
					|| !Neo4JId.cleanId(area.getId()).equals(Neo4JId.cleanId(fixedOnto.getTargetId()))
					|| fixedOnto.getSourceId() == null) {
				continue;
			}
			try {
				GJaxbGetNode request = new GJaxbGetNode();
				request.setId(
						Neo4JId.createIdUsingCollaboration(fixedOnto.getSourceId(), currentCollaborationName, currentKnowledgeSpaceName));
				request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				request.getSelectedKnowledgeSpace().setCollaborationName(currentCollaborationName);
				request.getSelectedKnowledgeSpace().setKnowledgeName(currentKnowledgeSpaceName);
				GJaxbNode equipment = coreGov.getNode(request).getNode();
				if (equipment == null || !equipment.isSetGeolocation() || !equipment.getGeolocation().isSetItemView()
						|| !equipment.getGeolocation().getItemView().getFirst().isSetPoint()) {
					continue;
				}
				GJaxbPointType place = equipment.getGeolocation().getItemView().getFirst().getPoint();
				// The distance is planar, in degrees of latitude and longitude. For example, with
				// the center at (10, 20), equipment at (10.3, 20.4) is 0.5 away and equipment at
				// (10.1, 20.1) about 0.14, so the second wins. On a tie the earlier edge is kept.
				double distance = Math.hypot(place.getLatitude() - center.y, place.getLongitude() - center.x);
				if (distance < nearestDistance) {
					nearestDistance = distance;
					// A new point is built with the equipment's coordinates and its height from
					// heightOf, instead of returning the equipment's own point object.
					nearest = new GJaxbPointType();
					nearest.setLatitude(place.getLatitude());
					nearest.setLongitude(place.getLongitude());
					nearest.setAltitude(heightOf(equipment, place));
				}
			} catch (Exception e) {
				// A read failure skips only this equipment, and the search goes on with the other
				// edges.
				LOG.warn("Impossible to read what is fixed onto " + area.getId() + ": " + e.getMessage(), e);
			}
		}
		return nearest;
	}

	/**
	 * Creates the broken-edge container even for a null actor. The first Assigned_To edge is
	 * reused, so a new actor moves that edge rather than adding a second one. A task with a
	 * geolocation gets its line colored with the task's "color" property.
	 */
	public static void assignActorToTask(Actor<?> groupOrPerson, GJaxbNode task, CoreGov coreGov,
			String currentCollaborationName, String currentKnowledgeSpaceName) throws Exception, FaultMessage {

		if (!task.isSetBrokenEdges()) {
			task.setBrokenEdges(new GJaxbNode.BrokenEdges());
		}

		if (groupOrPerson != null) {
			GJaxbNode.BrokenEdges.BrokenEdge assignedTo = GenericModelHelper.findFirstBrokenEdgeOfType(
					GenericModelHelper.collab("Assigned_To"), task.getBrokenEdges().getBrokenEdge());
			if (assignedTo == null) {
				assignedTo = new GJaxbNode.BrokenEdges.BrokenEdge();
				assignedTo.setEdge(new GJaxbEdge());
				assignedTo.getEdge().setId("edge_" + UUID.randomUUID().toString());
				task.getBrokenEdges().getBrokenEdge().add(assignedTo);
			}

			assignedTo.getEdge().setType(GenericModelHelper.collab("Assigned_To"));
			GenericModelHelper.findProperty("name", assignedTo.getEdge().getProperty(), true).setValue("assigned to");

			assignedTo.setSourceId(task.getId());
			assignedTo.setTargetId(groupOrPerson.getId());

			// If node has geolocation, update line color in mapService
			if (task.isSetGeolocation() && task.getGeolocation().isSetItemView()) {
				String color = GenericModelHelper.findProperty("color", task.getProperty(), true).getValue();

				// The multi-lines are created when missing, so the stroke color below always has a
				// line definition to go on.
				if (!task.getGeolocation().getItemView().getFirst().isSetMultiLines()) {
					task.getGeolocation().getItemView().getFirst().setMultiLines(new GJaxbMultiLines());
					task.getGeolocation().getItemView().getFirst().getMultiLines().getLine()
							.add(new GJaxbMultiLines.Line());
					task.getGeolocation().getItemView().getFirst().getMultiLines().getLine().getFirst()
							.setLineDefinition(new GJaxbLineDefinition());
				}

				task.getGeolocation().getItemView().getFirst().getMultiLines().getLine().getFirst().getLineDefinition()
						.setStrokeColor(color);
			}

		}

	}

	public boolean isMainTask() {
		return isMainTask;
	}

	public void setMainTask(boolean isMainTask) {
		// The flag is written to the node as the string "true" or "false", so it is exported with
		// the node.
		this.isMainTask = isMainTask;
		GenericModelHelper.findProperty("mainTask", getModel().getProperty(), true).setValue(String.valueOf(isMainTask));
	}

	public Actor<?> getAssignedActor() {
		return assignedActor;
	}

	/**
	 * Also rewrites the Assigned_To edge on this task's node. Passing null clears the field but
	 * leaves any existing Assigned_To edge in place.
	 */
	public void setAssignedActor(Actor<?> assignedActor) throws FaultMessage, Exception {
		this.assignedActor = assignedActor;
		assignActorToTask(this.assignedActor, this.model, getUcManager().getCoreClient(),
				getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName());
	}

	/**
	 * Only the edge type reaches the config. The array is built for this task, with false passed
	 * as its flag.
	 */
	private ResourcesManagementArray createsResourcesFromAssignedActorAndFunctionAndObjective(QName rscEdgeType,
			Actor<?> assignedActor, Function function, Objective objective) throws Exception {

		GJaxbMetaProperty.ResourceManagementArrayConfig config = new GJaxbMetaProperty.ResourceManagementArrayConfig();
		config.setEdgeType(rscEdgeType);

		return new ResourcesManagementArray(this, config, false);
	}

	/**
	 * Returns null when the node has no property with that id, and otherwise parses its JSON into
	 * a new value.
	 */
	public GJaxbIndicatorValueType getIndicatorValue(String indicatorId) throws Exception {
		GJaxbProperty indicatorProp = GenericModelHelper.findProperty(indicatorId, getModel().getProperty());
		if(indicatorProp!=null) {
			return IndicatorValueHelper.parseIndicatorValue(indicatorProp.getValue());
		}
		return null;
	}

	/**
	 * A null result is not cached, so later calls read the node again until a duration appears.
	 */
	public GJaxbTheoricValue getDuration() throws Exception {
		if(duration==null) {
			GJaxbIndicatorValueType value = getIndicatorValue("Function:duration");
			if(value!=null) {
				duration = value.getTheoricValue();
			}
		}
		
		return duration;
	}

	/**
	 * A non-null duration is wrapped in an indicator value and written to "Function:duration". A
	 * null clears the cache but leaves the node property as it was.
	 */
	public void setDuration(GJaxbTheoricValue durationI) throws Exception {
		this.duration = durationI;
		
		if(duration!=null) {
			GJaxbIndicatorValueType indicatorValue = new GJaxbIndicatorValueType();
			indicatorValue.setTheoricValue(durationI);
			GenericModelHelper.findProperty("Function:duration", getModel().getProperty(), true).setValue(JSONJAXBContext.getInstance().marshallAnyElement(indicatorValue));
			LOG.trace("duration set to {}",GenericModelHelper.findProperty("Function:duration", getModel().getProperty(), true).getValue());
		}
	}

	@Override
	public String getId() {
		// The id is read from the node. copy() gives the copy this same id.
		return model.getId();
	}

	/**
	 * Returns a new map. A null objective gives an empty map instead of null.
	 */
	public static Map<AbstractNodeModel<?>, List<GJaxbImpact>> getAssetsOrRolesImpactedByProblem(Objective objective) {
		Map<AbstractNodeModel<?>, List<GJaxbImpact>> impactedAssets = new HashMap<>();
		if (objective != null) {
			// The objective joins the impacts of its problems on the same asset or role. A null
			// objective gives an empty map.
			impactedAssets.putAll(objective.getAssetsOrRolesImpactedByProblem());
		}
		return impactedAssets;
	}

	public Float getPriority() {
		return priority;
	}

	public void setPriority(Float priority) {
		this.priority = priority;
	}

	public Function getFunction() {
		return function;
	}

	public void setFunction(Function function) {
		this.function = function;
	}

	public Map<Exception_Flow, SubProcess_Task> getTryCatchCorrections() {
		return tryCatchCorrections;
	}

	public void addTryCatchCorrection(Exception_Flow exceptionFlow, SubProcess_Task correction) {
		tryCatchCorrections.put(exceptionFlow, correction);
	}

	public Plans getObjectivePlans() {
		return objectivePlans;
	}

	/**
	 * Only the field changes. The name, the resource arrays and the impacts computed from the
	 * earlier plans stay as they are.
	 */
	public void setObjectivePlans(Plans newObjectivePlans) throws Exception {
		
		this.objectivePlans = newObjectivePlans;
	}

	public List<Task> getPrerequisites() {
		return prerequisites;
	}

	public List<Task> getPostrequisites() {
		return postrequisites;
	}

	public List<Task> getParallelTasks() {
		return parallelTasks;
	}

	/**
	 * Returns a new array, so changing it does not change the task. Use the add and remove methods
	 * instead.
	 */
	public Sequence_Flow[] getDirectPredecessors() {
		return directPredecessors.toArray(new Sequence_Flow[directPredecessors.size()]);
	}

	/**
	 * Throws when a stored flow has the same ends, so one predecessor link between the same tasks
	 * is never recorded twice.
	 */
	public void addDirectPredecessors(Sequence_Flow sf) throws Exception {
		for (Sequence_Flow s : directPredecessors) {
			if (s.sameEnds(sf)) {
				throw new Exception("Already exist !!!");
			}
		}
		directPredecessors.add(sf);
	}

	/**
	 * Removal uses the list's own equality, not sameEnds.
	 */
	public void removeDirectPredecessors(Sequence_Flow sf) throws Exception {
		directPredecessors.remove(sf);
	}

	public void clearAllDirectPredecessors() {
		directPredecessors.clear();
	}

	public Sequence_Flow[] getDirectSuccessors() {
		return directSuccessors.toArray(new Sequence_Flow[directSuccessors.size()]);
	}

	public void addDirectSuccessors(Sequence_Flow sf) throws Exception {
		for (Sequence_Flow s : directSuccessors) {
			if (s.sameEnds(sf)) {
				throw new Exception("Already exist !!!");
			}
		}
		directSuccessors.add(sf);
	}

	public void removeDirectSuccessors(Sequence_Flow sf) throws Exception {
		directSuccessors.remove(sf);
	}

	public void clearAllDirectSuccessors() {
		directSuccessors.clear();
	}

	public LocalDateTime getExpectedStart() {
		return expectedStart;
	}

	public void setExpectedStart(LocalDateTime start) {
		this.expectedStart = start;
	}

	public LocalDateTime getExpectedEnd() {
		return expectedEnd;
	}

	public void setExpectedEnd(LocalDateTime end) {
		this.expectedEnd = end;
	}

	public LocalDateTime getExpectedLatestEnd() {
		return expectedLatestEnd;
	}

	public void setExpectedLatestEnd(LocalDateTime latestEnd) {
		this.expectedLatestEnd = latestEnd;
	}

	/** Renvois une copie indépendante mais ayant les même caractéristiques */
	public Task copy(Plans objectivePlans) throws Exception {
		Task copy = new Task(getName(), priority, function, objectivePlans, isMainTask, potentialitiesManagementForOneSolution);

		// On recopie l'id
		copy.getModel().setId(model.getId());

		// Properties missing on the copy's node are created before their values are set.
		for (GJaxbProperty property : model.getProperty()) {
			GenericModelHelper.findProperty(property.getName(), copy.getModel().getProperty(), true).setValue(property.getValue());
		}
		// The original's geolocation is put on the copy only when the copy built none of its own.
		if (!copy.getModel().isSetGeolocation() && model.isSetGeolocation()) {
			copy.getModel().setGeolocation(model.getGeolocation());
		}
		copy.getModel().setMapUserData(model.getMapUserData());
		// This has to come after setMapUserData. Otherwise the copied map would leave "task"
		// pointing at the original.
		copy.getModel().setUserData("task", copy);
		// Moves the Assigned_To edge on the copy's node to the same actor.
		copy.setAssignedActor(getAssignedActor());

		copy.setExpectedStart(expectedStart);
		copy.setExpectedEnd(expectedEnd);

		// Also writes "Function:duration" onto the copy's node when the duration is not null.
		copy.setDuration(getDuration());

		// Each copied array is pointed back at the copy, so its resource edges start from the new
		// task.
		copy.consumes = consumes.copy();
		copy.consumes.setRscSourceNode(copy);

		copy.produces = produces.copy();
		copy.produces.setRscSourceNode(copy);

		// Replace the resources consumed by the problems of the old objective with
		// those of the new objective
		if (copy.consumes.getResources() != null && !copy.consumes.getResources().isEmpty()) {
			List<Resource<?>> resourcesToDelete = new ArrayList<>();
			for (Problem<?> problem : this.objectivePlans.getObjective().getProblemConcerned()) {
				resourcesToDelete.addAll(problem.getConsumes().getResources());
			}

			List<Resource<?>> resourcesToAdd = new ArrayList<>();
			for (Problem<?> problem : objectivePlans.getObjective().getProblemConcerned()) {
				resourcesToAdd.addAll(problem.getConsumes().getResources());
			}

			copy.consumes.getResources().removeIf(r -> resourcesToDelete.contains(r));
			copy.consumes.getResources().addAll(resourcesToAdd);
		}
		// The correction subprocesses are the same objects as the original's.
		copy.tryCatchCorrections.putAll(tryCatchCorrections);
		return copy;
	}

	@Override
	public GJaxbGenericModel getGenericModel() throws Exception {
		GJaxbGenericModel model = new GJaxbGenericModel();
		model.getNode().add(this.model);

		// Build Resource Edges
		if (getConsumes() != null) {
			GJaxbGenericModel rscModel = getConsumes().toGenericModel();
			model.getNode().addAll(rscModel.getNode());
			model.getEdge().addAll(rscModel.getEdge());
		}

		// Build Exception corrections
		for (Map.Entry<Exception_Flow, SubProcess_Task> tryCatchCorrection : tryCatchCorrections.entrySet()) {
			Exception_Flow exceptionFlow = tryCatchCorrection.getKey();
			SubProcess_Task correction = tryCatchCorrection.getValue();

			// Add subprocess header
			GJaxbGenericModel correctionModel = correction.getGenericModel();
			model.getNode().addAll(correctionModel.getNode());
			model.getEdge().addAll(correctionModel.getEdge());

			// Add edge
			model.getEdge().add(exceptionFlow.getModel());
			model.getNode().add(exceptionFlow.getModel().getSource());
			model.getNode().add(exceptionFlow.getModel().getTarget());
		}

		// Delete duplicate nodes
		GenericModelHelper.deleteDuplicateNodes(model.getNode());

		// Delete duplicate edges
		GenericModelHelper.deleteDuplicateEdges(model.getEdge());

		return model;
	}

	@Override
	public String toString() {
		// Prints the name and the assigned actor's name, or "null" when no actor is assigned.
		return getName() + " { assignedActor: " + (assignedActor != null ? assignedActor.getName() : "null") + " } ";
	}

	/**
	 * Tasks with no function, wait tasks and tasks run by a machine are skipped. Every other task
	 * is evaluated against each indicator the manager holds.
	 */
	public void evaluateIndicators() throws Exception {
		// If there no function, ignores it
		if (getFunction() == null)
			return;
		
		if(WaitTasks.isWaitTask(this)) {
			return;
		}

		// tasks run by a machine are not evaluated
		if(StockChain.isRunByMachine(getFunction())) {
			return;
		}
		
		HLIndicatorManager indMan = Task.getIndicatorManager(getFunction());
		for (Indicator indicator : indMan.getIndicators().values()) {
			evaluateIndicator(indicator);
		}
	}

	private void evaluateIndicator(Indicator indicator) throws Exception {
		// An indicator is evaluated only when the function's type inherits the concept the
		// indicator is defined on.
		if (EffectiveMetaModelPluginManager.getInstance().inherit(getFunction().getType(), indicator.getDefinition().getConcept())) {
			HLIndicatorManager indMan = Task.getIndicatorManager(getFunction());
			indMan.evaluateIndicatorOnTask(indicator, this);
		}
	}
}
