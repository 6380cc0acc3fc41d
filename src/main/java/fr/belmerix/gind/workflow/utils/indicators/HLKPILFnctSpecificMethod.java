/*
 * Implements the node-level functions that KPIL function code can call: navigation from a task to
 * its actor, resources, function and geolocation, plus property reads, age and resource counts.
 * getIndicator resolves an indicator value for a node: a simulated value cached in the task's
 * properties wins; otherwise the node's theoric value is used, and function code in it is run
 * through a fresh HLKPILFnctInterpretor. max counts the holders of the current role that act on
 * assets impacted by the current objective, by intersecting the results of Cypher queries sent
 * through the CoreGov client. Missing data mostly falls back to empty objects or 0 instead of
 * null.
 */
package fr.belmerix.gind.workflow.utils.indicators;

import fr.belmerix.gind.commons.utils.date.UseCaseClock;
import fr.belmerix.gind.commons.utils.list.ListUtil;
import fr.belmerix.gind.dsl.kpil.parser.function.KPILFnctParser;
import fr.belmerix.gind.dsl.kpil.parser.function.ParseResult;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.body.MethodDeclaration;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbMultiLines;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbSimulatedValue;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.IndicatorValueHelper;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Actor;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Good;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Resource;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Role;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HLKPILFnctSpecificMethod {

    private static Logger LOG = LoggerFactory.getLogger(HLKPILFnctSpecificMethod.class.getName());

    /**
     * Concatenates this class's function names with HLKPILFnctSpecificIndicatorMethod.methods, so
     * the list also holds "sum" and the indicator "max".
     */
    public static List<String> methods = ListUtil.concat(
            Arrays.asList("getAssignedTo", "getIndicator", "getConsumes", "getFunction", "getGeoloc", "getPath", "getDistance", "getConcernedResource", "getPropertyNumber", "max", "getAgeInYears", "getSharersCount", "getResources"),
            HLKPILFnctSpecificIndicatorMethod.methods);

    public static Actor<?> getAssignedTo(Task task, HLKPILFnctInterpretorContext context) throws Exception {
	return task.getAssignedActor();
    }

    public static GJaxbNode.Geolocation.ItemView getGeoloc(AbstractCollaborativeNodeModel node, HLKPILFnctInterpretorContext context) throws Exception {
	// Only the first item view is used; a node without one gets an empty ItemView, so callers
	// never receive null.
	if (node.getModel().isSetGeolocation() && node.getModel().getGeolocation().isSetItemView() && !node.getModel().getGeolocation().getItemView().isEmpty()) {
	    return node.getModel().getGeolocation().getItemView().get(0);
	} else {
	    return new GJaxbNode.Geolocation.ItemView();
	}
    }

    public static GJaxbMultiLines getPath(GJaxbNode.Geolocation.ItemView iv, HLKPILFnctInterpretorContext context) throws Exception {
	// An item view without lines yields an empty GJaxbMultiLines, which lets getPath feed
	// getDistance without null checks.
	if (iv.isSetMultiLines()) {
	    return iv.getMultiLines();
	} else {
	    return new GJaxbMultiLines();
	}
    }

    public static Float getDistance(GJaxbMultiLines poly, String unit, HLKPILFnctInterpretorContext context) throws Exception {
	if (poly != null) {
	    // Distance computation not implemented: always 0
	    return 0f;
	}
	return 0f;
    }

    public static GJaxbIndicatorValueType getIndicator(AbstractCollaborativeNodeModel node, String indicatorName, Task task, HLKPILFnctInterpretorContext context) throws Exception {
	// Get the theoric value of the indicator
	GJaxbIndicatorValueType simulatedIndVal = null;
	GJaxbIndicatorValueType theoricIndVal = null;
	// A node that lacks the indicator property gets a default one added to its own model, so later
	// calls find it directly.
	GJaxbProperty theoricIndValProp = GenericModelHelper.findProperty(indicatorName, node.getModel().getProperty());
	if (theoricIndValProp == null) {
	    theoricIndValProp = addDefaultIndicator(node, indicatorName, task);
	}

	theoricIndVal = IndicatorValueHelper.parseIndicatorValue(theoricIndValProp.getValue());
	// A stored property whose JSON has no theoric value falls back to the default value, but that
	// default is not written back to the node.
	if (!theoricIndVal.isSetTheoricValue()) {
	    theoricIndVal = defaultIndicatorValue(node, indicatorName, task);
	}

	// The simulated value is stored in the task.
	String simulatedIndicatorPropertyName = indicatorName;
	// Simulated values of tasks use the plain indicator name; those of other nodes are stored on
	// the task under a per-node key, e.g. indicator "cost" on node "r1" becomes
	// "indicator##cost__r1".
	if (!(node instanceof Task)) {
	    simulatedIndicatorPropertyName = "indicator##" + indicatorName
	            + "__" + node.getId();
	}
	GJaxbProperty simulatedIndValProp = GenericModelHelper.findProperty(simulatedIndicatorPropertyName, task.getModel().getProperty(), true);
	// An empty simulated property is seeded with JSON that holds only the theoric value, so it has
	// no simulated value yet.
	if (simulatedIndValProp.getValue() == null || simulatedIndValProp.getValue().isBlank()) {
	    simulatedIndVal = new GJaxbIndicatorValueType();
	    simulatedIndVal.setTheoricValue(theoricIndVal.getTheoricValue());
	    GenericModelHelper.findProperty(simulatedIndicatorPropertyName, task.getModel().getProperty(), true)
	            .setValue(IndicatorValueHelper.toIndicatorJSON(simulatedIndVal));
	}
	simulatedIndVal = IndicatorValueHelper.parseIndicatorValue(simulatedIndValProp.getValue());
	// A simulated value already stored on the task is returned as is, so the function code below
	// runs at most once per property while its result stays stored.
	if (simulatedIndVal.isSetSimulatedValue()) {
	    return simulatedIndVal;
	} else {
	    if (theoricIndVal.isSetTheoricValue()) {
		if (theoricIndVal.getTheoricValue().isSetFunctionCode()) {
		    String functionBlock = theoricIndVal.getTheoricValue().getFunctionCode();
		    KPILFnctParser parser = new KPILFnctParser();
		    ParseResult<MethodDeclaration> blockOpt = parser.parseMethodDeclaration(functionBlock);
		    // The parse result is read without checking whether parsing produced a method
		    // declaration.
		    MethodDeclaration methodBlock = blockOpt.getResult().get();
		    HLKPILFnctInterpretor interpretor = new HLKPILFnctInterpretor(task.getUcManager().getCoreClient());
		    HLKPILFnctInterpretorContext kpilContext = new HLKPILFnctInterpretorContext(
		            task.getUcManager().getCollaborationName(), task.getUcManager().getKnowledgeSpaceName());
		    // Setting the current resource is what lets getConcernedResource return this node
		    // while its function code runs.
		    if (node instanceof Resource) {
			kpilContext.setCurrentResource((Resource) node);
		    }
		    simulatedIndVal = interpretor.interpret(methodBlock, task, kpilContext);
		    // The computed value is stored on the task, so the next call returns it through the
		    // early return above.
		    GenericModelHelper.findProperty(simulatedIndicatorPropertyName, task.getModel().getProperty(), true)
		            .setValue(JSONJAXBContext.getInstance().marshallAnyElement(simulatedIndVal));
		    return simulatedIndVal;

		} else if (theoricIndVal.getTheoricValue().isSetPrecise()) {
		    // Precise and range theoric values are copied into a simulated value for this call
		    // only; they are not written back to the task property.
		    simulatedIndVal.setSimulatedValue(new GJaxbSimulatedValue());
		    simulatedIndVal.getSimulatedValue().setPrecise(theoricIndVal.getTheoricValue().getPrecise());
		    return simulatedIndVal;
		} else if (theoricIndVal.getTheoricValue().isSetRanges()) {
		    simulatedIndVal.setSimulatedValue(new GJaxbSimulatedValue());
		    simulatedIndVal.getSimulatedValue().getRanges().addAll(theoricIndVal.getTheoricValue().getRanges());
		    return simulatedIndVal;
		}
	    }
	}
	// Reached when the theoric value has no function code, no precise value and no ranges.
	throw new Exception("Not implemented !!!");
    }

    private static GJaxbProperty addDefaultIndicator(AbstractCollaborativeNodeModel node, String indicatorName,
            Task task) throws Exception {
	GJaxbProperty property = new GJaxbProperty();
	property.setName(indicatorName);
	// The default value is computed here and marshalled to JSON, so the property holds the same
	// shape as any stored indicator.
	property.setValue(JSONJAXBContext.getInstance().marshallAnyElement(defaultIndicatorValue(node, indicatorName, task)));
	node.getModel().getProperty().add(property);
	return property;
    }

    private static GJaxbIndicatorValueType defaultIndicatorValue(AbstractCollaborativeNodeModel node,
            String indicatorName, Task task) throws Exception {
	// Both the indicator manager and the indicator definition may be missing; either case leads to
	// the 0 fallback below.
	HLIndicatorManager indicatorManager = task.getUcManager() != null ? task.getUcManager().getIndicatorManager()
	        : null;
	Indicator indicator = indicatorManager != null ? indicatorManager.getIndicators().get(indicatorName) : null;
	GJaxbIndicatorValueType defaultValue;
	// The indicator's own default is used only if its definition's concept is inherited by the
	// node's model; otherwise the warning explains whether the indicator is unknown to the project
	// or does not apply to this node type.
	if (indicator != null
	        && AbstractNodeModel.inheritsConcept(node.getModel(), indicator.getDefinition().getConcept())) {
	    LOG.warn("Indicator '" + indicatorName + "' missing on node '" + node.getName() + "' (" + node.getId()
	            + "): default value of the indicator used");
	    defaultValue = AbstractNodeModel.createDefaultIndicatorValue(indicator);
	} else {
	    LOG.warn("Indicator '" + indicatorName + "' "
	            + (indicator == null ? "not described in the project"
	                    : "not applicable to " + node.getModel().getType())
	            + ", node '" + node.getName() + "' (" + node.getId() + "): 0 used");
	    // The fallback is a theoric precise 0, which getIndicator then turns into a simulated
	    // precise 0.
	    defaultValue = new GJaxbIndicatorValueType();
	    defaultValue.setTheoricValue(new GJaxbTheoricValue());
	    defaultValue.getTheoricValue().setPrecise(0f);
	}
	return defaultValue;
    }

    /**
     * Counts the holders of the current role that are eligible for the current objective. For
     * example, holders {a, b, c} and eligible {b, c, d} give 2.0. Both the role and the objective
     * must be set in the context, or an exception is thrown.
     */
    public static Float max(HLKPILFnctInterpretorContext context) throws Exception {
	Role role = context.getCurrentRole();
	if (role == null) {
	    throw new Exception("max() can only be evaluated on a quantity attached to a role !!!");
	}
	Objective objective = context.getCurrentObjective();
	if (objective == null) {
	    throw new Exception("max() requires the current objective in the KPIL context !!!");
	}
	// The role's use-case manager supplies the client that every query in this method goes
	// through.
	CoreGov coreClient = role.getUcManager().getCoreClient();

	// Step 1 — resources acting on any of the assets impacted by the objective
	// (including narrower assets), independently of the current role.
	Set<String> eligibleResourceIds = findResourceIdsActingOnAssetsImpactedBy(
	        objective, context.getCollaborationName(), context.getKnowledgeSpaceName(), coreClient, true);

	// Step 2 — resources currently holding the current role via the `Has` relationship.
	String query = "match (rsc)-[:`" + GenericModelHelper.collab("Has") + "`]->(r { modelNodeId: '"
	        + Neo4JId.createIdUsingCollaboration(role.getId(), context.getCollaborationName(),
	                context.getKnowledgeSpaceName())
	        + "' }) return distinct rsc";
	// runResourceQuery returns a new HashSet, so retainAll below can change it without affecting
	// other callers.
	Set<String> roleHolderIds = runResourceQuery(coreClient, query, context.getCollaborationName(),
	        context.getKnowledgeSpaceName());

	// Step 3 — intersect: only role holders that are also eligible are counted.
	roleHolderIds.retainAll(eligibleResourceIds);
	LOG.debug("[DEBUG-RESOURCE-ELIGIBILITY] max(): role='{}' objective='{}' eligibleRoleHolderIds={}",
	        role.getName(), objective.getName(), roleHolderIds);
	return (float) roleHolderIds.size();
    }

    // Ids of the resources acting on the assets impacted by the objective, directly or
    // through an active group they belong to (`Belongs_To`). When no asset is impacted,
    // every Person and Good is returned.
    public static Set<String> findResourceIdsActingOnAssetsImpactedBy(Objective objective, String collaborationName,
            String knowledgeSpaceName, CoreGov coreClient) throws Exception {
	return findResourceIdsActingOnAssetsImpactedBy(objective, collaborationName, knowledgeSpaceName, coreClient,
	        false);
    }

    // Same as above; when includeNarrowerActedOnAssets is true, resources acting on assets
    // fixed onto an impacted asset (distance >= 1 along `Fixed_Onto`) are also returned.
    public static Set<String> findResourceIdsActingOnAssetsImpactedBy(Objective objective, String collaborationName,
            String knowledgeSpaceName, CoreGov coreClient, boolean includeNarrowerActedOnAssets) throws Exception {
	List<String> impactedAssetNeoIds = new ArrayList<>();
	List<String> impactedRoleNeoIds = new ArrayList<>();
	// Roles and assets are split because only assets drive the queries; role ids are only logged.
	// Each id is quoted so that it can be joined into a Cypher list literal.
	for (AbstractNodeModel<?> impacted : objective.getAssetsOrRolesImpactedByProblem().keySet()) {
	    String neoId = "'"
	            + Neo4JId.createIdUsingCollaboration(impacted.getId(), collaborationName, knowledgeSpaceName) + "'";
	    if (impacted instanceof Role) {
		impactedRoleNeoIds.add(neoId);
	    } else {
		impactedAssetNeoIds.add(neoId);
	    }
	}
	LOG.debug(
	        "[DEBUG-RESOURCE-ELIGIBILITY] objective='{}' (id={}) impactedAssetNeoIds={} impactedRoleNeoIds={}",
	        objective.getName(), objective.getId(), impactedAssetNeoIds, impactedRoleNeoIds);
	Set<String> actingResourceIds = new HashSet<>();

	// With no impacted asset, eligibility is not restricted: every Person or Good node in the
	// collaboration qualifies.
	if (impactedAssetNeoIds.isEmpty()) {
	    String query = "match (rsc) where (rsc:`" + GenericModelHelper.collab("Person") + "` or rsc:`"
	            + GenericModelHelper.collab("Good") + "`) return distinct rsc";
	    actingResourceIds.addAll(runResourceQuery(coreClient, query, collaborationName, knowledgeSpaceName));
	    LOG.debug("[DEBUG-RESOURCE-ELIGIBILITY] query={}", query);
	}
	// Owners are the resource itself plus any ACTIVE Group reached through Belongs_To links in
	// either direction. The `*0..` pattern makes an acted-on asset match when it is the impacted
	// asset or when the impacted asset is fixed onto it through one or more Fixed_Onto links.
	if (!impactedAssetNeoIds.isEmpty()) {
	    // A resource acting on an asset also acts on every impacted asset fixed onto it
	    // (distance 0 or more along Fixed_Onto).
	    String query = "match (rsc) optional match (rsc)-[:`" + GenericModelHelper.collab("Belongs_To")
	            + "`*]-(g) where g:ACTIVE and g:`"
	            + GenericModelHelper.collab("Group")
	            + "` with rsc, collect(g) + rsc as owners unwind owners as owner match (owner)-[:`"
	            + GenericModelHelper.collab("Acts_On") + "`]->(asset)<-[:`"
	            + GenericModelHelper.collab("Fixed_Onto") + "`*0..]-(impactedAsset) where impactedAsset.modelNodeId in ["
	            + String.join(", ", impactedAssetNeoIds) + "] return distinct rsc";
	    actingResourceIds.addAll(runResourceQuery(coreClient, query, collaborationName, knowledgeSpaceName));
	    LOG.debug("[DEBUG-RESOURCE-ELIGIBILITY] query={}", query);
	    // The narrower query reverses the Fixed_Onto direction, so a resource acting on a part
	    // that is fixed onto an impacted asset also qualifies. The results are merged into one
	    // set, so a resource found by both queries is counted once.
	    if (includeNarrowerActedOnAssets) {
		// Also catch resources acting on an asset strictly fixed onto an impacted one
		// (distance >= 1 along Fixed_Onto).
		String narrowerQuery = "match (rsc) optional match (rsc)-[:`"
		        + GenericModelHelper.collab("Belongs_To") + "`*]-(g) where g:ACTIVE and g:`"
		        + GenericModelHelper.collab("Group")
		        + "` with rsc, collect(g) + rsc as owners unwind owners as owner match (owner)-[:`"
		        + GenericModelHelper.collab("Acts_On") + "`]->(asset)-[:`"
		        + GenericModelHelper.collab("Fixed_Onto") + "`*1..]->(impactedAsset) where impactedAsset.modelNodeId in ["
		        + String.join(", ", impactedAssetNeoIds) + "] return distinct rsc";
		actingResourceIds.addAll(runResourceQuery(coreClient, narrowerQuery, collaborationName, knowledgeSpaceName));
		LOG.debug("[DEBUG-RESOURCE-ELIGIBILITY] narrowerQuery={}", narrowerQuery);
	    }
	}
	LOG.debug("[DEBUG-RESOURCE-ELIGIBILITY] actingResourceIds={}", actingResourceIds);
	return actingResourceIds;
    }

    private static Set<String> runResourceQuery(CoreGov coreClient, String query, String collaborationName,
            String knowledgeSpaceName) throws Exception {
	// A null model, or a model without nodes, gives an empty set; the ids come from the returned
	// nodes' getId values.
	GJaxbGenericModel model = CoreGovClient.singleQuery(coreClient, query, collaborationName, knowledgeSpaceName);
	Set<String> ids = new HashSet<>();
	if (model != null && model.getNode() != null) {
	    for (GJaxbNode node : model.getNode()) {
		ids.add(node.getId());
	    }
	}
	return ids;
    }

    public static List<Resource<?>> getConsumes(Task source, HLKPILFnctInterpretorContext context) {
	// A task with no consumes block, or one with no resource list, yields an empty list rather
	// than null.
	if (source.getConsumes() != null && source.getConsumes().getResources() != null) {
	    return source.getConsumes().getResources();
	} else {
	    return new ArrayList<>();
	}
    }

    public static Function getFunction(Task source, HLKPILFnctInterpretorContext context) {
	return source.getFunction();
    }

    // Returns the resource currently set in the context (context.getCurrentResource()).
    public static Resource<?> getConcernedResource(Task source, HLKPILFnctInterpretorContext context) {
	return context.getCurrentResource();
    }

    // Person : age from the "birthdate" property. Good : age from the "commissioning date"
    // property. Returns 0 when missing or unreadable; without context, today's date is used.
    public static Float getAgeInYears(AbstractCollaborativeNodeModel source, HLKPILFnctInterpretorContext context) {
	String propertyName = source instanceof Good ? "commissioning date" : "birthdate";
	GJaxbProperty prop = GenericModelHelper.findProperty(propertyName, source.getModel().getProperty());
	if (prop != null && prop.isSetValue() && !prop.getValue().isBlank()) {
	    String value = prop.getValue().trim();
	    try {
		// Only the first 10 characters are parsed, so a value carrying a time after an ISO date is
		// read as that date; anything else not in ISO date form is logged and gives 0.
		LocalDate date = LocalDate.parse(value.length() > 10 ? value.substring(0, 10) : value);
		// With a context, the current date comes from the collaboration's UseCaseClock rather than
		// the system clock.
		LocalDate today = context == null ? LocalDate.now()
		        : UseCaseClock.localDateTime(context.getCollaborationName(), context.getKnowledgeSpaceName()).toLocalDate();
		// ChronoUnit.YEARS counts only whole years, so a date one day short of 40 years back gives
		// 39. A date in the future gives a negative count, which is clamped to 0.
		return (float) Math.max(0, ChronoUnit.YEARS.between(date, today));
	    } catch (DateTimeParseException e) {
		LOG.warn("getAgeInYears(): unreadable {} '{}' on {}: 0 assumed", propertyName, value, source.getName());
	    }
	}
	return 0f;
    }

    // Number of resources involved in the task (see getResources()), at least 1 so it can
    // be used as a divisor.
    public static Float getSharersCount(Task task, HLKPILFnctInterpretorContext context) {
	// A task with no assigned actor and no consumed resources still gives 1.
	return (float) Math.max(1, getResources(task, context).size());
    }

    // Resources involved in a task (assigned actor + consumed resources).
    public static List<AbstractCollaborativeNodeModel<?>> getResources(Task task, HLKPILFnctInterpretorContext context) {
	List<AbstractCollaborativeNodeModel<?>> resources = new ArrayList<>();
	// The assigned actor comes first, followed by the consumed resources; duplicates are not
	// removed, so an actor that is also consumed is counted twice.
	if (task.getAssignedActor() != null) {
	    resources.add(task.getAssignedActor());
	}
	if (task.getConsumes() != null && task.getConsumes().getResources() != null) {
	    resources.addAll(task.getConsumes().getResources());
	}
	return resources;
    }

    // Value of the given numerical property, 0 when missing.
    public static Float getPropertyNumber(AbstractCollaborativeNodeModel source, String propertyName, HLKPILFnctInterpretorContext context) {
	Float value = 0f;
	GJaxbProperty prop = GenericModelHelper.findProperty(propertyName, source.getModel().getProperty());
	if (prop != null && prop.isSetValue() && !prop.getValue().isBlank()) {
	    // The text is parsed by Float.valueOf, so a non-numeric value throws NumberFormatException
	    // instead of returning 0.
	    value = Float.valueOf(prop.getValue());
	}
	return value;
    }
}
