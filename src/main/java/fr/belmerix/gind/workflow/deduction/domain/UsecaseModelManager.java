/*
 * Keeps a per-collaboration registry of typed node and edge wrappers over generic graph model
 * elements and links that registry to the governance store. Factory methods build wrappers by
 * reflection and register them by id. Lookups check the registry first; on a miss they query the
 * store and turn the result into the matching wrapper class, which registers it as a side effect.
 * push gathers the generic model of every registered node and publishes it in one request. Every
 * store query and publish carries the collaboration and knowledge space names set at construction,
 * and the process meta model manager is static, so all instances share it.
 */
package fr.belmerix.gind.workflow.deduction.domain;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.meta.models.client.MetaModelsGovClient;
import fr.belmerix.gind.gov.meta_models_gov.MetaModelsGov;
import fr.belmerix.gind.gov.models.client.ModelsGovClient;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.humantask.Humantask;
import fr.belmerix.gind.humantask.client.HumanTaskClient;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.models.generic.modeler.effective_meta_model.EffectiveMetaModelManager;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Expertise;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.edges.Consumes;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.edges.Has;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.edges.Provides;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Environment_Component;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Good;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Group;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Person;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Personal_Task;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Role;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Stock;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Territory;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Assigned_To;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Actuality;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.ObjectivesManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Opportunity;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Potentiality;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Risk;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Sequence_Flow;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Solves;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.End_Event;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Start_Event;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;
import fr.belmerix.gind.workflow.deduction.domain.core.Sensor;
import fr.belmerix.gind.workflow.deduction.domain.system.User;
import fr.belmerix.gind.workflow.utils.indicators.HLIndicatorManager;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

/**
 * One manager owns the identity of wrappers within a collaboration and knowledge space: for a
 * given id there is at most one registered node object and one registered edge object, which lets
 * wrappers created through it compare by reference.
 */
public class UsecaseModelManager implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * These two names scope every store request built here, and they are also combined with a
     * local id by Neo4JId to form the store-side node and edge ids.
     */
    private String collaborationName = null;
    private String knowledgeSpaceName = null;

    /**
     * Handed to HLIndicatorManager at construction and returned by getProject; it is protected, so
     * subclasses can read it directly.
     */
    protected GJaxbNode project = null;

    /**
     * coreClient serves every lookup and query, and modelsClient serves push. metaModelsClient is
     * only exposed through its getter and stays null with the injecting constructor.
     */
    private CoreGov coreClient = null;
    private ModelsGov modelsClient = null;
    private MetaModelsGov metaModelsClient = null;

    /**
     * Kept so that getHumanTaskApi can build the client on demand when humanTaskApi is null.
     */
    private String humanTaskAddress = null;
    private Humantask humanTaskApi = null;

    private HLIndicatorManager indicatorManager = null;
    /**
     * Node registry keyed by instance id. ConcurrentHashMap rejects null keys, so addAll checks
     * for a null id first and throws a clearer exception before any insert is tried.
     */
    private Map<String, AbstractNodeModel<?>> nodeInstances = new ConcurrentHashMap<>();
    private Map<String, AbstractEdgeModel<?>> edgeInstances = new ConcurrentHashMap<>();

    /**
     * Static, so they are shared by every manager in the JVM. They are set by the first
     * address-based construction whose lookup finds the process meta model.
     */
    private static GJaxbEffectiveMetaModel processEffectiveMetaModel = null;
    private static EffectiveMetaModelManager processEffectiveMetaModelManager = null;

    /**
     * User-data key on a node's model. addAll leaves out of the registry any node whose model
     * carries a value under this key.
     */
    public static final String NOT_REGISTERED = "notRegistered";

    public UsecaseModelManager(String governanceAddress, String humanTaskAddress, String collaborationName, String knowledgeSpaceName, GJaxbNode project) throws Exception {
        this.collaborationName = collaborationName;
        this.knowledgeSpaceName = knowledgeSpaceName;

        // Each service address comes from the shared governance address by replacing the "/gov"
        // segment; for example, an address ending in "/gov" becomes one ending in "/GovCore".
        // String.replace swaps every occurrence, not just the last one.
        this.coreClient = CoreGovClient.createClient(governanceAddress.replace("/gov", "/GovCore"));
        this.modelsClient = ModelsGovClient.createClient(governanceAddress.replace("/gov", "/GovModels"));
        this.metaModelsClient = MetaModelsGovClient.createClient(governanceAddress.replace("/gov", "/GovMetaModels"));

        this.humanTaskAddress = humanTaskAddress;
        // The human task client is created eagerly here, unlike with the injecting constructor,
        // where getHumanTaskApi may create it later.
        this.humanTaskApi = HumanTaskClient.createClient(this.humanTaskAddress);

        this.project = project;

        indicatorManager = new HLIndicatorManager(project);

        // While the lookup returns null, each later construction tries again. Once the model is
        // found, the manager is built once and reused.
        if (processEffectiveMetaModel == null) {
            processEffectiveMetaModel = EffectiveMetaModelPluginManager.getInstance().getEffectiveMetaModelFromContainerByQNameMap().get(new QName("http://fr.belmerix.gind/collaborative-model/process", "Collaborative process"));
            if (processEffectiveMetaModel != null) {
                processEffectiveMetaModelManager = new EffectiveMetaModelManager(processEffectiveMetaModel);
            }
        }
    }

    /**
     * Clients are injected as given. metaModelsClient and humanTaskAddress stay null, and the
     * static process meta model is not loaded here.
     */
    public UsecaseModelManager(CoreGov coreClient, ModelsGov modelsClient, Humantask humanTaskApi,
                               String collaborationName, String knowledgeSpaceName, GJaxbNode project) throws Exception {
        this.collaborationName = collaborationName;
        this.knowledgeSpaceName = knowledgeSpaceName;

        this.coreClient = coreClient;
        this.modelsClient = modelsClient;
        this.humanTaskApi = humanTaskApi;
        this.project = project;

        indicatorManager = new HLIndicatorManager(project);
    }

    public GJaxbNode getProject() {
        return project;
    }

    /**
     * The wrapper class must declare a constructor taking exactly (GJaxbNode,
     * UsecaseModelManager); otherwise getDeclaredConstructor throws NoSuchMethodException.
     * setAccessible lets private and protected constructors be used, and an exception thrown
     * inside the constructor reaches the caller wrapped in InvocationTargetException.
     */
    public <T extends AbstractNodeModel<?>> T newInstance(Class<? extends T> clazz, GJaxbNode model) throws Exception {

        Constructor<? extends T> constructor = clazz.getDeclaredConstructor(GJaxbNode.class, UsecaseModelManager.class);

        constructor.setAccessible(true);

        T instance = constructor.newInstance(model, this);

        // Registration happens after construction. A wrapper whose id is null is therefore built
        // but then rejected by addAll, so it is never returned.
        addAll(instance);

        return instance;
    }

    /**
     * Edge counterpart of the method above. It needs a (GJaxbEdge, UsecaseModelManager)
     * constructor, and the result goes into the edge registry.
     */
    public <T extends AbstractEdgeModel<?>> T newInstance(Class<? extends T> clazz, GJaxbEdge model) throws Exception {

        Constructor<? extends T> constructor = clazz.getDeclaredConstructor(GJaxbEdge.class, UsecaseModelManager.class);

        constructor.setAccessible(true);

        T instance = constructor.newInstance(model, this);

        addAll(instance);

        return instance;
    }

    /**
     * Builds a brand-new element from a name and status instead of from an existing model. The
     * class needs a (String, GJaxbStatusType, UsecaseModelManager) constructor.
     */
    public <T extends AbstractNodeModel<?>> T newInstance(Class<? extends T> clazz, String name, GJaxbStatusType status) throws Exception {

        Constructor<? extends T> constructor = clazz.getDeclaredConstructor(String.class, GJaxbStatusType.class, UsecaseModelManager.class);

        constructor.setAccessible(true);

        T instance = constructor.newInstance(name, status, this);

        addAll(instance);

        return instance;
    }

    public User newUser(String name, GJaxbStatusType status) throws Exception {
        return newInstance(User.class, name, status);
    }

    /**
     * The person is registered before its provided functions are attached, so registry readers can
     * briefly see it without them.
     */
    public Person newPerson(String name, GJaxbStatusType status, Map.Entry<Expertise, Function>... providedFunction) throws Exception {
        Person person = newInstance(Person.class, name, status);
        person.addDirectlyProvidedFunctions(providedFunction);
        return person;
    }

    public Group newCommunity(String name, GJaxbStatusType status, Map.Entry<Expertise, Function>... providedFunction) throws Exception {
        Group community = newInstance(Group.class, name, status);
        community.addDirectlyProvidedFunctions(providedFunction);
        return community;
    }

    public Sensor newSensor(String name, GJaxbStatusType status) throws Exception {
        return newInstance(Sensor.class, name, status);
    }

    public Good newGood(String name, GJaxbStatusType status) throws Exception {
        return newInstance(Good.class, name, status);
    }

    public Territory newTerritory(String name, GJaxbStatusType status) throws Exception {
        return newInstance(Territory.class, name, status);
    }

    public Environment_Component newEnvironmentComponent(String name, GJaxbStatusType status) throws Exception {
        return newInstance(Environment_Component.class, name, status);
    }

    /**
     * Every setting below is applied after newInstance has already registered the function, so the
     * function is visible in the registry while it is being filled in.
     */
    public Function newFunction(String name, GJaxbStatusType status,
                                Function.Type type,
                                Float duration,
                                Map<GJaxbEdge, Function> needsFunctions,
                                Map<GJaxbEdge, Function> impliesFunctions,
                                Map<GJaxbEdge, Function> supportFunctions,
                                Map.Entry<Double, Objective>... satisfiedObj) throws Exception {
        Function function = newInstance(Function.class, name, status);

        function.setFunctionType(type);
        function.setDuration(duration);
        function.addSatisfiedObjectives(satisfiedObj);
        function.setNeedsFunctions(needsFunctions);
        function.setImpliesFunctions(impliesFunctions);
        function.setSupportsFunctions(supportFunctions);

        return function;
    }

    public Risk newRisk(String name, GJaxbStatusType status) throws Exception {
        return newInstance(Risk.class, name, status);
    }

    public Opportunity newOpportunity(String name, GJaxbStatusType status) throws Exception {
        return newInstance(Opportunity.class, name, status);
    }

    public Actuality newActuality(String name, GJaxbStatusType status) throws Exception {
        return newInstance(Actuality.class, name, status);
    }

    /**
     * treatsPotentiality must not be null, because it is dereferenced right after the procedure is
     * registered.
     */
    public Function newCorrectiveProcedure(String name, GJaxbStatusType status, Potentiality treatsPotentiality, Objective concernedObjective) throws Exception {
        Function procedure = newInstance(Function.class, name, status);
        treatsPotentiality.addCorrectivesProcedures(procedure);
        // Satisfies the concerned objective with weight 1.0. Map.entry throws NullPointerException
        // for a null objective, and by that point the procedure is already registered.
        procedure.addSatisfiedObjectives(Map.entry(1.0, concernedObjective));
        return procedure;
    }

    public Objective newObjective(String name, GJaxbStatusType status) throws Exception {
        return newInstance(Objective.class, name, status);
    }

    public String getCollaborationName() {
        return collaborationName;
    }

    public String getKnowledgeSpaceName() {
        return knowledgeSpaceName;
    }

    public CoreGov getCoreClient() {
        return coreClient;
    }

    public ModelsGov getModelsClient() {
        return modelsClient;
    }

    public MetaModelsGov getMetaModelsClient() {
        return metaModelsClient;
    }

    /**
     * Lazily creates the client from humanTaskAddress when none was built or injected; once
     * created, it is cached in the field.
     */
    public Humantask getHumanTaskApi() throws Exception {
        if (humanTaskApi == null) {
            humanTaskApi = HumanTaskClient.createClient(humanTaskAddress);
        }
        return humanTaskApi;
    }

    public void addAll(AbstractNodeModel<?>... instances) throws Exception {
        for (AbstractNodeModel<?> instance : instances) {
            // A null id makes the whole call fail. Instances earlier in the same varargs array
            // remain registered, because each one is inserted as the loop reaches it.
            if (instance.getId() == null) {
                throw new Exception("A node instance without id cannot be registered: " + instance.getName());
            } else if (instance.getModel() != null && instance.getModel().getUserData(NOT_REGISTERED) != null) {
                // nodes flagged as not registered are left out of the registry
            } else {
                // putIfAbsent makes registering the same object twice a no-op. A different object
                // under an already used id throws, which keeps the one-object-per-id rule.
                AbstractNodeModel<?> existing = nodeInstances.putIfAbsent(instance.getId(), instance);
                if (existing != null && existing != instance) {
                    throw new Exception("An instance with the same id but different reference have been created");
                }
            }
        }
    }

    /**
     * Unlike the node version, edges have no NOT_REGISTERED opt-out: every edge with an id is
     * registered.
     */
    public void addAll(AbstractEdgeModel<?>... instances) throws Exception {
        for (AbstractEdgeModel<?> instance : instances) {
            if (instance.getId() == null) {
                throw new Exception("An edge instance without id cannot be registered");
            } else {
                AbstractEdgeModel<?> existing = edgeInstances.putIfAbsent(instance.getId(), instance);
                if (existing != null && existing != instance) {
                    throw new Exception("An instance with the same id but different reference have been created");
                }
            }
        }
    }

    /**
     * Order matters here. The entry must be removed under the old id before the model id is
     * overwritten, otherwise the stale key would stay in the map.
     */
    public void changeId(String newId, AbstractNodeModel<?> instance) throws Exception {
        nodeInstances.remove(instance.getId());
        instance.getModel().setId(newId);
        // Uses put, not putIfAbsent, so an instance already registered under newId is silently
        // replaced, without the duplicate check that addAll makes.
        nodeInstances.put(instance.getId(), instance);
    }

    // Escapes a value for use inside a single-quoted Cypher string literal
    private static String escapeCypherString(String value) {
        // Backslashes are doubled before quotes are escaped; in the opposite order, the backslash
        // added before a quote would itself be doubled. For example, O'Neil becomes O\'Neil.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * The method is synchronized, so two concurrent misses on the same id through these lookups
     * cannot both build a wrapper, which addAll would otherwise reject as a different reference.
     */
    public synchronized AbstractNodeModel<?> findNodeInstanceById(String id) throws Exception {
        AbstractNodeModel<?> res = nodeInstances.get(id);
        if (res == null) {
            GJaxbQuery query = new GJaxbQuery();
            // The store is searched on its modelNodeId property, using the collaboration-qualified
            // form of the given id rather than the raw id.
            query.setQuery("match (n { modelNodeId : '" + escapeCypherString(Neo4JId.createIdUsingCollaboration(id, getCollaborationName(), getKnowledgeSpaceName())) + "' }) return distinct n");
            query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            query.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
            query.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
            GJaxbQueryResponse queryResponse = coreClient.query(query);
            // When the query returns several nodes, only the first is wrapped. No match leaves res
            // null, which the caller receives.
            if (queryResponse != null && queryResponse.getSingle() != null && !queryResponse.getSingle().getGenericModel().getNode().isEmpty()) {
                GJaxbNode node = queryResponse.getSingle().getGenericModel().getNode().get(0);
                // createNode ends in newInstance, which registers the wrapper, so later lookups of
                // the same node hit the registry.
                res = createNode(node);
            }
        }
        return res;
    }

    public synchronized AbstractEdgeModel<?> findEdgeInstanceById(String id) throws Exception {
        AbstractEdgeModel<?> res = edgeInstances.get(id);
        if (res == null) {
            GJaxbGetEdge query = new GJaxbGetEdge();
            // Edges are fetched with the dedicated getEdge operation under the
            // collaboration-qualified id, not through a Cypher query.
            query.setId(Neo4JId.createIdUsingCollaboration(id, getCollaborationName(), getKnowledgeSpaceName()));
            query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            query.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
            query.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
            GJaxbGetEdgeResponse queryResponse = coreClient.getEdge(query);
            if (queryResponse != null && queryResponse.getEdge() != null) {
                GJaxbEdge edge = queryResponse.getEdge();
                res = createEdge(edge);
            }
        }
        return res;
    }

    /**
     * The registry scan compares each edge id with the trimmed argument. The store fallback below
     * receives the id untrimmed.
     */
    public synchronized <T extends AbstractEdgeModel<?>> T findEdgeInstanceByIdAndType(String id, Class<T> clazz) throws Exception {

        T res = null;

        if (!edgeInstances.isEmpty()) {
            Optional<T> opRes = edgeInstances.values().stream()
                    .filter(m -> m.getId().equals(id.trim()))
                    .findFirst()
                    .map(m -> (T) m);
            if (opRes.isPresent()) {
                res = opRes.get();
            }
        }

        if (res == null) {
            // The result of findEdgeInstanceById is cast unchecked to T.
            res = (T) findEdgeInstanceById(id);
        }
        return res;
    }

    /**
     * Only the local part of the edge type is compared with the wrapper class simple names, so the
     * namespace of the type plays no part. For example, a type with local part Provides maps to
     * Provides whatever its namespace.
     */
    public AbstractEdgeModel<?> createEdge(GJaxbEdge edge) throws Exception {
        Class<?> clazz = null;
        if (edge.getType() == null) {
            throw new Exception("Type cannot be null for this id: " + edge.getId());
        } else if (Has.class.getSimpleName().equals(edge.getType().getLocalPart())) {
            clazz = Has.class;
        } else if (Provides.class.getSimpleName().equals(edge.getType().getLocalPart())) {
            clazz = Provides.class;
        } else if (Consumes.class.getSimpleName().equals(edge.getType().getLocalPart())) {
            clazz = Consumes.class;
        } else if (Assigned_To.class.getSimpleName().equals(edge.getType().getLocalPart())) {
            clazz = Assigned_To.class;
        } else if (Plans.class.getSimpleName().equals(edge.getType().getLocalPart())) {
            clazz = Plans.class;
        } else if (Sequence_Flow.class.getSimpleName().equals(edge.getType().getLocalPart())) {
            clazz = Sequence_Flow.class;
        } else if (Solves.class.getSimpleName().equals(edge.getType().getLocalPart())) {
            clazz = Solves.class;
        }

        if (clazz == null) {
            throw new Exception("Clazz not found: " + edge.getType().getLocalPart());
        }

        return newInstance((Class<? extends AbstractEdgeModel<?>>) clazz, edge);
    }

    /**
     * True if the meta model plugin reports inheritance, if the node's own type equals type, or if
     * type is listed among the node's extends entries.
     */
    private static boolean inherits(GJaxbNode node, QName type) throws Exception {
        return EffectiveMetaModelPluginManager.getInstance().inherit(node, type) ||
                type.equals(node.getType()) || node.getExtends().contains(type);
    }

    /**
     * First match wins, so order decides the class when a node inherits several concepts. For
     * example, a node that inherits both Function and Person becomes a Function. Types are
     * compared in the collab namespace, except User (system) and Sensor (core).
     */
    public AbstractNodeModel<?> createNode(GJaxbNode node) throws Exception {
        Class<?> clazz = null;
        if (node.getType() == null) {
            throw new Exception("Type cannot be null for this id: " + node.getId());
        } else if (inherits(node, GenericModelHelper.collab(Risk.class.getSimpleName()))) {
            clazz = Risk.class;
        } else if (inherits(node, GenericModelHelper.collab(Opportunity.class.getSimpleName()))) {
            clazz = Opportunity.class;
        } else if (inherits(node, GenericModelHelper.collab(Actuality.class.getSimpleName()))) {
            clazz = Actuality.class;
        } else if (inherits(node, GenericModelHelper.collab(Function.class.getSimpleName()))) {
            clazz = Function.class;
        } else if (inherits(node, GenericModelHelper.collab(Role.class.getSimpleName()))) {
            clazz = Role.class;
        } else if (inherits(node, GenericModelHelper.collab(Person.class.getSimpleName()))) {
            clazz = Person.class;
        } else if (inherits(node, GenericModelHelper.collab(Group.class.getSimpleName()))) {
            clazz = Group.class;
        } else if (inherits(node, GenericModelHelper.collab(Good.class.getSimpleName()))) {
            clazz = Good.class;
        } else if (inherits(node, GenericModelHelper.collab(Environment_Component.class.getSimpleName()))) {
            clazz = Environment_Component.class;
        } else if (inherits(node, GenericModelHelper.collab(Objective.class.getSimpleName()))) {
            clazz = Objective.class;
        } else if (inherits(node, GenericModelHelper.collab(Territory.class.getSimpleName()))) {
            clazz = Territory.class;
        } else if (inherits(node, GenericModelHelper.collab(fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process.class.getSimpleName()))) {
            clazz = fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process.class;
        } else if (inherits(node, GenericModelHelper.collab(Task.class.getSimpleName()))) {
            clazz = Task.class;
        } else if (inherits(node, GenericModelHelper.collab(Personal_Task.class.getSimpleName()))) {
            clazz = Personal_Task.class;
        } else if (inherits(node, GenericModelHelper.collab(Start_Event.class.getSimpleName()))) {
            clazz = Start_Event.class;
        } else if (inherits(node, GenericModelHelper.collab(End_Event.class.getSimpleName()))) {
            clazz = End_Event.class;
        } else if (inherits(node, GenericModelHelper.collab(Stock.class.getSimpleName()))) {
            clazz = Stock.class;
        } else if (inherits(node, GenericModelHelper.collab("Objectives_Manager"))) {
            clazz = ObjectivesManager.class;
        } else if (inherits(node, GenericModelHelper.system(User.class.getSimpleName()))) {
            clazz = User.class;
        } else if (inherits(node, GenericModelHelper.core(Sensor.class.getSimpleName()))) {
            clazz = Sensor.class;
        }

        if (clazz == null) {
            throw new Exception("Clazz not found: " + node.getType().getLocalPart());
        }

        // Registration happens inside newInstance. A node flagged NOT_REGISTERED is still wrapped
        // and returned, but it is not stored.
        return newInstance((Class<? extends AbstractNodeModel<?>>) clazz, node);
    }

    /**
     * The registry scan matches the trimmed name among the instances of clazz and returns the
     * first hit in map order. The store fallback uses the untrimmed name, builds the nodes found
     * through the registry and returns the first that is an instance of clazz, else null.
     */
    public synchronized <T extends AbstractNodeModel<?>> T findInstanceByNameAndType(String name, Class<T> clazz) throws Exception {
        T res = null;
        if (!nodeInstances.isEmpty()) {
            Optional<T> opRes = nodeInstances.values().stream()
                    .filter(m -> m.getName().equals(name.trim()) && clazz.isInstance(m))
                    .findFirst()
                    .map(m -> (T) m);
            if (opRes.isPresent()) {
                res = opRes.get();
            }
        }
        if (res == null) {
            GJaxbQuery query = new GJaxbQuery();
            // The store fallback matches nodes by their property_name value within the selected
            // collaboration and knowledge space. Each hit is resolved by id, so it reuses a
            // registered wrapper when one exists.
            query.setQuery("match (n { property_name : '" + escapeCypherString(name) + "' }) return distinct n");
            query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            query.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
            query.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
            GJaxbQueryResponse queryResponse = coreClient.query(query);
            if (queryResponse.getSingle() != null) {
                for (GJaxbNode node : queryResponse.getSingle().getGenericModel().getNode()) {
                    AbstractNodeModel<?> found = findNodeInstanceById(node.getId());
                    if (clazz.isInstance(found)) {
                        return clazz.cast(found);
                    }
                }
            }
        }
        return res;
    }

    /**
     * The registry scan matches on the trimmed id only. clazz is not used to filter either here or
     * in the store fallback.
     */
    public synchronized <T extends AbstractNodeModel<?>> T findInstanceByIdAndType(String id, Class<T> clazz) throws Exception {

        T res = null;

        if (!nodeInstances.isEmpty()) {
            Optional<T> opRes = nodeInstances.values().stream()
                    .filter(m -> m.getId().equals(id.trim()))
                    .findFirst()
                    .map(m -> (T) m);
            if (opRes.isPresent()) {
                res = opRes.get();
            }
        }

        if (res == null) {
            res = (T) findNodeInstanceById(id);
        }
        return res;
    }

    public synchronized <T extends AbstractNodeModel<?>> List<AbstractNodeModel<?>> findInstancesThatInheritOf(QName parentType, Class<T> parentClazz) throws Exception {
        List<AbstractNodeModel<?>> res = new ArrayList<>();

        // The labels list starts from every concept the plugin manager reports as implementing
        // parentType.
        List<GJaxbEffectiveConceptType> childConcepts = EffectiveMetaModelPluginManager.getInstance().getImplements(parentType);
        StringBuffer labels = new StringBuffer();
        labels.append("[");
        if (!childConcepts.isEmpty()) {
            for (GJaxbEffectiveConceptType childConcept : childConcepts) {
                // A concept type is appended only if its text does not already appear in the list
                // being built, so repeated child types are written once.
                if (!labels.toString().contains(childConcept.getType().toString())) {
                    labels.append("\"" + String.valueOf(childConcept.getType()) + "\", ");
                }
            }
        }
        // The parent type is always appended last, so the list is never empty. For child types A
        // and B under parent P, labels reads ["A", "B", "P"], each entry written as the QName text
        // form.
        labels.append("\"" + parentType + "\"");
        labels.append("]");

        GJaxbQuery query = new GJaxbQuery();
        // Nodes must carry both the collaboration label and the knowledge space label, plus at
        // least one of the listed type labels.
        query.setQuery("MATCH (n:`" + RegExpHelper.toRegexFriendlyName(collaborationName) + "`:`" + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName) + "`) WHERE any(label IN labels(n) WHERE label IN " + labels + ") RETURN distinct n");
        query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
        query.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
        query.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
        GJaxbQueryResponse queryResponse = coreClient.query(query);

        if (queryResponse.getSingle() != null && !queryResponse.getSingle().getGenericModel().getNode().isEmpty()) {
            for (GJaxbNode node : queryResponse.getSingle().getGenericModel().getNode()) {
                // Each node found is resolved through the registry-first lookup, so existing
                // wrappers are reused and missing ones are created and registered.
                res.add(findInstanceByIdAndType(node.getId(), parentClazz));
            }
        }
        return res;
    }

    /**
     * Empties only the node registry. Later node lookups therefore fall back to the store and
     * build fresh wrappers.
     */
    public void clearAll() {
        nodeInstances.clear();
    }

    /**
     * The request is built only from the generic models of registered nodes. Edges reach it only
     * through those sub-models, not from the edge registry.
     */
    public void push() throws Exception {
        GJaxbGenericModel gmodel = new GJaxbGenericModel();
        for (AbstractNodeModel<?> instance : nodeInstances.values()) {
            GJaxbGenericModel subModel = instance.getGenericModel();
            gmodel.getNode().addAll(subModel.getNode());
            gmodel.getEdge().addAll(subModel.getEdge());
        }

        // Sub-models of different instances can contain the same elements, so repeats are removed
        // before publishing.
        GenericModelHelper.deleteDuplicateNodes(gmodel.getNode());
        GenericModelHelper.deleteDuplicateEdges(gmodel.getEdge());

        for (GJaxbEdge edge : gmodel.getEdge()) {
            // Edges of the core Near type are first passed to
            // CoreGovImpl.addOrUpdateBrokenEdgesFromEdge together with their source.
            if (edge.getType().equals(GenericModelHelper.core("Near"))) {
                CoreGovImpl.addOrUpdateBrokenEdgesFromEdge(edge, edge.getSource());
            }
        }

        // The whole gathered model is sent as one synchronous publish, scoped to this manager's
        // collaboration and knowledge space.
        GJaxbPublishSyncModel req = new GJaxbPublishSyncModel();
        req.setGenericModel(gmodel);
        req.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
        req.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
        req.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
        modelsClient.publishSyncModel(req);
    }

    /**
     * Matching is by exact class name, so instances of subclasses of a requested class are not
     * included. An empty classes array returns an empty list.
     */
    public synchronized List<AbstractNodeModel<?>> findInstancesByClass(Class<? extends AbstractNodeModel<?>>... classes) {
        List<AbstractNodeModel<?>> res = new ArrayList<>();
        for (AbstractNodeModel<?> instance : nodeInstances.values()) {
            for (Class<? extends AbstractNodeModel<?>> clazz : classes) {
                if (instance.getClass().getName().equals(clazz.getName())) {
                    res.add(instance);
                }
            }
        }
        return res;
    }

    /**
     * Keeps the first instance for each id and preserves order; for example, ids [a, b, a] become
     * [a, b]. The list is rewritten in place, so it must be modifiable. Each check scans the kept
     * list, so the cost grows with the square of the size.
     */
    public static void deleteDuplicateInstances(List<AbstractNodeModel<?>> instances) {
        List<AbstractNodeModel<?>> newInstances = new ArrayList<>();
        for (AbstractNodeModel<?> instance : instances) {
            if (!contains(instance, newInstances)) {
                newInstances.add(instance);
            }
        }
        instances.clear();
        instances.addAll(newInstances);
    }

    /**
     * Membership is decided by id equality, not by reference, so two distinct wrappers with the
     * same id count as one.
     */
    public static boolean contains(AbstractNodeModel<?> instance, List<AbstractNodeModel<?>> instances) {
        for (AbstractNodeModel<?> candidate : instances) {
            if (candidate.getId().equals(instance.getId())) {
                return true;
            }
        }
        return false;
    }

    public HLIndicatorManager getIndicatorManager() {
        return indicatorManager;
    }

    /**
     * Returns null until an address-based construction has found the process meta model, and the
     * injecting constructor never loads it.
     */
    public static EffectiveMetaModelManager getProcessEffectiveMetaModelManager() {
        return processEffectiveMetaModelManager;
    }

}
