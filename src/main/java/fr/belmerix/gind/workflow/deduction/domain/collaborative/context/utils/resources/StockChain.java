/*
 * Reads which stocks a function takes or fills and which functions feed them, from the function's
 * resources management tables and from Cypher queries sent through the core client. Table rows of
 * type FROM_STOCK are folded into maps keyed by cleaned stock id. upstreamFunctions walks consumed
 * stocks and tries Produces edges, then Acts_On edges, then a scan of all active or frozen
 * function instances. isRunByMachine stores its answer in the model's user data under one key, so
 * later calls skip the query. Every query embeds ids through literal so that a quote inside an id
 * cannot end the string early.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources;

import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbResourceOriginType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbResourcesManagementArrayTO;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Navigation of the stock chain: which stocks a function takes or fills, and
 * which functions produce or act on a stock. {@code isRunByMachine} decides,
 * with a core read, whether a function is machine-run.
 */
public final class StockChain {

    /**
     * Holds only static methods, so instances are never needed.
     */
    private StockChain() {
    }

    /**
     * Quantity required for each distinct stock: the identical items listed
     * for one stock are folded and summed into a single requirement.
     */
    public static Map<String, Double> quantities(ResourcesManagementArray table) {
        // LinkedHashMap keeps stocks in first-seen row order, which upstreamFunctions then follows
        // when it queries for fillers.
        Map<String, Double> quantities = new LinkedHashMap<>();
        // A null table or a missing array yields an empty map rather than an exception.
        if (table == null || table.getResourcesArray() == null) {
            return quantities;
        }
        for (GJaxbResourcesManagementArrayTO.Resource row : table.getResourcesArray().getResource()) {
            // Only FROM_STOCK rows with a stock and a stock id count; rows of any other origin
            // type are skipped.
            if (row.getType() == GJaxbResourceOriginType.FROM_STOCK
                    && row.isSetFromStock() && row.getFromStock().getStock() != null
                    && row.getFromStock().getStock().getStockId() != null) {
                // Rows whose ids clean to the same key are summed: two rows for one stock with
                // quantities 2 and 3 give 5.0, and a row without a precise quantity adds 1.
                quantities.merge(Neo4JId.cleanId(row.getFromStock().getStock().getStockId()), precise(row.getFromStock().getQuantity()), Double::sum);
            }
        }
        return quantities;
    }

    /** Names of the stocks consumed by a function. */
    public static Map<String, String> stocksTaken(Function function) {
        // The consumes table is read through names, so a stock without a name is listed under its
        // raw id.
        return names(function.getConsumes());
    }

    /** Names of the stocks produced plus the stocks the function acts on. */
    public static Map<String, String> stocksFilled(Function function) {
        // Produced stocks go in first and the later sources use putIfAbsent, so for a shared id
        // the name from the produces table wins.
        Map<String, String> stocks = names(function.getProduces());
        PartnerFunctions.actsOn(function).forEach(stocks::putIfAbsent);
        // A failed query is only logged, and the caller still gets the produced and partner stocks
        // gathered so far.
        try {
            UsecaseModelManager ucm = function.getUcManager();
            // Matches the function node by its collaboration-qualified id and follows Acts_On
            // edges; distinct drops a stock reached by several edges.
            String query = "match (f:" + Neo4JReqConstant.collab("Function") + " { modelNodeId: '"
                    + literal(Neo4JId.createIdUsingCollaboration(function.getId(), ucm.getCollaborationName(), ucm.getKnowledgeSpaceName()))
                    + "' })-[:" + Neo4JReqConstant.collab("Acts_On") + "]->(s:" + Neo4JReqConstant.collab("Stock") + ") return distinct s";
            GJaxbGenericModel response = CoreGovClient.singleQuery(ucm.getCoreClient(), query, ucm.getCollaborationName(), ucm.getKnowledgeSpaceName());
            if (response != null) {
                for (GJaxbNode stock : response.getNode()) {
                    stocks.putIfAbsent(Neo4JId.cleanId(stock.getId()), GenericModelHelper.getName(stock));
                }
            }
        } catch (Exception e) {
            LOG.warn("stocks acted on by '{}' not read: {}", function.getName(), e.getMessage());
        }
        return stocks;
    }

    /**
     * Same row filter as quantities, but keeps the first name seen per id and falls back to the
     * uncleaned stock id when the name is null.
     */
    private static Map<String, String> names(ResourcesManagementArray table) {
        Map<String, String> names = new LinkedHashMap<>();
        if (table == null || table.getResourcesArray() == null) {
            return names;
        }
        for (GJaxbResourcesManagementArrayTO.Resource row : table.getResourcesArray().getResource()) {
            if (row.getType() == GJaxbResourceOriginType.FROM_STOCK
                    && row.isSetFromStock() && row.getFromStock().getStock() != null
                    && row.getFromStock().getStock().getStockId() != null) {
                String name = row.getFromStock().getStock().getStockName();
                names.putIfAbsent(Neo4JId.cleanId(row.getFromStock().getStock().getStockId()), name != null
                        ? name : row.getFromStock().getStock().getStockId());
            }
        }
        return names;
    }

    /**
     * Functions producing or acting on at least one stock consumed by
     * {@code function}.
     */
    public static List<Function> upstreamFunctions(Function function) throws Exception {
        // Result list, deduplicated by function id through a linear scan, in the order the
        // consumed stocks are visited.
        List<Function> upstream = new ArrayList<>();
        for (String stockId : quantities(function.getConsumes()).keySet()) {
            // Fallback order per stock: Produces edges first, Acts_On only when none produce it,
            // and the broad scan only when neither edge exists; query failures propagate to the
            // caller.
            List<Function> fillers = functionsLinkedTo(function.getUcManager(), "Produces", stockId);
            if (fillers.isEmpty()) {
                fillers = functionsLinkedTo(function.getUcManager(), "Acts_On", stockId);
            }
            if (fillers.isEmpty()) {
                fillers = functionsFillingAnyStock(function.getUcManager(), stockId);
            }
            for (Function f : fillers) {
                // Skips the function itself, functions that ProductLinks.playableByItsMakers
                // rejects, and ids already collected, so a function feeding two consumed stocks
                // appears once, at its first position.
                if (!f.getId().equals(function.getId()) && ProductLinks.playableByItsMakers(f)
                        && upstream.stream().noneMatch(u -> u.getId().equals(f.getId()))) {
                    upstream.add(f);
                }
            }
        }
        return upstream;
    }

    /** Machine nodes providing the given function. */
    public static List<GJaxbNode> machines(Function function) throws Exception {
        // Matches instance nodes labelled ACTIVE that provide this function and also carry the
        // Good label; a null response gives an empty list.
        UsecaseModelManager ucm = function.getUcManager();
        String query = "match (m:ACTIVE:instance)-[:" + Neo4JReqConstant.collab("Provides") + "]->(f:"
                + Neo4JReqConstant.collab("Function") + " { modelNodeId: '"
                + literal(Neo4JId.createIdUsingCollaboration(function.getId(), ucm.getCollaborationName(), ucm.getKnowledgeSpaceName()))
                + "' }) where m:" + Neo4JReqConstant.collab("Good") + " return distinct m";
        GJaxbGenericModel response = CoreGovClient.singleQuery(ucm.getCoreClient(), query, ucm.getCollaborationName(), ucm.getKnowledgeSpaceName());
        List<GJaxbNode> machines = new ArrayList<>();
        if (response != null) {
            machines.addAll(response.getNode());
        }
        return machines;
    }

    /** Whether the function is a machine-run job (memoized on the model). */
    public static boolean isRunByMachine(Function function) {
        // A null function or model returns false without storing anything.
        if (function == null || function.getModel() == null) {
            return false;
        }
        // A Boolean here is an earlier answer; anything else, null included, means it has not been
        // computed yet.
        Object known = function.getModel().getUserData(RUN_BY_MACHINE);
        if (known instanceof Boolean) {
            return (Boolean) known;
        }
        boolean runByMachine = false;
        GJaxbProperty type = GenericModelHelper.findProperty("type", function.getModel().getProperty());
        try {
            // True only when the type property equals COMPUTER ignoring case and at least one
            // machine exists; thanks to short-circuiting the machines query runs only for COMPUTER
            // functions.
            runByMachine = type != null && Function.Type.COMPUTER.toString().equalsIgnoreCase(type.getValue())
                    && !machines(function).isEmpty();
        } catch (Exception e) {
            // On failure the result stays false.
            LOG.warn("machines of '{}' not read: {}", function.getName(), e.getMessage());
        }
        // The answer is stored even after a failed read, so that model is not queried again.
        function.getModel().setUserData(RUN_BY_MACHINE, runByMachine);
        return runByMachine;
    }

    /**
     * User data key under which isRunByMachine stores its answer on the function's model.
     */
    private static final String RUN_BY_MACHINE = "runByMachine";

    private static final Logger LOG = LoggerFactory.getLogger(StockChain.class);

    /**
     * The edge name is spliced into the query, so one method serves both Produces and Acts_On; a
     * function already known to the manager is reused, otherwise a new Function is built from the
     * node.
     */
    private static List<Function> functionsLinkedTo(UsecaseModelManager ucm, String edge, String stockId) throws Exception {
        String query = "match (f:" + Neo4JReqConstant.collab("Function") + ")-[:" + Neo4JReqConstant.collab(edge)
                + "]->(s:" + Neo4JReqConstant.collab("Stock") + " { modelNodeId: '"
                + literal(Neo4JId.createIdUsingCollaboration(stockId, ucm.getCollaborationName(), ucm.getKnowledgeSpaceName()))
                + "' }) return distinct f";
        GJaxbGenericModel response = CoreGovClient.singleQuery(ucm.getCoreClient(), query, ucm.getCollaborationName(), ucm.getKnowledgeSpaceName());
        List<Function> functions = new ArrayList<>();
        if (response == null) {
            return functions;
        }
        for (GJaxbNode node : response.getNode()) {
            AbstractNodeModel<?> known = ucm.findNodeInstanceById(node.getId());
            Function function = known instanceof Function ? (Function) known : ucm.newInstance(Function.class, node);
            functions.add(function);
        }
        return functions;
    }

    /**
     * First confirms the stock node exists, then loads every Function instance labelled ACTIVE or
     * FREEZE and keeps those that PartnerFunctions.fillsAnyStock accepts against the first stock
     * node returned.
     */
    private static List<Function> functionsFillingAnyStock(UsecaseModelManager ucm, String stockId) throws Exception {
        List<Function> functions = new ArrayList<>();
        GJaxbGenericModel stocks = CoreGovClient.singleQuery(ucm.getCoreClient(), "match (s:"
                + Neo4JReqConstant.collab("Stock") + " { modelNodeId: '"
                + literal(Neo4JId.createIdUsingCollaboration(stockId, ucm.getCollaborationName(), ucm.getKnowledgeSpaceName())) + "' }) return s",
                ucm.getCollaborationName(), ucm.getKnowledgeSpaceName());
        // With no stock node the broad second query is skipped entirely.
        if (stocks == null || stocks.getNode().isEmpty()) {
            return functions;
        }
        GJaxbGenericModel response = CoreGovClient.singleQuery(ucm.getCoreClient(), "match (f:"
                + Neo4JReqConstant.collab("Function") + ":instance) where f:ACTIVE or f:FREEZE return distinct f",
                ucm.getCollaborationName(), ucm.getKnowledgeSpaceName());
        if (response == null) {
            return functions;
        }
        for (GJaxbNode node : response.getNode()) {
            if (PartnerFunctions.fillsAnyStock(node, stocks.getNode().get(0))) {
                AbstractNodeModel<?> known = ucm.findNodeInstanceById(node.getId());
                functions.add(known instanceof Function ? (Function) known : ucm.newInstance(Function.class, node));
            }
        }
        return functions;
    }

    /** Escapes a value for use inside a single-quoted Cypher string literal. */
    private static String literal(String value) {
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled again: a'b becomes a\'b.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Reads the precise theoric value through floatValue, so the result carries float precision; a
     * missing value counts as one unit.
     */
    private static double precise(GJaxbIndicatorValueType quantity) {
        if (quantity != null && quantity.isSetTheoricValue() && quantity.getTheoricValue().isSetPrecise()) {
            return quantity.getTheoricValue().getPrecise().floatValue();
        }
        return 1;
    }
}
