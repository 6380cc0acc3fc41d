package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources;

import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpactedInstance;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbResourceOriginType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbResourcesManagementArrayTO;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Problem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PartnerFunctions {
    private static final Logger LOG = LoggerFactory.getLogger(PartnerFunctions.class);

    /**
     * <p>Name of the resource table of a function whose FROM_CONCEPT rows
     * request a partner of the given concept type.</p>
     *
     * <p>(the table can also contain other resource rows : only the FROM_CONCEPT
     * ones request a partner)</p>
     */
    public static final String REQUIRES = "requires";
    private static final String CONSUMES = "consumes";
    private static final String PRODUCES = "produces";

    /**
     * Namespace of the 'Contains' and 'Delivers' relations used to find the
     * partners of a stock :
     * (Stock) -[Contains]-> (Product) <-[Delivers]- (Partner)
     */
    private static final String COLLABORATIVE_NS = "http://fr.belmerix.gind/collaborative-model";

    /**
     * User data key of a resolved function node holding the stocks on which
     * its partner acts, by stock id mapped to the stock name.
     */
    public static final String ACTS_ON = "partnerActsOn";

    /**
     * Clones are keyed by the generic function they came from and held in a WeakHashMap. Every
     * access is synchronized on this map.
     */
    private static final Map<Function, Map<String, Function>> RESOLVED = new WeakHashMap<>();

    private PartnerFunctions() {
    }

    /**
     * @return true if the function still asks for a partner through a
     * FROM_CONCEPT resource of its 'requires' table.
     */
    public static boolean isGeneric(Function function) {
        return function != null && !conceptRows(function.getModel()).isEmpty();
    }

    /**
     * Play the partners impacted by the problems of an objective into the function.<p>
     * The concept rows of the 'requires' table are replaced by the impacted
     * partners of the objective, the name gets contextualized with them.<p>
     * A function without a partner request still gets its unbound stock rows
     * bound to the impacted nodes.<p>
     * A function without a partner request and without an unbound stock row is used as is.
     *
     * @return the function resolved for the objective, same object when nothing applies.
     */
    public static Function forObjective(Function function, Objective objective) throws Exception {
        if (objective == null || function == null) {
            return function;
        }
        UsecaseModelManager ucm = function.getUcManager();
        if (!isGeneric(function)) {
            // No partner request, still the stocks to deliver/consume must belong
            // to the impacted nodes of the objective.
            if (!hasAnyStockRows(function.getModel())) {
                return function;
            }
            List<GJaxbNode> impacted = impactedByProblems(objective, ucm);
            // Here every impacted node is passed as a partner, so a stock row fails the check
            // unless its stock belongs to one of them.
            return impacted.isEmpty() ? function : resolved(function, impacted, Map.of(), false, objective);
        }
        // (Problem) -[Impacts]-> (node) under the objective
        List<GJaxbNode> impacted = impactedByProblems(objective, ucm);
        List<GJaxbNode> partners = new ArrayList<>();
        // For each concept row, in order, the first impacted node playing it is taken. A node
        // playing two requested concepts is added once.
        for (QName concept : conceptRows(function.getModel())) {
            impacted.stream().filter(n -> isA(n, concept)).findFirst().filter(n -> !partners.contains(n)).ifPresent(partners::add);
        }
        if (partners.isEmpty()) {
            // No impacted node plays a requested concept.
            return function;
        }
        return resolved(function, partners, Map.of(), true, objective);
    }

    /**
     * Play the partners into the function, found through the functions which
     * need it.<p>
     * The partners are the active instances delivering a product contained in a
     * stock consumed by a function which needs this one :
     * (Consumer) -[Needs]-> (Function), (Consumer) -[Consumes]-> (Stock)
     * -[Contains]-> (Product) <-[Delivers]- (Partner).<p>
     * A function which does not need a partner is used as is.
     *
     * @return one function per partner found (without one, the function itself).
     */
    public static List<Function> forConsumers(Function function) throws Exception {
        if (!isGeneric(function)) {
            return List.of(function);
        }
        UsecaseModelManager ucm = function.getUcManager();
        List<QName> concepts = conceptRows(function.getModel());
        // Both maps keep discovery order and dedupe on the cleaned partner id. For each partner,
        // the first name seen for a stock id is kept.
        Map<String, GJaxbNode> partners = new LinkedHashMap<>();
        Map<String, Map<String, String>> stocksOf = new LinkedHashMap<>();
        // (Consumer) -[Needs]-> (Function), (Consumer) -[Consumes]-> (Stock)
        for (GJaxbNode stock : query(ucm, "match (c:" + Neo4JReqConstant.collab("Function")
                + ")-[:" + Neo4JReqConstant.collab("Needs") + "]->(f:" + Neo4JReqConstant.collab("Function")
                + " { modelNodeId: '" + neo4jId(function.getId(), ucm) + "' })"
                + " match (c)-[:" + Neo4JReqConstant.collab("Consumes") + "]->(s:" + Neo4JReqConstant.collab("Stock")
                + ") return distinct s")) {
            // (Stock) -[Contains]-> (Product) <-[Delivers]- (Partner)
            for (GJaxbNode partner : query(ucm, "match (s:" + Neo4JReqConstant.collab("Stock")
                    + " { modelNodeId: '" + neo4jId(Neo4JId.cleanId(stock.getId()), ucm) + "' })"
                    + "-[:" + label(COLLABORATIVE_NS, "Contains") + "]->(p)"
                    + "<-[:" + label(COLLABORATIVE_NS, "Delivers") + "]-(x:ACTIVE:instance)"
                    + " return distinct x")) {
                // Delivering partners that play none of the requested concepts are skipped.
                if (concepts.stream().noneMatch(c -> isA(partner, c))) {
                    continue;
                }
                String partnerId = Neo4JId.cleanId(partner.getId());
                partners.putIfAbsent(partnerId, partner);
                stocksOf.computeIfAbsent(partnerId, k -> new LinkedHashMap<>())
                        .putIfAbsent(Neo4JId.cleanId(stock.getId()), GenericModelHelper.getName(stock));
            }
        }
        if (partners.isEmpty()) {
            LOG.warn("Function '{}': no partner of {} found for the functions which need it",
                    function.getName(), concepts.stream().map(QName::getLocalPart).toList());
            return List.of(function);
        }
        List<Function> functions = new ArrayList<>();
        for (Map.Entry<String, GJaxbNode> partner : partners.entrySet()) {
            // No objective is passed, so partners found through consumers are not checked for
            // stock ownership.
            functions.add(resolved(function, List.of(partner.getValue()), stocksOf.get(partner.getKey()),
                    true, null));
        }
        return functions;
    }

    /**
     * @return the stocks on which a resolved partner function acts, by stock id
     * mapped to the stock name. Empty for a function which plays no partner.
     */
    public static Map<String, String> actsOn(Function function) {
        Object known = function != null && function.getModel() != null
                ? function.getModel().getUserData(ACTS_ON) : null;
        // The stored map itself is returned, not a copy; the cast relies on resolved() storing
        // only String to String maps.
        return known instanceof Map<?, ?> m ? (Map<String, String>) m : Map.of();
    }

    /**
     * Clone the function for the given partners : the concept rows of the
     * 'requires' table are replaced by the partners, and the unbound stock rows
     * are bound to a stock of the partners. Clones are cached per function and
     * per partners.
     */
    private static Function resolved(Function function, List<GJaxbNode> partners, Map<String, String> actsOn,
                                     boolean named, Objective forObjective) throws Exception {
        // The cache key is the cleaned partner ids joined by '|', prefixed with "stocks:" for
        // unnamed clones, so partners A and B give "A|B" when named and "stocks:A|B" otherwise.
        // The ids of the acted-on stocks follow, if any, so that a clone made for consumers is
        // not mixed up with one made for an objective. The key leaves out the objective, so the
        // first clone made for a set of partners and stocks is returned to every later caller.
        String key = (named ? "" : "stocks:") + String.join("|", partners.stream().map(p -> Neo4JId.cleanId(p.getId())).toList())
                + (actsOn.isEmpty() ? "" : " on " + actsOn.keySet());
        // Fails when a stock manipulated by the function belongs to none of the partners.
        if (forObjective != null) {
            // The check runs before the cache lookup, so a clone cached for one objective cannot
            // skip the stock ownership check for another objective. It throws on the first stock
            // row that fails.
            checkStocksOfPartner(function, partners, forObjective);
        }
        // The clone is built outside the lock because building it runs queries. Two threads may
        // therefore build the same clone; the putIfAbsent below keeps the first one stored and
        // both callers get it.
        synchronized (RESOLVED) {
            Function known = RESOLVED.computeIfAbsent(function, f -> new LinkedHashMap<>()).get(key);
            if (known != null) {
                return known;
            }
        }
        UsecaseModelManager ucm = function.getUcManager();
        GJaxbNode node = GenericModelHelper.cloneNode(function.getModel());
        // The status and extends lists are copied from the generic model.
        node.getStatus().clear();
        node.getStatus().addAll(function.getModel().getStatus());
        node.getExtends().addAll(function.getModel().getExtends());
        String names = String.join(", ", partners.stream().map(GenericModelHelper::getName).toList());
        if (named) {
            // Contextualize the name of the function with its partner
            GenericModelHelper.findProperty("name", node.getProperty(), true).setValue(function.getName() + " (" + names + ")");
        }
        // Resolve the concept rows of the 'requires' table
        GJaxbResourcesManagementArrayTO requires = named ? read(node, REQUIRES) : null;
        if (requires != null) {
            GJaxbResourcesManagementArrayTO rows = new GJaxbResourcesManagementArrayTO();
            // Non-concept rows are kept in order. Each concept row is replaced by one
            // FROM_INSTANCE row for every partner playing its concept, so a concept no partner
            // plays leaves no row.
            for (GJaxbResourcesManagementArrayTO.Resource row : requires.getResource()) {
                if (!isConceptRow(row)) {
                    rows.getResource().add(row);
                    continue;
                }
                for (GJaxbNode partner : partners) {
                    if (isA(partner, row.getFromConcept().getConceptType())) {
                        rows.getResource().add(instanceRow(partner));
                    }
                }
            }
            write(node, REQUIRES, rows);
        }
        // Bind the consumed/produced stocks of the clone to the partners.
        for (String table : List.of(CONSUMES, PRODUCES)) {
            GJaxbResourcesManagementArrayTO rows = read(node, table);
            // Tables without an unbound stock row are not rewritten.
            if (rows == null || rows.getResource().stream().noneMatch(PartnerFunctions::isAnyStockRow)) {
                continue;
            }
            // The rows come from a fresh unmarshal of the clone's property. Binding them here
            // leaves the tables of the generic function unchanged.
            for (GJaxbResourcesManagementArrayTO.Resource row : rows.getResource()) {
                if (isAnyStockRow(row)) {
                    // Null when no active stock holds this item, the row is kept as is.
                    GJaxbNode stock = stockOf(row.getFromStock().getStockItem(), partners, ucm);
                    // The row stays unbound, so isAnyStockRow still holds for it on the clone.
                    if (stock == null) {
                        LOG.warn("Function '{}': no stock of {} for {}",
                                function.getName(), item(row.getFromStock().getStockItem()), names);
                        continue;
                    }
                    GJaxbResourcesManagementArrayTO.Resource.FromStock.Stock s = new GJaxbResourcesManagementArrayTO.Resource.FromStock.Stock();
                    s.setStockId(Neo4JId.cleanId(stock.getId()));
                    s.setStockType(stock.getType());
                    s.setStockName(GenericModelHelper.getName(stock));
                    row.getFromStock().setStock(s);
                    LOG.info("[PARTNER] {} ({}): {} of '{}'", function.getName(), names, table, s.getStockName());
                }
            }
            write(node, table, rows);
        }
        // The clone is marked as not registered.
        node.setUserData("notRegistered", Boolean.TRUE);
        Function partnerFunction = new Function(node, ucm);
        // The needs/implies relations of the function are carried by its clone.
        partnerFunction.setNeedsFunctions(function.getNeedsFunctions());
        partnerFunction.setImpliesFunctions(function.getImpliesFunctions());
        partnerFunction.setSupportsFunctions(function.getSupportsFunctions());
        partnerFunction.getSatisfiedObjectives().putAll(function.getSatisfiedObjectives());
        // The map is copied into the user data only when it is non-empty, so actsOn() returns an
        // empty map for objective clones.
        if (!actsOn.isEmpty()) {
            node.setUserData(ACTS_ON, new LinkedHashMap<>(actsOn));
        }
        LOG.info("[PARTNER] '{}' for {}{}", partnerFunction.getName(), names,
                actsOn.isEmpty() ? "" : ", acts on " + actsOn.values());
        Function result;
        synchronized (RESOLVED) {
            Map<String, Function> byPartner = RESOLVED.computeIfAbsent(function, f -> new LinkedHashMap<>());
            // When another thread stored a clone for this key first, that clone is returned and
            // this one is dropped.
            Function raced = byPartner.putIfAbsent(key, partnerFunction);
            result = raced != null ? raced : partnerFunction;
        }
        return result;
    }

    /**
     * Resolve the stock instance to bind a resolved partner function to.
     * <p>Among the active stocks holding the item, a stock belonging to one of
     * the partners (Belongs_To) is chosen first, then a stock belonging to no
     * one, then the first holding stock.</p>
     */
    private static GJaxbNode stockOf(GJaxbResourcesManagementArrayTO.Resource.FromStock.StockItem item,
                                     List<GJaxbNode> partners, UsecaseModelManager ucm) throws Exception {
        // The active stocks whose {stocks manager} table holds the item.
        List<GJaxbNode> holding = new ArrayList<>();
        for (GJaxbNode stock : query(ucm, "match (s:" + Neo4JReqConstant.collab("Stock")
                + ":ACTIVE:instance) return distinct s")) {
            if (holds(stock, item)) {
                holding.add(stock);
            }
        }
        GJaxbNode free = null;
        // The holding stocks are visited in query order, and the first one owned by a partner wins
        // at once.
        for (GJaxbNode stock : holding) {
            // (Stock)-[Belongs_To]->(owner)
            List<GJaxbNode> owners = query(ucm, "match (s:" + Neo4JReqConstant.collab("Stock")
                    + " { modelNodeId: '" + neo4jId(Neo4JId.cleanId(stock.getId()), ucm) + "' })"
                    + "-[:" + Neo4JReqConstant.collab("Belongs_To") + "]->(o) return distinct o");
            if (owners.stream().anyMatch(o -> partners.stream()
                    .anyMatch(p -> Neo4JId.cleanId(p.getId()).equals(Neo4JId.cleanId(o.getId()))))) {
                return stock;
            }
            if (owners.isEmpty() && free == null) {
                free = stock;
            }
        }
        // A stock which belongs to no one, else the first holding one.
        return free != null ? free : holding.isEmpty() ? null : holding.get(0);
    }

    /**
     * Every unbound stock row of the function must resolve to a stock which
     * belongs to one of the partners, otherwise the function cannot serve the
     * objective.
     */
    private static void checkStocksOfPartner(Function function, List<GJaxbNode> partners, Objective forObjective) throws Exception {
        UsecaseModelManager ucm = function.getUcManager();
        for (String table : List.of(CONSUMES, PRODUCES)) {
            GJaxbResourcesManagementArrayTO rows = read(function.getModel(), table);
            if (rows == null) {
                continue;
            }
            for (GJaxbResourcesManagementArrayTO.Resource row : rows.getResource()) {
                if (!isAnyStockRow(row)) {
                    continue;
                }
                GJaxbNode stock = stockOf(row.getFromStock().getStockItem(), partners, ucm);
                if (!belongsToPartner(stock, partners, ucm)) {
                    String names = String.join(", ", partners.stream().map(GenericModelHelper::getName).toList());
                    throw new Exception("No stock of " + item(row.getFromStock().getStockItem()) + " belongs to "
                            + names + " (Belongs_To): '" + function.getName() + "' cannot serve the objective '"
                            + forObjective.getName() + "'");
                }
            }
        }
    }

    private static boolean belongsToPartner(GJaxbNode stock, List<GJaxbNode> partners, UsecaseModelManager ucm) throws Exception {
        if (stock == null) {
            return false;
        }
        List<GJaxbNode> owners = query(ucm, "match (s:" + Neo4JReqConstant.collab("Stock")
                + " { modelNodeId: '" + neo4jId(Neo4JId.cleanId(stock.getId()), ucm) + "' })"
                + "-[:" + Neo4JReqConstant.collab("Belongs_To") + "]->(o) return distinct o");
        return owners.stream().anyMatch(o -> partners.stream()
                .anyMatch(p -> Neo4JId.cleanId(p.getId()).equals(Neo4JId.cleanId(o.getId()))));
    }

    /**
     * @return true if the stock instance declares, in its {stocks manager} table,
     * the product or the concept of the needed stock item.
     */
    private static boolean holds(GJaxbNode stock, GJaxbResourcesManagementArrayTO.Resource.FromStock.StockItem item) {
        GJaxbProperty manager = GenericModelHelper.findProperty("stocks manager", stock.getProperty());
        // A value that is missing or does not start with '{' after trimming counts as not holding.
        // Unparsable JSON also counts as not holding and is only logged.
        if (manager == null || manager.getValue() == null || !manager.getValue().trim().startsWith("{")) {
            return false;
        }
        try {
            JSONArray items = new JSONObject(manager.getValue()).optJSONArray("stockItem");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject held = items.getJSONObject(i);
                JSONObject product = held.optJSONObject("product");
                // When the item names a product id, only the product is compared and the concept
                // is never looked at. Otherwise the effectiveConcept type, parsed from the
                // "{namespace}local" form, must equal the item's concept type.
                if (item.getProduct() != null && item.getProduct().getId() != null) {
                    if (product != null && Neo4JId.cleanId(item.getProduct().getId()).equals(Neo4JId.cleanId(product.optString("id")))) {
                        return true;
                    }
                } else {
                    JSONObject concept = held.optJSONObject("effectiveConcept");
                    if (item.getConceptType() != null && concept != null
                            && item.getConceptType().equals(QName.valueOf(concept.optString("type")))) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            LOG.warn("stocks manager of '{}' not read: {}", GenericModelHelper.getName(stock), e.getMessage());
            return false;
        }
    }

    private static boolean hasAnyStockRows(GJaxbNode function) {
        for (String table : List.of(CONSUMES, PRODUCES)) {
            GJaxbResourcesManagementArrayTO rows = read(function, table);
            if (rows != null && rows.getResource().stream().anyMatch(PartnerFunctions::isAnyStockRow)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Build the function which gathers the stock rows of a list of partner-named
     * functions : rows bound to the same stock are not duplicated, rows bound to
     * no stock are taken from the first function only.
     */
    public static Function forAllPartners(Function generic, List<Function> perPartner) throws Exception {
        // perPartner must not be empty, because get(0) throws on an empty list. The status and
        // extends lists come from the first function, and the relations come from the generic
        // function.
        GJaxbNode node = GenericModelHelper.cloneNode(perPartner.get(0).getModel());
        node.getStatus().clear();
        node.getStatus().addAll(perPartner.get(0).getModel().getStatus());
        node.getExtends().addAll(perPartner.get(0).getModel().getExtends());
        for (String table : List.of(CONSUMES, PRODUCES)) {
            GJaxbResourcesManagementArrayTO all = null;
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < perPartner.size(); i++) {
                GJaxbResourcesManagementArrayTO rows = read(perPartner.get(i).getModel(), table);
                if (rows == null) {
                    continue;
                }
                if (all == null) {
                    all = new GJaxbResourcesManagementArrayTO();
                }
                for (GJaxbResourcesManagementArrayTO.Resource row : rows.getResource()) {
                    String stock = row.isSetFromStock() && row.getFromStock().getStock() != null
                            ? row.getFromStock().getStock().getStockId() : null;
                    // Rows not bound to a stock are taken from the first function,
                    // stock rows count once per stock.
                    if (stock == null || stock.isBlank()) {
                        // Unbound rows are taken only while i is 0. If the first function has no
                        // readable table, no unbound rows are kept at all.
                        if (i == 0) {
                            all.getResource().add(row);
                        }
                    } else if (seen.add(Neo4JId.cleanId(stock))) {
                        all.getResource().add(row);
                    }
                }
            }
            // When no function has a readable table, the clone keeps the first function's property
            // as it was.
            if (all != null) {
                write(node, table, all);
            }
        }
        node.setUserData("notRegistered", Boolean.TRUE);
        Function function = new Function(node, generic.getUcManager());
        function.setNeedsFunctions(generic.getNeedsFunctions());
        function.setImpliesFunctions(generic.getImpliesFunctions());
        function.setSupportsFunctions(generic.getSupportsFunctions());
        function.getSatisfiedObjectives().putAll(generic.getSatisfiedObjectives());
        return function;
    }

    /**
     * @return true if the function declares, in its 'produces' table, an unbound
     * stock item held by the stock.
     */
    public static boolean fillsAnyStock(GJaxbNode function, GJaxbNode stock) {
        // Only unbound rows of the 'produces' table are considered.
        GJaxbResourcesManagementArrayTO produces = read(function, PRODUCES);
        return produces != null && produces.getResource().stream()
                .anyMatch(row -> isAnyStockRow(row) && holds(stock, row.getFromStock().getStockItem()));
    }

    private static List<GJaxbNode> impactedByProblems(Objective objective, UsecaseModelManager ucm) throws Exception {
        List<GJaxbNode> impacted = new ArrayList<>();
        for (Problem<?> problem : objective.getProblemConcerned()) {
            for (GJaxbNode node : query(ucm, "match (pb { modelNodeId: '" + neo4jId(problem.getId(), ucm) + "' })"
                    + "-[:" + Neo4JReqConstant.collab("Impacts") + "]->(x:ACTIVE:instance) return distinct x")) {
                // Nodes are deduped on their raw id in problem order.
                if (impacted.stream().noneMatch(n -> n.getId().equals(node.getId()))) {
                    impacted.add(node);
                }
            }
        }
        return impacted;
    }

    private static List<QName> conceptRows(GJaxbNode node) {
        List<QName> concepts = new ArrayList<>();
        GJaxbResourcesManagementArrayTO requires = read(node, REQUIRES);
        if (requires != null) {
            for (GJaxbResourcesManagementArrayTO.Resource row : requires.getResource()) {
                if (isConceptRow(row)) {
                    concepts.add(row.getFromConcept().getConceptType());
                }
            }
        }
        return concepts;
    }

    private static boolean isConceptRow(GJaxbResourcesManagementArrayTO.Resource row) {
        return row.getType() == GJaxbResourceOriginType.FROM_CONCEPT
                && row.isSetFromConcept() && row.getFromConcept().getConceptType() != null;
    }

    public static boolean isAnyStockRow(GJaxbResourcesManagementArrayTO.Resource row) {
        // Unbound means there is a stock item but no stock, or a stock whose id is null or blank.
        return row.getType() == GJaxbResourceOriginType.FROM_STOCK
                && row.isSetFromStock() && row.getFromStock().getStockItem() != null
                && (row.getFromStock().getStock() == null || row.getFromStock().getStock().getStockId() == null
                || row.getFromStock().getStock().getStockId().isBlank());
    }

    private static GJaxbResourcesManagementArrayTO.Resource instanceRow(GJaxbNode partner) {
        GJaxbResourcesManagementArrayTO.Resource row = new GJaxbResourcesManagementArrayTO.Resource();
        row.setType(GJaxbResourceOriginType.FROM_INSTANCE);
        row.setFromInstance(new GJaxbImpactedInstance());
        row.getFromInstance().setInstance(new GJaxbImpactedInstance.Instance());
        row.getFromInstance().getInstance().setId(Neo4JId.cleanId(partner.getId()));
        row.getFromInstance().getInstance().setType(partner.getType());
        row.getFromInstance().getInstance().setName(GenericModelHelper.getName(partner));
        return row;
    }

    private static boolean isA(GJaxbNode node, QName concept) {
        // A node plays a concept through the ConceptResources hierarchy of its type or through its
        // own extends list.
        return ConceptResources.isA(node.getType(), concept) || node.getExtends().contains(concept);
    }

    private static String item(GJaxbResourcesManagementArrayTO.Resource.FromStock.StockItem item) {
        // This label is only used in messages; "?" is shown when the item has neither a product
        // name nor a concept.
        return item.getProduct() != null && item.getProduct().getName() != null ? item.getProduct().getName()
                : item.getConceptType() != null ? item.getConceptType().getLocalPart() : "?";
    }

    private static String label(String namespace, String localPart) {
        // QName.toString gives "{namespace}local". The backticks let Cypher take the braces and
        // the namespace characters as one label, for example `{namespace}Contains`.
        return "`" + new QName(namespace, localPart).toString() + "`";
    }

    private static String neo4jId(String id, UsecaseModelManager ucm) throws Exception {
        // Model ids are qualified with the collaboration and the knowledge space before they are
        // matched against modelNodeId.
        return Neo4JId.createIdUsingCollaboration(id, ucm.getCollaborationName(), ucm.getKnowledgeSpaceName());
    }

    private static List<GJaxbNode> query(UsecaseModelManager ucm, String query) throws Exception {
        GJaxbGenericModel response = CoreGovClient.singleQuery(ucm.getCoreClient(), query, ucm.getCollaborationName(), ucm.getKnowledgeSpaceName());
        // A null response is read as no node.
        return response == null ? List.of() : response.getNode();
    }

    private static GJaxbResourcesManagementArrayTO read(GJaxbNode node, String property) {
        // Null covers a missing node, a missing property, a non-object value and an unparsable
        // value; callers treat all of these as no table.
        GJaxbProperty table = node == null ? null : GenericModelHelper.findProperty(property, node.getProperty());
        if (table != null && table.getValue() != null && table.getValue().trim().startsWith("{")) {
            try {
                // The stored value is the inner object only, so it is wrapped under the root name
                // the unmarshaller expects. write() strips the same root on the way back.
                return JSONJAXBContext.getInstance().unmarshall("{ \"resourcesManagementArrayTO\" : " + table.getValue() + " }", GJaxbResourcesManagementArrayTO.class);
            } catch (Exception e) {
                LOG.warn("'{}' of '{}' not read: {}", property, GenericModelHelper.getName(node), e.getMessage());
            }
        }
        return null;
    }

    private static void write(GJaxbNode node, String property, GJaxbResourcesManagementArrayTO table) throws Exception {
        String json = new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(table)).get("resourcesManagementArrayTO").toString();
        GenericModelHelper.findProperty(property, node.getProperty(), true).setValue(json);
    }
}
