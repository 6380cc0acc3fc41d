/*
 * Models a function node of a collaboration graph and loads its relations from the graph store
 * through CoreGovClient Cypher queries, each scoped to the use-case manager's collaboration and
 * knowledge space. Construction queries the impacts in both directions and the potentialities the
 * function induces, each with the functions that prevent it and the procedures that treat it.
 * Needs, Implies and Supports relations, near active functions and candidate actors are queried on
 * first access and cached in fields that stay null until then. Each related node is first looked
 * up with the manager's findInstance, and newInstance is called only when none is registered, so
 * known nodes are reused rather than rebuilt. getGenericModel writes the in-memory state back as
 * nodes and typed edges, while duration, type and indicator ranges are kept as JSON or text in the
 * node's properties.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpact;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValue;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRange;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.models.generic.modeler.utils.GeometryHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.deduction.domain.AbstractModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Expertise;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Procedures;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Actuality;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Potentiality;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Field initializers run after the Asset constructor and before each constructor body, so the
 * empty maps declared below are replaced by the find calls in the constructors.
 */
public class Function extends Asset<Function> {

    private static Logger LOG = LoggerFactory.getLogger(Function.class.getName());

    /**
     * Function kinds; toString yields the capitalised label that setFunctionType writes into the
     * "type" property, e.g. COMPUTER is stored as "Computer".
     */
    public enum Type {
        HUMAN("Human"), COMPUTER("Computer"), MEDIATION("Mediation");

        final String name;

        private Type(String n) {
            name = n;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * Set only through setFunctionType; no constructor reads it back from the "type" property, so
     * it stays null until that setter runs.
     */
    private Type type = null;

    /**
     * One entry per potentiality this function induces; the Procedures value holds the preventive
     * functions and corrective procedures found for it, and addInducesPotentiality replaces any
     * entry already present for the same potentiality.
     */
    private Map<Potentiality, Procedures> implementationPotentialities = new HashMap<>();

    /**
     * Impacts received by this function, keyed by the asset instance registered with the use-case
     * manager; each GJaxbImpact carries the indicator name it was read under, so getGenericModel
     * can write it back under that property.
     */
    private Map<Asset<?>, List<GJaxbImpact>> impactCausedByAssetsOnFunction = new HashMap<>();
    /**
     * Mirror of the map above for Impacts edges leaving this function.
     */
    private Map<Asset<?>, List<GJaxbImpact>> impactCausedByFunctionOnAssets = new HashMap<>();
    /**
     * Objectives grouped by coverage value; addSatisfiedObjectives checks for no duplicates, so
     * one objective can appear under several coverages or twice under the same one.
     */
    private Map<Double, List<Objective>> satisfiedObjectives = new HashMap<>();
    /**
     * Related functions keyed by the graph edge that links them; null means not loaded and makes
     * the matching getter query the graph, while an empty map means loaded with no relation.
     */
    private Map<GJaxbEdge, Function> needsFunctions = null;
    private Map<GJaxbEdge, Function> impliesFunctions = null;
    private Map<GJaxbEdge, Function> supportsFunctions = null;

    /**
     * Null until getPossibleActorsByExpertise first runs; getExpertise reads this field directly
     * and so depends on that call having happened.
     */
    private Map<Expertise, List<Actor<?>>> possibleActorsByExpertise = null;
    /**
     * Cache for getNearActiveFunctions, filled once.
     */
    private List<Function> nearActiveFunctions = null;

    /**
     * Flattened copy of possibleActorsByExpertise built on the first call to getPossibleActorsList
     * and never rebuilt.
     */
    private List<Actor<?>> possibleActorsList = null;

    /**
     * Builds from an existing graph node; each query combines getId() with the collaboration and
     * knowledge-space names into a modelNodeId, so relations are found only when that id matches
     * the one stored in the graph.
     */
    protected Function(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
        super(model, ucm);
        impactCausedByFunctionOnAssets = findImpactsCausedByFunctionOnAssets(this);
        impactCausedByAssetsOnFunction = findImpactsCausedByAssetsOnFunction(this);
        // Potentialities are loaded last; this may create further Function instances through the
        // manager, whose own construction can query the graph in turn.
        implementationPotentialities = findImplementationPotentialities();

    }

    /**
     * Same loading for a function built from name, status and properties; the queries run at once,
     * so a function absent from the graph gets empty impact and potentiality maps.
     */
    protected Function(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty... properties) throws Exception {
        super(name, status, ucm, properties);
        impactCausedByFunctionOnAssets = findImpactsCausedByFunctionOnAssets(this);
        impactCausedByAssetsOnFunction = findImpactsCausedByAssetsOnFunction(this);
        implementationPotentialities = findImplementationPotentialities();

    }

    protected Function(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
        super(name, status, ucm);
        impactCausedByFunctionOnAssets = findImpactsCausedByFunctionOnAssets(this);
        impactCausedByAssetsOnFunction = findImpactsCausedByAssetsOnFunction(this);
        implementationPotentialities = findImplementationPotentialities();

    }

    /**
     * Takes the three relation maps as given, so the lazy getters query only for a map passed as
     * null. Impacts caused by assets on this function are not queried here, so that map keeps its
     * empty initial value.
     */
    protected Function(String name, GJaxbStatusType status, UsecaseModelManager ucm, Map<GJaxbEdge, Function> needsFunctions, Map<GJaxbEdge, Function> impliesFunctions, Map<GJaxbEdge, Function> supportFunctions,
            Entry<Double, Objective>... objectives) throws Exception {
        super(name, status, ucm);
        this.needsFunctions = needsFunctions;
        this.impliesFunctions = impliesFunctions;
        this.supportsFunctions = supportFunctions;

        addSatisfiedObjectives(objectives);
        impactCausedByFunctionOnAssets = findImpactsCausedByFunctionOnAssets(this);
        implementationPotentialities = findImplementationPotentialities();
    }

    public Type getFunctionType() {
        return this.type;
    }

    /**
     * type must not be null, since its toString is called to write the label into the "type"
     * property; e.g. HUMAN writes "Human".
     */
    public void setFunctionType(Function.Type type) {
        this.type = type;
        GenericModelHelper.findProperty("type", this.model.getProperty(), true).setValue(type.toString());
    }

    /**
     * Stores the duration as the body of an indicator value, e.g. 2.5f gives
     * {"theoricValue":{"precise":2.5}}; a null argument is concatenated as the text null.
     */
    public void setDuration(Float duration) {
        GenericModelHelper.findProperty("duration", this.getModel().getProperty(), true).setValue("{\"theoricValue\":{\"precise\":" + duration + "}}");
    }

    /**
     * Reads back what setDuration wrote: the stored text is only the inner object, so it is
     * wrapped under an indicatorValue root before unmarshalling. Returns 0 when no property is
     * found or the value has no theoricValue.
     */
    public Float getDuration() throws Exception {
        Float duration = 0f;
        GJaxbProperty durationProp = GenericModelHelper.findProperty("duration", this.getModel().getProperty(), true);
        if (durationProp != null) {
            GJaxbIndicatorValue value = JSONJAXBContext.getInstance().unmarshall("{ \"indicatorValue\" : " + durationProp.getValue() + " }", GJaxbIndicatorValue.class);
            if (value.getTheoricValue() != null) {
                duration = value.getTheoricValue().getPrecise();
            }
        }

        return duration;
    }

    /**
     * Stores a theoric value holding a single range under the property named by the first
     * argument, e.g. min 1 and max 3 give one range from 1 to 3, overwriting the property's
     * previous value.
     */
    public void setIndicatorRangeValue(String indicatoreName, float min, float max) throws Exception {
        GJaxbIndicatorValue indicatorValue = new GJaxbIndicatorValue();
        indicatorValue.setTheoricValue(new GJaxbTheoricValue());
        GJaxbRange range = new GJaxbRange();
        range.setMin(min);
        range.setMax(max);
        indicatorValue.getTheoricValue().getRanges().add(range);

        // The marshalled JSON has an indicatorValue root; only the object under it is kept, the
        // same shape getDuration wraps back before unmarshalling.
        GenericModelHelper.findProperty(indicatoreName, this.getModel().getProperty(), true).setValue(new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(indicatorValue)).get("indicatorValue").toString());
    }

    /**
     * Changes memory only; getGenericModel later emits an Induces edge to the potentiality.
     */
    public void addInducesPotentiality(Potentiality potentiality, List<Function> prevFunctions, List<Function> corrProc) {
        implementationPotentialities.put(potentiality, new Procedures(potentiality, prevFunctions, corrProc));
    }

    /**
     * Returns the live map, so a caller's changes alter this function's state.
     */
    public Map<Potentiality, Procedures> getImplementationPotentialities() throws Exception {
        return implementationPotentialities;
    }

    /**
     * Collects this function and every function reachable through Needs, Supports and Implies
     * edges; the root is stored under the null key and every other function under the edge that
     * reached it. E.g. A needs B through e1 and B implies C through e2 gives {null: A, e1: B, e2:
     * C}.
     */
    public Map<GJaxbEdge, Function> getAllFunctionsRecursively() throws Exception {
        Map<GJaxbEdge, Function> functions = new HashMap<>();
        getAllFunctionsRecursively(functions);
        return functions;
    }

    /**
     * Calls the lazy getters on each visited function, so a function whose relations are not
     * loaded runs up to three graph queries here.
     */
    private void getAllFunctionsRecursively(Map<GJaxbEdge, Function> functions) throws Exception {
        Map<GJaxbEdge, Function> subfunctions = new HashMap<>();
        if (getNeedsFunctions() != null) {
            subfunctions.putAll(getNeedsFunctions());
        }
        ;
        if (getSupportsFunctions() != null) {
            subfunctions.putAll(getSupportsFunctions());
        }
        ;
        if (getImpliesFunctions() != null) {
            subfunctions.putAll(getImpliesFunctions());
        }
        ;

        // putIfAbsent keeps the root under the null key; deeper calls also reach this line but
        // cannot replace it.
        functions.putIfAbsent(null, this);
        // The same function reached through two different edges is stored under both edges and is
        // visited again each time. An edge already stored is not followed again, so a cycle ends.
        for (Entry<GJaxbEdge, Function> function : subfunctions.entrySet()) {
            if (functions.put(function.getKey(), function.getValue()) == null) {
                function.getValue().getAllFunctionsRecursively(functions);
            }
        }
    }

    /**
     * Queries the Potentiality nodes this function Induces, then runs two more queries per
     * potentiality; a null response gives an empty map, not null.
     */
    private Map<Potentiality, Procedures> findImplementationPotentialities() throws Exception {
        Map<Potentiality, Procedures> potentialities = new HashMap<>();

        String query = "match (p:" + Neo4JReqConstant.collab("Potentiality") + ")<-[r:" + Neo4JReqConstant.collab("Induces") + " ]-(f:" + Neo4JReqConstant.collab("Function") + " { modelNodeId: '"
                + Neo4JId.createIdUsingCollaboration(this.getId(), this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName()) + "' }) return p";
        System.out.println("************** query = \n" + query);
        GJaxbGenericModel response = CoreGovClient.singleQuery(this.getUcManager().getCoreClient(), query, this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName());
        if (response != null) {
            for (GJaxbNode p : response.getNode()) {
                // The cast assumes the instance registered for this node id is a Potentiality.
                Potentiality potentiality = (Potentiality) this.getUcManager().findInstance(p.getId());
                if (potentiality == null) {
                    potentiality = this.getUcManager().newInstance(Potentiality.class, p);
                }

                List<Function> preventiveFunctions = findPreventivesFunctions(potentiality);
                List<Function> correctiveProcedures = findCorrectivesProcedures(potentiality);
                // Either list is null when its query got no response, and Procedures receives it
                // as is.
                potentialities.put(potentiality, new Procedures(potentiality, preventiveFunctions, correctiveProcedures));
            }
        }
        return potentialities;
    }

    /**
     * Finds functions that Satisfy an Objective which Prevents the given potentiality; returns
     * null when the store gives no response and an empty list when the response has no nodes.
     */
    private List<Function> findPreventivesFunctions(Potentiality potentiality) throws Exception {
        String query = "match (f:" + Neo4JReqConstant.collab("Function") + ")-[s:" + Neo4JReqConstant.collab("Satisfies") + "]->(o:" + Neo4JReqConstant.collab("Objective") + ")-[p:"
                + Neo4JReqConstant.collab("Prevents") + "]->(po:" + Neo4JReqConstant.collab("Potentiality") + " { modelNodeId: '"
                + Neo4JId.createIdUsingCollaboration(potentiality.getId(), this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName()) + "' }) return distinct f";
        System.out.println("************** query = \n" + query);
        GJaxbGenericModel response = CoreGovClient.singleQuery(this.getUcManager().getCoreClient(), query, this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName());
        if (response != null) {
            List<Function> functions = new ArrayList<>();
            for (GJaxbNode f : response.getNode()) {
                Function function = (Function) this.getUcManager().findInstance(f.getId());
                if (function == null) {
                    function = this.getUcManager().newInstance(Function.class, f);
                }

                // Guards against adding the same instance twice, relying on equals.
                if (!functions.contains(function)) {
                    functions.add(function);
                }
            }
            return functions;
        }
        return null;
    }

    /**
     * Finds functions the potentiality reaches through a Treated_By edge; a null or empty response
     * is handled as in findPreventivesFunctions.
     */
    private List<Function> findCorrectivesProcedures(Potentiality potentiality) throws Exception {
        String query = "match (pr:" + Neo4JReqConstant.collab("Function") + ")<-[t:" + Neo4JReqConstant.collab("Treated_By") + "]-(po:" + Neo4JReqConstant.collab("Potentiality") + " { modelNodeId: '"
                + Neo4JId.createIdUsingCollaboration(potentiality.getId(), this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName()) + "' }) return distinct pr";
        System.out.println("************** query = \n" + query);
        GJaxbGenericModel response = CoreGovClient.singleQuery(this.getUcManager().getCoreClient(), query, this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName());
        if (response != null) {
            List<Function> procedures = new ArrayList<>();
            for (GJaxbNode p : response.getNode()) {
                Function procedure = (Function) this.getUcManager().findInstance(p.getId());
                if (procedure == null) {
                    procedure = this.getUcManager().newInstance(Function.class, p);
                }

                if (!procedures.contains(procedure)) {
                    procedures.add(procedure);
                }
            }
            return procedures;
        }
        return null;
    }

    /**
     * Appends each objective to the list for its coverage, creating the list on first use; e.g.
     * (0.5, O1), (0.5, O2), (1.0, O3) give {0.5: [O1, O2], 1.0: [O3]}. A null array is ignored,
     * but a null entry inside it throws NullPointerException.
     */
    public void addSatisfiedObjectives(Entry<Double, Objective>... objectives) {
        if (objectives != null) {
            for (Entry<Double, Objective> entry : objectives) {
                Double coverage = entry.getKey();
                Objective objective = entry.getValue();
                if (satisfiedObjectives.get(coverage) == null) {
                    satisfiedObjectives.put(coverage, new ArrayList<>());
                }
                satisfiedObjectives.get(coverage).add(objective);
            }
        }
    }

    /**
     * Returns the live map, which getGenericModel turns into Satisfies edges.
     */
    public Map<Double, List<Objective>> getSatisfiedObjectives() {
        return satisfiedObjectives;
    }

    // needs
    public Map<GJaxbEdge, Function> getNeedsFunctions() throws Exception {
        // Loads Needs targets on first call; when the query gets no response the field stays null
        // and the next call queries again.
        if (needsFunctions == null) {
            needsFunctions = findNeedsServices(this.getId());
        }
        return needsFunctions;
    }

    public Map<GJaxbEdge, Function> getImpliesFunctions() throws Exception {
        if (impliesFunctions == null) {
            impliesFunctions = findImpliesServices(this.getId());
        }
        return impliesFunctions;
    }

    public Map<GJaxbEdge, Function> getSupportsFunctions() throws Exception {
        if (supportsFunctions == null) {
            supportsFunctions = findSupportsServices(this.getId());
        }
        return supportsFunctions;
    }

    /**
     * Replaces the cached map; passing null makes the next getNeedsFunctions query the graph
     * again.
     */
    public void setNeedsFunctions(Map<GJaxbEdge, Function> needsFunctions) {
        this.needsFunctions = needsFunctions;
    }

    /**
     * Passing null makes the next getImpliesFunctions query again.
     */
    public void setImpliesFunctions(Map<GJaxbEdge, Function> impliesFunctions) {
        this.impliesFunctions = impliesFunctions;
    }

    /**
     * Passing null makes the next getSupportsFunctions query again.
     */
    public void setSupportsFunctions(Map<GJaxbEdge, Function> supportFunctions) {
        this.supportsFunctions = supportFunctions;
    }

    // needs
    private Map<GJaxbEdge, Function> findNeedsServices(String serviceId) throws Exception {
        // Returns each Needs edge leaving this function with its target. A target new to the
        // manager has its actors loaded at once, which also records that target function on each
        // of those actors.
        String query = "match (n1:" + Neo4JReqConstant.collab("Function") + " { modelNodeId: '" + Neo4JId.createIdUsingCollaboration(serviceId, this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName()) + "' })-[r:"
                + Neo4JReqConstant.collab("Needs") + " ]->(n2:" + Neo4JReqConstant.collab("Function") + ") return distinct r, n2";
        System.out.println("************** query = \n" + query);
        GJaxbGenericModel response = CoreGovClient.singleQuery(this.getUcManager().getCoreClient(), query, this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName());
        if (response != null) {
            Map<GJaxbEdge, Function> functs = new HashMap<>();
            for (GJaxbEdge needs : response.getEdge()) {
                GJaxbNode f = needs.getTarget();
                Function subFunction = (Function) this.getUcManager().findInstance(f.getId());
                if (subFunction == null) {
                    subFunction = this.getUcManager().newInstance(Function.class, f);
                    subFunction.getPossibleActorsByExpertise();
                }

                // Keeps one edge per target function: with two Needs edges to the same function,
                // the one the response lists first stays.
                if (!functs.values().contains(subFunction)) {
                    functs.put(needs, subFunction);
                }
            }
            return functs;
        }
        return null;
    }

    // implies
    private Map<GJaxbEdge, Function> findImpliesServices(String serviceId) throws Exception {
        // Same pattern as findNeedsServices for Implies edges.
        String query = "match (n1:" + Neo4JReqConstant.collab("Function") + " { modelNodeId: '" + Neo4JId.createIdUsingCollaboration(serviceId, this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName()) + "' })-[r:"
                + Neo4JReqConstant.collab("Implies") + " ]->(n2:" + Neo4JReqConstant.collab("Function") + ") return distinct r, n2";
        System.out.println("************** query = \n" + query);
        GJaxbGenericModel response = CoreGovClient.singleQuery(this.getUcManager().getCoreClient(), query, this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName());
        if (response != null) {
            Map<GJaxbEdge, Function> functs = new HashMap<>();
            for (GJaxbEdge implies : response.getEdge()) {
                GJaxbNode f = implies.getTarget();
                Function subFunction = (Function) this.getUcManager().findInstance(f.getId());
                if (subFunction == null) {
                    subFunction = this.getUcManager().newInstance(Function.class, f);
                    subFunction.getPossibleActorsByExpertise();
                }

                // One entry per target function, under the first edge seen.
                if (!functs.values().contains(subFunction)) {
                    functs.put(implies, subFunction);
                }
            }
            return functs;
        }
        return null;
    }

    // supports
    private Map<GJaxbEdge, Function> findSupportsServices(String serviceId) throws Exception {
        // Same pattern as findNeedsServices for Supports edges leaving this function.
        String query = "match (n1:" + Neo4JReqConstant.collab("Function") + " { modelNodeId: '" + Neo4JId.createIdUsingCollaboration(serviceId, this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName()) + "' })-[r:"
                + Neo4JReqConstant.collab("Supports") + " ]->(n2:" + Neo4JReqConstant.collab("Function") + ") return distinct r, n2";
        System.out.println("************** query = \n" + query);
        GJaxbGenericModel response = CoreGovClient.singleQuery(this.getUcManager().getCoreClient(), query, this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName());
        if (response != null) {
            Map<GJaxbEdge, Function> functs = new HashMap<>();
            for (GJaxbEdge supports : response.getEdge()) {
                GJaxbNode f = supports.getTarget();
                Function subFunction = (Function) this.getUcManager().findInstance(f.getId());
                if (subFunction == null) {
                    subFunction = this.getUcManager().newInstance(Function.class, f);
                    subFunction.getPossibleActorsByExpertise();
                }

                // One entry per target function, under the first edge seen.
                if (!functs.values().contains(subFunction)) {
                    functs.put(supports, subFunction);
                }
            }
            return functs;
        }
        return null;
    }

    /**
     * Finds ACTIVE functions linked to this one by a chain of one or more Near relations in either
     * direction, kept in first-seen order without duplicates.
     */
    public List<Function> getNearActiveFunctions() {
        if (nearActiveFunctions == null) {
            // The list is assigned before the query, so after an exception later calls return the
            // list as it stood and do not query again.
            nearActiveFunctions = new ArrayList<>();
            try {
                // The replace calls put regex-friendly collaboration and knowledge-space names
                // into any ${collaboration} or ${knowledgeSpace} placeholder of the built text.
                String query = new String(
                        "match (f1:" + Neo4JReqConstant.collab("Function") + ":ACTIVE)-[:" + Neo4JReqConstant.core("Near") + "*]-(f:" + Neo4JReqConstant.collab("Function") + " { modelNodeId : '"
                                + Neo4JId.createIdUsingCollaboration(this.getId(), this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName()) + "'} )  return distinct f1  ").replace("${collaboration}",
                                        RegExpHelper.toRegexFriendlyName(this.getUcManager().getCollaborationName())).replace("${knowledgeSpace}", RegExpHelper.toRegexFriendlyName(this.getUcManager().getKnowledgeSpaceName()));
                List<GJaxbGenericModel> pathsModel = CoreGovClient.multipleQuery(this.getUcManager().getCoreClient(), query, this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName());
                // multipleQuery returns several models, and the nodes of each one are collected.
                for (GJaxbGenericModel path : pathsModel) {
                    for (GJaxbNode node : path.getNode()) {
                        GJaxbNode activeFunction = node;

                        Function subFunction = (Function) this.getUcManager().findInstance(activeFunction.getId());
                        if (subFunction == null) {
                            subFunction = this.getUcManager().newInstance(Function.class, activeFunction);
                            subFunction.getPossibleActorsByExpertise();
                        }

                        if (!nearActiveFunctions.contains(subFunction)) {
                            nearActiveFunctions.add(subFunction);
                        }
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return nearActiveFunctions;
    }

    /**
     * Returns, for each expertise from getPossibleActorsByExpertise, the actors allowed to work on
     * the objective; each expertise gets an entry, possibly empty. The TreeMap has no comparator,
     * so Expertise keys must be mutually comparable.
     */
    public TreeMap<Expertise, List<Actor<?>>> findPossibleActorsToResolveObjective(Objective obj) throws Exception {
        TreeMap<Expertise, List<Actor<?>>> mapActorsForObj = new TreeMap<>();

        boolean useVolunteers = false;
        // Only the exact value "yes" admits volunteers; a missing property or any other value
        // keeps them out.
        GJaxbProperty useVolunteersProp = GenericModelHelper.findProperty("use volunteers", obj.getModel().getProperty());
        if (useVolunteersProp != null && useVolunteersProp.getValue() != null) {
            if (useVolunteersProp.getValue().equals("yes")) {
                useVolunteers = true;
            } else {
                useVolunteers = false;
            }
        }

        for (Map.Entry<Expertise, List<Actor<?>>> entry : this.getPossibleActorsByExpertise().entrySet()) {
            Expertise expertise = entry.getKey();

            List<Actor<?>> actors = entry.getValue();
            mapActorsForObj.put(expertise, new ArrayList<>());
            for (Actor<?> actor : actors) {
                // A null territory list means no location check at all, while an empty list admits
                // the actor nowhere.
                List<Territory> territories = actor.findActsOnTerritories();
                if (territories != null) {
                    // Runs per territory, so an actor with several matching territories is added,
                    // or warned about, once for each of them.
                    for (Territory territory : territories) {
                        boolean add = false;
                        // Location tests in order: the objective itself if it has a valid
                        // geolocation, then each concerned actuality, then each concerned
                        // potentiality; the first one inside the territory admits the actor.
                        if (GeometryHelper.getInstance().hasValidGeoLocation(obj.getModel()) && GeometryHelper.getInstance().contains(territory.getModel(), obj.getModel())) {
                            add = true;
                        } else {
                            for (Actuality actuality : obj.getActualitiesConcerned()) {
                                if (GeometryHelper.getInstance().hasValidGeoLocation(actuality.getModel()) && GeometryHelper.getInstance().contains(territory.getModel(), actuality.getModel())) {
                                    add = true;
                                    break;
                                }
                            }
                            if (!add) {
                                for (Entry<GJaxbIndicatorValue, Potentiality> potentialities : obj.getPotentialitiesConcerned().entrySet()) {
                                    Potentiality potentiality = potentialities.getValue();
                                    if (GeometryHelper.getInstance().hasValidGeoLocation(potentiality.getModel()) && GeometryHelper.getInstance().contains(territory.getModel(), potentiality.getModel())) {
                                        add = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (add) {
                            GJaxbProperty type = GenericModelHelper.findProperty("type", actor.getModel().getProperty());
                            // An actor without a type counts as professional; e.g. type
                            // "volunteer" with use volunteers "no" is logged and skipped, and a
                            // type other than these two is always skipped.
                            String typeValue = (type != null && type.getValue() != null) ? type.getValue() : "professional";

                            if (typeValue.equals("professional") || (typeValue.equals("volunteer") && useVolunteers)) {
                                mapActorsForObj.get(expertise).add(actor);
                            } else {
                                LOG.warn("Actor '" + actor.getName() + "' (" + typeValue + ") not authorized for this objective : " + obj.getName() + "(use volunteer: " + useVolunteers + ")");
                            }
                        }
                    }
                } else {
                    // Same type filter as above, applied without any territory check.
                    GJaxbProperty type = GenericModelHelper.findProperty("type", actor.getModel().getProperty());
                    String typeValue = (type != null && type.getValue() != null) ? type.getValue() : "professional";

                    if (typeValue.equals("professional") || (typeValue.equals("volunteer") && useVolunteers)) {
                        mapActorsForObj.get(expertise).add(actor);
                    } else {
                        LOG.warn("Actor '" + actor.getName() + "' (" + typeValue + ") not authorized for this objective : " + obj.getName() + "(use volunteer: " + useVolunteers + ")");
                    }
                }
            }
        }

        return mapActorsForObj;
    }

    /**
     * Loads candidate actors with one query: all shortest paths from ACTIVE Community, Person or
     * Good nodes to this function over Provides, Has and Near relations, where every node on the
     * path carries both the collaboration and knowledge-space labels. findMainActor turns each
     * path into at most one actor with its expertise.
     */
    public Map<Expertise, List<Actor<?>>> getPossibleActorsByExpertise() {

        if (possibleActorsByExpertise == null) {
            // Assigned before the query, so a failed query leaves an empty or partial map that
            // later calls return without retrying.
            possibleActorsByExpertise = new HashMap<>();
            try {
                String query = new String("match p = allShortestPaths((a:ACTIVE)-[:" + Neo4JReqConstant.collab("Provides") + "|" + Neo4JReqConstant.collab("Has") + "|" + Neo4JReqConstant.core("Near") + "*]-(f { modelNodeId : '"
                        + Neo4JId.createIdUsingCollaboration(this.getId(), this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName()) + "'} ))  where (a:"
                        + Neo4JReqConstant.collab("Community") + " or a:" + Neo4JReqConstant.collab("Person") + " or a:" + Neo4JReqConstant.collab("Good") + ") and (f:" + Neo4JReqConstant.collab("Function")
                        + ") and all(x in nodes(p) where x:`${collaboration}`&`${knowledgeSpace}`) return p  ").replace("${collaboration}", RegExpHelper.toRegexFriendlyName(this.getUcManager().getCollaborationName()))
                                .replace("${knowledgeSpace}", RegExpHelper.toRegexFriendlyName(this.getUcManager().getKnowledgeSpaceName()));
                List<GJaxbGenericModel> pathsModel = CoreGovClient.multipleQuery(this.getUcManager().getCoreClient(), query, this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName());
                for (GJaxbGenericModel path : pathsModel) {
                    Entry<Expertise, Actor<?>> entry = findMainActor(path);
                    if (entry != null) {
                        Expertise expertise = entry.getKey();
                        Actor<?> actor = entry.getValue();

                        // Actors share a list only when Expertise equality treats separately built
                        // Expertise objects as the same key.
                        if (this.possibleActorsByExpertise.get(expertise) == null) {
                            this.possibleActorsByExpertise.put(expertise, new ArrayList<>());
                        }
                        this.possibleActorsByExpertise.get(expertise).add(actor);
                        // Records the reverse link, so the actor knows it can provide this
                        // function at this expertise.
                        actor.addProvidedFunctions(Map.entry(expertise, this));

                        // Duplicates are removed after each addition because several shortest
                        // paths can end at the same actor.
                        UsecaseModelManager.deleteDuplicateInstances((List)this.possibleActorsByExpertise.get(expertise));
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return possibleActorsByExpertise;
    }

    /**
     * Returns the first expertise, in HashMap iteration order, whose list contains the actor, or
     * null; the field is read directly, so getPossibleActorsByExpertise must have run first or a
     * NullPointerException follows.
     */
    public Expertise getExpertise(Actor<?> actor) {
        for (Map.Entry<Expertise, List<Actor<?>>> entry : this.possibleActorsByExpertise.entrySet()) {
            Expertise expertise = entry.getKey();
            List<Actor<?>> actors = entry.getValue();
            if (actors.contains(actor)) {
                return expertise;
            }
        }
        return null;
    }

    /**
     * Walks backwards from this function through the path's edges, breadth first, until a Provides
     * edge names a provider. A Provides edge from a node that is not a Role gives that node; one
     * from a Role gives the source of the role's first incoming Has edge; any other edge queues
     * its source's incoming edges. Returns null when no provider is found.
     */
    private Map.Entry<Expertise, Actor<?>> findMainActor(GJaxbGenericModel path) throws Exception {
        Actor<?> actor = null;
        Expertise expertise = null;
        GJaxbNode providerActor = null;
        GenericModelManager man = new GenericModelManager(path);
        GJaxbNode mainFunction = GenericModelHelper.findNodeById(this.getId(), path.getNode());
        List<GJaxbEdge> edges = man.findInputEdgesOfNode(mainFunction);
        boolean found = false;
        while (!edges.isEmpty() && !found) {
            GJaxbEdge edge = edges.remove(0);
            if (GenericModelHelper.collab("Provides").equals(edge.getType())) {
                if (!edge.getSource().getType().equals(GenericModelHelper.collab("Role"))) {
                    found = true;
                    providerActor = edge.getSource();
                    // The expertise property holds a percentage, so "80" becomes 0.8; without a
                    // value the Expertise keeps the 100 given to its constructor, and non-numeric
                    // text throws NumberFormatException.
                    String expertiseValue = GenericModelHelper.findProperty("expertise", (List<GJaxbProperty>) edge.getProperty(), true).getValue();
                    expertise = new Expertise(100);
                    if (expertiseValue != null && !expertiseValue.isBlank()) {
                        expertise.setValue(Double.parseDouble(expertiseValue) / 100);
                    }
                } else {
                    GJaxbNode roleNode = edge.getSource();
                    List<GJaxbEdge> inputEdgesRole = man.findInputEdgesOfNode(roleNode);
                    // If the role has no incoming Has edge, found stays false and the search goes
                    // on with the edges already queued; the role's other incoming edges are not
                    // queued.
                    for (GJaxbEdge inputEdgeRole : inputEdgesRole) {
                        if (GenericModelHelper.collab("Has").equals(inputEdgeRole.getType())) {
                            found = true;
                            providerActor = inputEdgeRole.getSource();
                            // The expertise is still read from the Provides edge leaving the role,
                            // not from the Has edge.
                            String expertiseValue = GenericModelHelper.findProperty("expertise", (List<GJaxbProperty>) edge.getProperty(), true).getValue();
                            expertise = new Expertise(100);
                            if (expertiseValue != null && !expertiseValue.isBlank()) {
                                expertise.setValue(Double.parseDouble(expertiseValue) / 100);
                            }
                            break;
                        }
                    }
                }
            } else {
                // Extends the search one step further back; edges are taken from the front of the
                // queue, so the Provides edge nearest the function wins.
                edges.addAll(man.findInputEdgesOfNode(edge.getSource()));
            }
        }

        if (providerActor != null) {
            // If the provider is frozen or is not one of the following type we
            // take the nearest active actor in precedent nodes.
            if (providerActor.getStatus().contains(GJaxbStatusType.FREEZE) || (providerActor.getType().equals(GenericModelHelper.collab("Person")) || providerActor.getType().equals(GenericModelHelper.collab("Good"))
                    || providerActor.getType().equals(GenericModelHelper.collab("Community"))) == false) {
                // Keeps the original provider when no ACTIVE Person, Good or Community precedes
                // it.
                GJaxbNode nearActorNode = findFirstPreceedingActiveNearActorNode(providerActor, man);
                if (nearActorNode != null) {
                    providerActor = nearActorNode;
                }
            }

            // A registered instance is reused whatever its type; otherwise one is built from the
            // node type. If neither applies, actor stays null and Map.entry, which rejects null
            // values, throws NullPointerException.
            if (this.getUcManager().findInstance(providerActor.getId()) != null) {
                actor = (Actor<?>) this.getUcManager().findInstance(providerActor.getId());
            } else if (providerActor.getType().equals(GenericModelHelper.collab("Person"))) {
                actor = this.getUcManager().newInstance(Person.class, providerActor);
            } else if (providerActor.getType().equals(GenericModelHelper.collab("Good"))) {
                actor = this.getUcManager().newInstance(Good.class, providerActor);
            } else if (providerActor.getType().equals(GenericModelHelper.collab("Community"))) {
                actor = this.getUcManager().newInstance(Community.class, providerActor);
            }
            return Map.entry(expertise, actor);
        }
        return null;
    }

    /**
     * Depth first over incoming edges: returns the node itself when it is ACTIVE and a Person,
     * Good or Community, else the first such node found by following each incoming edge in turn,
     * or null when none is reachable.
     */
    private GJaxbNode findFirstPreceedingActiveNearActorNode(GJaxbNode node, GenericModelManager man) {
        if (node.getStatus().contains(GJaxbStatusType.ACTIVE) && (node.getType().equals(GenericModelHelper.collab("Person")) || node.getType().equals(GenericModelHelper.collab("Good"))
                || node.getType().equals(GenericModelHelper.collab("Community")))) {
            return node;
        } else {
            List<GJaxbEdge> edges = man.findInputEdgesOfNode(node);
            for (GJaxbEdge edge : edges) {
                GJaxbNode preceedingActiveNode = findFirstPreceedingActiveNearActorNode(edge.getSource(), man);
                if (preceedingActiveNode != null) {
                    return preceedingActiveNode;
                }
            }
            return null;
        }
    }

    /**
     * Flattens the expertise map once; an actor listed under several expertises appears once per
     * expertise, and later changes to the map are not reflected.
     */
    public List<Actor<?>> getPossibleActorsList() {
        if (possibleActorsList == null) {
            possibleActorsList = new ArrayList<>();
            for (List<Actor<?>> actors : this.getPossibleActorsByExpertise().values()) {
                possibleActorsList.addAll(actors);
            }
        }
        return possibleActorsList;
    }

    /**
     * Adds this function's relations to the Asset model, each edge with the id "<this id>::<other
     * id>" and the name "<this name> to <other name>". The relation maps are read from the fields,
     * so relations never loaded produce no edges and no query runs here.
     */
    @Override
    public GJaxbGenericModel getGenericModel() throws Exception {

        GJaxbGenericModel gmodel = super.getGenericModel();

        for (Entry<Double, List<Objective>> entry : satisfiedObjectives.entrySet()) {
            Double coverage = entry.getKey();
            List<Objective> objectives = entry.getValue();
            for (Objective objective : objectives) {
                gmodel.getNode().add(objective.getModel());
                GJaxbEdge satisfiedEdge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Satisfies"));
                satisfiedEdge.setId(this.model.getId() + "::" + objective.getModel().getId());
                GenericModelHelper.findProperty("name", satisfiedEdge.getProperty(), true).setValue(GenericModelHelper.getName(this.model) + " to " + GenericModelHelper.getName(objective.getModel()));
                // Coverage is written with Double.toString, e.g. 0.75 gives "0.75".
                GenericModelHelper.findProperty("coverage", satisfiedEdge.getProperty(), true).setValue(coverage.toString());
                satisfiedEdge.setSource(this.model);
                satisfiedEdge.setTarget(objective.getModel());
                gmodel.getEdge().add(satisfiedEdge);
            }
        }

        for (Entry<Asset<?>, List<GJaxbImpact>> impactedAsset : this.impactCausedByFunctionOnAssets.entrySet()) {
            // asset impacted by the function
            Asset<?> asset = impactedAsset.getKey();

            gmodel.getNode().add(asset.getModel());
            GJaxbEdge impactsEdge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Impacts"));
            impactsEdge.setId(this.model.getId() + "::" + asset.getModel().getId());
            GenericModelHelper.findProperty("name", impactsEdge.getProperty(), true).setValue(GenericModelHelper.getName(this.model) + " to " + GenericModelHelper.getName(asset.getModel()));

            // Each impact is marshalled to JSON under the indicator name it carries, the same
            // property name the find methods read impacts from.
            for (GJaxbImpact impact : impactedAsset.getValue()) {
                GenericModelHelper.findProperty(impact.getPropertyName(), impactsEdge.getProperty(), true)
                        .setValue(JSONJAXBContext.getInstance().marshallAnyElement(impact));
            }

            impactsEdge.setSource(this.model);
            impactsEdge.setTarget(asset.getModel());

            gmodel.getEdge().add(impactsEdge);
        }

        for (Entry<Asset<?>, List<GJaxbImpact>> impactingAsset : this.impactCausedByAssetsOnFunction.entrySet()) {
            // asset impacting the function
            Asset<?> asset = impactingAsset.getKey();

            gmodel.getNode().add(asset.getModel());
            GJaxbEdge impactsEdge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Impacts"));
            // Incoming impacts use the same id pattern as outgoing ones, so an asset that both
            // impacts and is impacted by this function yields two edges sharing one id.
            impactsEdge.setId(this.model.getId() + "::" + asset.getModel().getId());
            GenericModelHelper.findProperty("name", impactsEdge.getProperty(), true).setValue(GenericModelHelper.getName(this.model) + " to " + GenericModelHelper.getName(asset.getModel()));

            for (GJaxbImpact impact : impactingAsset.getValue()) {
                GenericModelHelper.findProperty(impact.getPropertyName(), impactsEdge.getProperty(), true)
                        .setValue(JSONJAXBContext.getInstance().marshallAnyElement(impact));
            }

            // Direction is reversed here: the asset is the source and this function the target.
            impactsEdge.setSource(asset.getModel());
            impactsEdge.setTarget(this.model);

            gmodel.getEdge().add(impactsEdge);
        }

        if (implementationPotentialities != null) {
            for (Potentiality potentiality : implementationPotentialities.keySet()) {
                gmodel.getNode().add(potentiality.getModel());
                GJaxbEdge inducesEdge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Induces"));
                inducesEdge.setId(this.model.getId() + "::" + potentiality.getModel().getId());
                GenericModelHelper.findProperty("name", inducesEdge.getProperty(), true).setValue(GenericModelHelper.getName(this.model) + " to " + GenericModelHelper.getName(potentiality.getModel()));

                inducesEdge.setSource(this.model);
                inducesEdge.setTarget(potentiality.getModel());
                gmodel.getEdge().add(inducesEdge);
            }

        }

        if (needsFunctions != null) {
            for (Function preFunction : needsFunctions.values()) {
                gmodel.getNode().add(preFunction.getModel());
                GJaxbEdge needsEdge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Needs"));
                needsEdge.setId(this.model.getId() + "::" + preFunction.getModel().getId());
                GenericModelHelper.findProperty("name", needsEdge.getProperty(), true).setValue(GenericModelHelper.getName(this.model) + " to " + GenericModelHelper.getName(preFunction.getModel()));

                needsEdge.setSource(this.model);
                needsEdge.setTarget(preFunction.getModel());
                gmodel.getEdge().add(needsEdge);
            }
        }

        if (impliesFunctions != null) {
            for (Function impliesFunction : impliesFunctions.values()) {
                gmodel.getNode().add(impliesFunction.getModel());
                GJaxbEdge impliesEdge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Implies"));
                impliesEdge.setId(this.model.getId() + "::" + impliesFunction.getModel().getId());
                GenericModelHelper.findProperty("name", impliesEdge.getProperty(), true).setValue(GenericModelHelper.getName(this.model) + " to " + GenericModelHelper.getName(impliesFunction.getModel()));

                impliesEdge.setSource(this.model);
                impliesEdge.setTarget(impliesFunction.getModel());
                gmodel.getEdge().add(impliesEdge);
            }
        }

        if (supportsFunctions != null) {
            for (Function supportFunction : supportsFunctions.values()) {
                gmodel.getNode().add(supportFunction.getModel());
                GJaxbEdge supportsEdge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Supports"));
                supportsEdge.setId(this.model.getId() + "::" + supportFunction.getModel().getId());
                GenericModelHelper.findProperty("name", supportsEdge.getProperty(), true).setValue(GenericModelHelper.getName(this.model) + " to " + GenericModelHelper.getName(supportFunction.getModel()));

                // Supports edges are written from the related function to this one, the reverse of
                // Needs and Implies.
                supportsEdge.setSource(supportFunction.getModel());
                supportsEdge.setTarget(this.model);
                gmodel.getEdge().add(supportsEdge);
            }
        }

        // Collapses nodes added by several relations, such as an asset that appears in both impact
        // maps.
        GenericModelHelper.deleteDuplicateNodes(gmodel.getNode());
        GenericModelHelper.deleteDuplicateEdges(gmodel.getEdge());

        return gmodel;
    }

    /**
     * Reads Impacts edges leaving the given node and, for each indicator whose concept equals the
     * target resource's type, parses the edge property named after that indicator into a
     * GJaxbImpact. The response is used only when its model holds at least one node.
     */
    protected Map<Asset<?>, List<GJaxbImpact>> findImpactsCausedByFunctionOnAssets(AbstractModel<?> function) throws Exception {
        Map<Asset<?>, List<GJaxbImpact>> res = new HashMap<>();

        GJaxbQuery query = new GJaxbQuery();
        query.setQuery("match (n { modelNodeId : '" + Neo4JId.createIdUsingCollaboration(function.getId(), this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName()) + "' })-[ri:`"+GenericModelHelper.collab("Impacts")+"`]->(r) return distinct ri, r");
        // The query carries the manager's collaboration and knowledge-space names in its selected
        // knowledge space.
        query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
        query.getSelectedKnowledgeSpace().setCollaborationName(this.getUcManager().getCollaborationName());
        query.getSelectedKnowledgeSpace().setKnowledgeName(this.getUcManager().getKnowledgeSpaceName());

        GJaxbQueryResponse queryResponse = this.getUcManager().getCoreClient().query(query);
        if (queryResponse.getSingle() != null && queryResponse.getSingle().getGenericModel() != null && !queryResponse.getSingle().getGenericModel().getNode().isEmpty()) {

            for (GJaxbEdge impactEdge : queryResponse.getSingle().getGenericModel().getEdge()) {

                // Targets are looked up among registered instances by id, and the cast assumes
                // each one is a Resource; that instance is the result key.
                Resource<?> rsc=(Resource<?>)this.getUcManager().findInstance(impactEdge.getTarget().getId());

                if (!res.containsKey(rsc)) {
                    res.put(rsc, new ArrayList<>());
                }

                for (Indicator indicator : this.getUcManager().getIndicatorManager().getIndicators().values()) {
                    if (indicator.getDefinition().getConcept().equals(rsc.getType())) {

                        GJaxbProperty kpiProp = GenericModelHelper.findProperty(indicator.getDefinition().getName(), impactEdge.getProperty());
                        if (kpiProp != null) {
                            // The property holds the inner JSON object, so it is wrapped under an
                            // impact root for unmarshalling, and the indicator name is kept on the
                            // result for later marshalling.
                            GJaxbImpact impactedInstance = JSONJAXBContext.getInstance().unmarshall("{ \"impact\" : " + kpiProp.getValue() + " }", GJaxbImpact.class);
                            impactedInstance.setPropertyName(indicator.getDefinition().getName());
                            res.get(rsc).add(impactedInstance);
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * Keys by the registered instance found for the asset's id, not by the argument itself; with
     * null varargs only the empty list is ensured.
     */
    public void addImpactsCausedByFunctionOnAssets(Asset<?> impactedasset, GJaxbImpact... impacts) throws Exception {
        Resource<?> rsc=(Resource<?>)this.getUcManager().findInstance(impactedasset.getId());

        if (!impactCausedByFunctionOnAssets.containsKey(rsc)) {
            impactCausedByFunctionOnAssets.put(rsc, new ArrayList<>());
        }

        if (impacts != null) {
            impactCausedByFunctionOnAssets.get(rsc).addAll(Arrays.asList(impacts));
        }
    }

    public Map<Asset<?>, List<GJaxbImpact>> getImpactsCausedByFunctionOnAssets() {
        return impactCausedByFunctionOnAssets;
    }

    /**
     * Reverse of findImpactsCausedByFunctionOnAssets: reads Impacts edges entering the given node
     * and keys them by their source. Indicators are matched here against the function's type, not
     * the resource's.
     */
    protected Map<Asset<?>, List<GJaxbImpact>> findImpactsCausedByAssetsOnFunction(AbstractModel<?> function) throws Exception {
        Map<Asset<?>, List<GJaxbImpact>> res = new HashMap<>();

        GJaxbQuery query = new GJaxbQuery();
        query.setQuery("match (r)-[ri:`"+GenericModelHelper.collab("Impacts")+"`]->(n { modelNodeId : '" + Neo4JId.createIdUsingCollaboration(function.getId(), this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName()) + "' }) return distinct ri, r");
        query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
        query.getSelectedKnowledgeSpace().setCollaborationName(this.getUcManager().getCollaborationName());
        query.getSelectedKnowledgeSpace().setKnowledgeName(this.getUcManager().getKnowledgeSpaceName());

        GJaxbQueryResponse queryResponse = this.getUcManager().getCoreClient().query(query);
        if (queryResponse.getSingle() != null && queryResponse.getSingle().getGenericModel() != null && !queryResponse.getSingle().getGenericModel().getNode().isEmpty()) {

            for (GJaxbEdge impactEdge : queryResponse.getSingle().getGenericModel().getEdge()) {

                Resource<?> rsc=(Resource<?>)this.getUcManager().findInstance(impactEdge.getSource().getId());

                if (!res.containsKey(rsc)) {
                    res.put(rsc, new ArrayList<>());
                }

                for (Indicator indicator : this.getUcManager().getIndicatorManager().getIndicators().values()) {
                    if (indicator.getDefinition().getConcept().equals(function.getType())) {

                        GJaxbProperty kpiProp = GenericModelHelper.findProperty(indicator.getDefinition().getName(), impactEdge.getProperty());
                        if (kpiProp != null) {
                            GJaxbImpact impactedInstance = JSONJAXBContext.getInstance().unmarshall("{ \"impact\" : " + kpiProp.getValue() + " }", GJaxbImpact.class);
                            impactedInstance.setPropertyName(indicator.getDefinition().getName());
                            res.get(rsc).add(impactedInstance);
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * Same rules as addImpactsCausedByFunctionOnAssets, for impacts received by this function.
     */
    public void addImpactsCausedByResourcesOnFunction(Asset<?> impactingAsset, GJaxbImpact... impacts) throws Exception {
        Resource<?> rsc=(Resource<?>)this.getUcManager().findInstance(impactingAsset.getId());

        if (!impactCausedByAssetsOnFunction.containsKey(rsc)) {
            impactCausedByAssetsOnFunction.put(rsc, new ArrayList<>());
        }

        if (impacts != null) {
            impactCausedByAssetsOnFunction.get(rsc).addAll(Arrays.asList(impacts));
        }
    }

    public Map<Asset<?>, List<GJaxbImpact>> getImpactsCausedByAssetsOnFunction() {
        return impactCausedByAssetsOnFunction;
    }

    /**
     * Copies the node under the id "node_" plus a random UUID and builds a new Function from it;
     * relations are queried again for the new id, not copied, and any exception surfaces as
     * RuntimeException rather than CloneNotSupportedException.
     */
    @Override
    public Function clone() throws CloneNotSupportedException {
        Function clonedFunction = null;
        try {
            GJaxbNode newNode = GenericModelHelper.cloneNode(model);
            newNode.setId("node_" + UUID.randomUUID().toString());

            clonedFunction = new Function(newNode, this.getUcManager());
            return clonedFunction;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
