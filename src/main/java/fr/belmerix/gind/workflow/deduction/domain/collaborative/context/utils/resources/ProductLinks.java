/*
 * Checks a Function against the graph of the collaboration's knowledge space, where stocks are
 * linked to the products they contain. The bill of materials of each produced product rewrites the
 * quantities the Function takes from its input stocks. A machine must reach a resource that makes
 * or delivers those products, or the Function is left out. The public methods change or judge the
 * Function given to them and catch their own errors, so a failure logs a warning instead of
 * stopping the caller.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources;

import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbResourcesManagementArrayTO;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProductLinks {

    private static final Logger LOG = LoggerFactory.getLogger(ProductLinks.class);

    // The bill of materials is a JSON property of the product: a "resource" array of "fromProduct" rows.
    // A product without it declares no need.
    private static final String BILL_OF_MATERIALS = "bill of materials";

    private ProductLinks() {
    }

    // Aligns the quantities a Function takes from its stocks on the bill of materials of the products it
    // puts into its stocks.
    public static void alignOnBillOfMaterials(Function function) {
        try {
            if (function.getConsumes() == null || function.getProduces() == null || function.getConsumes().getResourcesArray() == null) {
                return;
            }
            UsecaseModelManager ucm = function.getUcManager();
            // Keys are the ids of the stocks the Function fills and values the quantities it puts
            // into each; they become the multiplier of each bill of materials below.
            Map<String, Double> made = StockChain.quantities(function.getProduces());
            for (Map.Entry<String, Double> produced : made.entrySet()) {
                for (GJaxbNode product : productsOf(produced.getKey(), ucm)) {
                    Map<String, Double> bom = billOfMaterials(product);
                    if (bom.isEmpty()) {
                        continue;
                    }
                    for (GJaxbResourcesManagementArrayTO.Resource row : function.getConsumes().getResourcesArray().getResource()) {
                        if (!row.isSetFromStock() || row.getFromStock().getStock() == null || row.getFromStock().getStock().getStockId() == null) {
                            continue;
                        }
                        String stockId = Neo4JId.cleanId(row.getFromStock().getStock().getStockId());
                        for (GJaxbNode component : productsOf(stockId, ucm)) {
                            // Bill of materials keys are cleaned ids, so the component id is
                            // cleaned the same way before the lookup.
                            Double perUnit = bom.get(Neo4JId.cleanId(component.getId()));
                            if (perUnit == null) {
                                continue;
                            }
                            // Example: 2 units of component per product and 3 products put into
                            // stock give an expected 6 taken from the component's stock.
                            double expected = perUnit * produced.getValue();
                            // A row with no precise quantity reads as 1, so a bill of materials
                            // asking for anything else rewrites it.
                            double written = precise(row.getFromStock().getQuantity());
                            // Quantities are stored as floats, so the expected value is cut to
                            // float before comparing; otherwise 0.1 × 3 would differ from the
                            // stored 0.3 and be rewritten each time.
                            if (written != (float) expected) {
                                LOG.warn("[BOM] '{}' takes {} from '{}', the bill of materials of '{}' says {}: {} kept",
                                        function.getName(), written, row.getFromStock().getStock().getStockName(), GenericModelHelper.getName(product), expected,
                                        expected);
                                GJaxbIndicatorValueType quantity = quantity(expected);
                                row.getFromStock().setQuantity(quantity);
                                // Stock items holding the same stock get the new quantity too, so
                                // they agree with the rewritten row.
                                for (StockItem item : function.getConsumes().getStockItems()) {
                                    if (item.getStock() != null && stockId.equals(Neo4JId.cleanId(item.getStock().getId()))) {
                                        // A separate object with the same value, so the row and
                                        // each stock item do not share one instance.
                                        item.setQuantity(quantity(expected));
                                    }
                                }
                            } else {
                                LOG.info("[BOM] '{}' takes {} '{}' per {} '{}', as its bill of materials says", function.getName(), expected,
                                        GenericModelHelper.getName(component), produced.getValue(), GenericModelHelper.getName(product));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Rows rewritten before the error keep their new quantity; the rest stay as they were.
            LOG.warn("[BOM] quantities of '{}' not aligned on the bill of materials: {}", function.getName(), e.getMessage());
        }
    }

    // A Function is playable when one of its machines belongs to a resource linked to the products it puts
    // into its stocks: through "Delivers" when it also consumes all of them, through "Makes" otherwise.
    // Fail-open: any missing information or error keeps the Function playable.
    public static boolean playableByItsMakers(Function function) {
        try {
            UsecaseModelManager ucm = function.getUcManager();
            // Products are read from the stocks the Function fills, not from the Function itself.
            Set<String> produced = productIds(StockChain.quantities(function.getProduces()).keySet(), ucm);
            if (produced.isEmpty()) {
                return true; // nothing produced into stocks
            }
            Set<String> taken = productIds(StockChain.quantities(function.getConsumes()).keySet(), ucm);
            // Example: taking product P from one stock and putting P into another passes P on, so
            // "Delivers"; turning P into Q needs "Makes".
            String relation = taken.containsAll(produced) ? "Delivers" : "Makes";
            Set<String> owners = new LinkedHashSet<>();
            for (String product : produced) {
                // Owners of all produced products go into one set, so a machine reaching the maker
                // of any one of them is enough.
                for (GJaxbNode owner : query(ucm, "match (o:ACTIVE:instance)-[:" + Neo4JReqConstant.collab(relation) + "]->(p { modelNodeId: '" + neo4jId(product, ucm)
                                                  + "' }) return distinct o")) {
                    owners.add(Neo4JId.cleanId(owner.getId()));
                }
            }
            if (owners.isEmpty()) {
                return true; // no known maker
            }
            List<GJaxbNode> machines = StockChain.machines(function);
            if (machines.isEmpty()) {
                return true; // no machine, nothing to check
            }
            for (GJaxbNode machine : machines) {
                // Follows up to 4 Fixed_Onto or Belongs_To links upward from the machine; a length
                // of 0 returns the machine itself, so a machine that is itself an owner counts.
                for (GJaxbNode up : query(ucm, "match (m { modelNodeId: '" + neo4jId(Neo4JId.cleanId(machine.getId()), ucm)
                                               + "' })-[:" + Neo4JReqConstant.collab("Fixed_Onto") + "|" + Neo4JReqConstant.collab("Belongs_To") + "*0..4]->(o) return distinct o")) {
                    if (owners.contains(Neo4JId.cleanId(up.getId()))) {
                        LOG.info("[MAKES] '{}' played by '{}', of a resource which {} what it puts into its stocks", function.getName(),
                                GenericModelHelper.getName(machine), relation);
                        return true;
                    }
                }
            }
            LOG.info("[MAKES] '{}' left out: none of its machines belongs to a resource which {} what it puts into its stocks", function.getName(), relation);
            return false;
        } catch (Exception e) {
            LOG.warn("[MAKES] makers of '{}' not read: {}", function.getName(), e.getMessage());
            return true; // fail-open
        }
    }

    /**
     * Returns the products a stock contains through "Contains"; the stock id is turned into its
     * collaboration-qualified graph id first.
     */
    static List<GJaxbNode> productsOf(String stockId, UsecaseModelManager ucm) throws Exception {
        return query(ucm, "match (s { modelNodeId: '" + neo4jId(stockId, ucm) + "' })-[:" + Neo4JReqConstant.collab("Contains") + "]->(p) return distinct p");
    }

    /**
     * Merges the products of several stocks; the linked set drops duplicates and keeps first-seen
     * order.
     */
    private static Set<String> productIds(Set<String> stockIds, UsecaseModelManager ucm) throws Exception {
        Set<String> ids = new LinkedHashSet<>();
        for (String stockId : stockIds) {
            for (GJaxbNode product : productsOf(stockId, ucm)) {
                ids.add(Neo4JId.cleanId(product.getId()));
            }
        }
        return ids;
    }

    /**
     * Reads the bill of materials into a map from cleaned component id to quantity per produced
     * unit; an empty map means no need is declared.
     */
    static Map<String, Double> billOfMaterials(GJaxbNode product) {
        Map<String, Double> bom = new LinkedHashMap<>();
        GJaxbProperty table = GenericModelHelper.findProperty(BILL_OF_MATERIALS, product.getProperty());
        // Values that are not a JSON object, once trimmed, are treated as no bill of materials
        // rather than parsed.
        if (table == null || table.getValue() == null || !table.getValue().trim().startsWith("{")) {
            return bom;
        }
        JSONArray rows = new JSONObject(table.getValue()).optJSONArray("resource");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject fromProduct = rows.getJSONObject(i).optJSONObject("fromProduct");
            JSONObject component = fromProduct != null ? fromProduct.optJSONObject("product") : null;
            // A row counts only when it has a product and a quantity.theoricValue with a "precise"
            // field; other rows are skipped without error.
            JSONObject theoric = fromProduct != null && fromProduct.optJSONObject("quantity") != null ? fromProduct.getJSONObject("quantity")
                    .optJSONObject("theoricValue") : null;
            if (component != null && theoric != null && theoric.has("precise")) {
                // Rows naming the same component add up: 1.5 and 0.5 give 2.0.
                bom.merge(Neo4JId.cleanId(component.optString("id")), theoric.getDouble("precise"), Double::sum);
            }
        }
        return bom;
    }

    /**
     * A null response reads as no node found, so callers simply loop over an empty list.
     */
    private static List<GJaxbNode> query(UsecaseModelManager ucm, String query) throws Exception {
        GJaxbGenericModel response = CoreGovClient.singleQuery(ucm.getCoreClient(), query, ucm.getCollaborationName(), ucm.getKnowledgeSpaceName());
        return response != null ? response.getNode() : new ArrayList<>();
    }

    private static String neo4jId(String id, UsecaseModelManager ucm) throws Exception {
        return Neo4JId.createIdUsingCollaboration(id, ucm.getCollaborationName(), ucm.getKnowledgeSpaceName());
    }

    /**
     * Goes through floatValue so the result matches the float precision quantities are written
     * with.
     */
    private static double precise(GJaxbIndicatorValueType quantity) {
        return quantity != null && quantity.isSetTheoricValue() && quantity.getTheoricValue().isSetPrecise() ? quantity.getTheoricValue().getPrecise().floatValue()
                                                                                                             : 1;
    }

    /**
     * Builds a quantity holding only a theoric precise value, cut to float.
     */
    private static GJaxbIndicatorValueType quantity(double value) {
        GJaxbIndicatorValueType quantity = new GJaxbIndicatorValueType();
        quantity.setTheoricValue(new GJaxbTheoricValue());
        quantity.getTheoricValue().setPrecise((float) value);
        return quantity;
    }

}
