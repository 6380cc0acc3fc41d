/*
 * Builds a UsecaseModelManager over a published JSON model and checks that the domain objects it
 * resolves carry their links. These include provided functions by expertise, unavailability from
 * dated plans, a group's actors for a role, and an objectives manager's plans and assignment. Some
 * tests read nodes after their edges have been looked up, others read them directly, and one walks
 * a cycle of function dependencies. Impacts on the same asset from several problems are joined
 * together. The last test creates objects through the manager's factories, pushes them to the
 * store, and reads them back with a second manager built over the same knowledge.
 */
package fr.belmerix.gind.workflow.deduction.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import fr.belmerix.gind.humantask.GJaxbGetTodoListResponse;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.humantask.Humantask;
import fr.belmerix.gind.humantask.InMemoryHumantask;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpact;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.IndicatorValueHelper;
import fr.belmerix.gind.workflow.Knowledge;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Expertise;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.edges.Consumes;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.edges.Provides;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Environment_Component;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Good;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Group;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Person;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Role;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Assigned_To;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.ObjectivesManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Risk;
import fr.belmerix.gind.workflow.deduction.domain.core.Sensor;
import fr.belmerix.gind.workflow.deduction.domain.system.User;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The registry job: UsecaseModelManager's factories and lookups, push, and reading back with a fresh manager. */
class UsecaseModelManagerTest {

	/**
	 * Each "c:" is replaced by the full collaborative-model namespace once the text block is
	 * built. The Near edge already spells out its core-model type, so the replacement does not
	 * touch it. The doubled backslashes give JSON-escaped quotes, so Function:duration holds an
	 * indicator value as a string. The Needs and Supports edges form a cycle: bail → pump → drain
	 * → pump.
	 */
	static final String MODEL = """
			{"node":[
			 {"id":"alice","type":"c:Person","status":["ACTIVE"],"property":[{"name":"name","value":"Alice"}]},
			 {"id":"team","type":"c:Group","status":["ACTIVE"],"property":[{"name":"name","value":"Team"}]},
			 {"id":"pumper","type":"c:Role","status":["ACTIVE"],"property":[{"name":"name","value":"Pumper"}]},
			 {"id":"pump","type":"c:Function","status":["ACTIVE"],"property":[{"name":"name","value":"Pump water"},
			   {"name":"Function:duration","value":"{\\"theoricValue\\":{\\"precise\\":1.0}}"}]},
			 {"id":"dentist","type":"c:Personal_Task","status":["ACTIVE"],"property":[{"name":"name","value":"Dentist"}]},
			 {"id":"manager","type":"c:Objectives_Manager","status":["ACTIVE"],"property":[{"name":"name","value":"Manager"}]},
			 {"id":"dry","type":"c:Objective","status":["ACTIVE"],"property":[{"name":"name","value":"Dry the walls"}]},
			 {"id":"bob","type":"c:Person","status":["ACTIVE"],"property":[{"name":"name","value":"Bob"}]},
			 {"id":"tank","type":"c:Stock","status":["ACTIVE"],"property":[{"name":"name","value":"Tank"}]},
			 {"id":"bail","type":"c:Function","status":["ACTIVE"],"property":[{"name":"name","value":"Bail water"}]},
			 {"id":"drain","type":"c:Function","status":["ACTIVE"],"property":[{"name":"name","value":"Drain"}]}
			],"edge":[
			 {"id":"aliceInTeam","type":"c:Belongs_To","source":"alice","target":"team"},
			 {"id":"aliceHasPumper","type":"c:Has","source":"alice","target":"pumper"},
			 {"id":"aliceProvidesPump","type":"c:Provides","source":"alice","target":"pump","property":[{"name":"expertise","value":"0.9"}]},
			 {"id":"pumperProvidesPump","type":"c:Provides","source":"pumper","target":"pump","property":[{"name":"expertise","value":"0.6"}]},
			 {"id":"alicePlansDentist","type":"c:Plans","source":"alice","target":"dentist","property":[{"name":"type","value":"DATED"},
			   {"name":"expected start date","value":"2026-01-05T09:00"},{"name":"expected end date","value":"2026-01-05T10:00"}]},
			 {"id":"managerPlansDry","type":"c:Plans","source":"manager","target":"dry","property":[{"name":"type","value":"UNDATED"},{"name":"priority","value":"0"}]},
			 {"id":"managerAssignedToAlice","type":"c:Assigned_To","source":"manager","target":"alice"},
			 {"id":"bobNearPumper","type":"{http://fr.belmerix.gind/core-model}Near","source":"bob","target":"pumper"},
			 {"id":"drainConsumesTank","type":"c:Consumes","source":"drain","target":"tank"},
			 {"id":"bailNeedsPump","type":"c:Needs","source":"bail","target":"pump"},
			 {"id":"pumpNeedsDrain","type":"c:Needs","source":"pump","target":"drain"},
			 {"id":"drainSupportsPump","type":"c:Supports","source":"drain","target":"pump"}
			]}""".replace("c:", "{http://fr.belmerix.gind/collaborative-model}");

	static UsecaseModelManager manager(Knowledge knowledge) throws Exception {
		// With no human-task service, the manager receives null in that slot.
		return manager(knowledge, null);
	}

	static UsecaseModelManager manager(Knowledge knowledge, Humantask humantask) throws Exception {
		GJaxbNode project = new GJaxbNode();
		project.setId("project");
		// The project node declares the indicators the manager should know: duration on Function
		// and level on Environment_Component. The duration and level values used below rely on
		// these declarations.
		project.getProperty().add(GenericModelHelper.createProperty("indicators",
				"[{\"concept\":\"Function\",\"name\":\"duration\"},{\"concept\":\"Environment_Component\",\"name\":\"level\"}]"));
		return new UsecaseModelManager(knowledge.core, knowledge.models, humantask, Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE, project);
	}

	/**
	 * This keys by the expertise value, so two expertise objects with the same value would
	 * overwrite each other. HashMap order is irrelevant because only equality is asserted.
	 */
	static Map<Double, List<String>> names(Map<Expertise, List<Function>> byExpertise) {
		Map<Double, List<String>> res = new HashMap<>();
		byExpertise.forEach((expertise, functions) -> res.put(expertise.getValue(), functions.stream().map(Function::getName).toList()));
		return res;
	}

	/** The operators of the impacts, by the name of the asset. */
	static Map<String, List<String>> operators(Map<? extends AbstractNodeModel<?>, List<GJaxbImpact>> byAsset) {
		Map<String, List<String>> res = new HashMap<>();
		// One list of operators per asset name; assets that share a name would overwrite each
		// other.
		byAsset.forEach((asset, impacts) -> res.put(asset.getName(), impacts.stream().map(GJaxbImpact::getOperator).toList()));
		return res;
	}

	static GJaxbImpact impact(String propertyName, String operator) {
		// The arguments are concatenated into JSON without escaping, so they must not contain
		// quotes or backslashes.
		return JSONJAXBContext.getInstance().unmarshall("{\"propertyName\":\"" + propertyName + "\",\"operator\":\"" + operator + "\"}", GJaxbImpact.class);
	}

	@Test
	void nodesReadFromTheStoreTakeTheEdgesAlreadyLookedUp() throws Exception {
		Knowledge knowledge = new Knowledge("usecaseModelManagerLookups");
		knowledge.publish(Knowledge.model(MODEL));
		UsecaseModelManager ucm = manager(knowledge);

		// The dated Plans edge is looked up first and its result discarded. This means the edge is
		// already known when Alice is resolved through the next edge.
		ucm.findEdgeInstanceById("alicePlansDentist");
		Person alice = (Person) ucm.findEdgeInstanceByIdAndType("aliceProvidesPump", Provides.class).getSource();
		Role pumper = (Role) ucm.findEdgeInstanceById("pumperProvidesPump").getSource();

		// The unavailability comes from the DATED Plans edge to the personal task and is printed
		// as the task name followed by its start and end in brackets.
		assertEquals("[Dentist [2026-01-05T09:00 - 2026-01-05T10:00]]", Arrays.toString(alice.getDefaultUnavailabilityTimeSlots()));
		// Only Alice's own Provides edge counts here (expertise 0.9); the 0.6 belongs to the
		// Pumper role, checked on the next line.
		assertEquals(Map.of(0.9, List.of("Pump water")), names(alice.getDirectlyFunctionsProvidedByActorByExpertise()));
		assertEquals(Map.of(0.6, List.of("Pump water")), names(pumper.getProvidedFunctions()));
		// The duration is read from the precise theoric value inside the Function:duration
		// property.
		assertEquals(1.0f, ((Function) ucm.findNodeInstanceById("pump")).getDuration());
		// Alice is returned because she belongs to Team and has Pumper. Bob is only Near Pumper
		// and is not a member.
		assertEquals(List.of(alice), ((Group) ucm.findNodeInstanceById("team")).findAvailablesActorsForRole(pumper));

		Plans plans = ucm.findEdgeInstanceByIdAndType("managerPlansDry", Plans.class);
		Assigned_To assigned = ucm.findEdgeInstanceByIdAndType("managerAssignedToAlice", Assigned_To.class);
		ObjectivesManager manager = plans.getObjectivesManager();
		assertEquals(List.of(plans), manager.getPlansEdgesMapByPriority().values().stream().flatMap(List::stream).toList());
		// assertSame shows that the manager reached through the Plans edge holds the very
		// Assigned_To instance resolved by id, not a second copy.
		assertSame(assigned, manager.getAssignedTo());
	}

	@Test
	void storedNodesAndEdgesWithoutTheirOptionalPartsAreRead() throws Exception {
		Knowledge knowledge = new Knowledge("usecaseModelManagerOptionalParts");
		knowledge.publish(Knowledge.model(MODEL));
		// A to-do list holding one empty task. The lambda returns it for every request the manager
		// makes.
		GJaxbGetTodoListResponse todo = new InMemoryHumantask().getTodoList(null);
		todo.getTodoList().getTask().add(new GJaxbTask());
		UsecaseModelManager ucm = manager(knowledge, request -> todo);

		// This time Alice is read directly by id, with none of her edges looked up first, yet her
		// unavailability is still found.
		Person alice = (Person) ucm.findNodeInstanceById("alice");
		assertEquals("[Dentist [2026-01-05T09:00 - 2026-01-05T10:00]]", Arrays.toString(alice.getDefaultUnavailabilityTimeSlots()));
		// Bob is Near Pumper but does not have it, so only Alice is a possible actor.
		assertEquals(List.of(alice), ((Role) ucm.findNodeInstanceById("pumper")).getPossibleActors());
		assertEquals("Tank", ucm.findEdgeInstanceByIdAndType("drainConsumesTank", Consumes.class).getTarget().getName());
	}

	@Test
	void allFunctionsRecursivelyStartsFromTheFunctionAndEndsOnACycle() throws Exception {
		Knowledge knowledge = new Knowledge("usecaseModelManagerFunctionCycle");
		knowledge.publish(Knowledge.model(MODEL));
		Function bail = (Function) manager(knowledge).findNodeInstanceById("bail");

		// Each function is keyed by the edge it was reached through, and the null key holds the
		// starting function. The trace is: null → Bail, bailNeedsPump → Pump, pumpNeedsDrain →
		// Drain, drainSupportsPump → Pump. The walk stops there because Pump was already seen.
		// That gives four entries, with Pump twice.
		Map<GJaxbEdge, Function> all = bail.getAllFunctionsRecursively();
		assertSame(bail, all.get(null));
		assertEquals(List.of("Bail water", "Drain", "Pump water", "Pump water"), all.values().stream().map(Function::getName).sorted().toList());
	}

	@Test
	void objectiveJoinsTheImpactsOfItsProblemsOnOneAsset() throws Exception {
		Knowledge knowledge = new Knowledge("usecaseModelManagerImpacts");
		// Both actualities the objective treats impact the same Cellar, on the level indicator,
		// with operators "+" and "*".
		knowledge.publish(Knowledge.model("""
				{"node":[
				 {"id":"dry","type":"c:Objective","status":["ACTIVE"],"property":[{"name":"name","value":"Dry the walls"}]},
				 {"id":"flood","type":"c:Actuality","status":["ACTIVE"],"property":[{"name":"name","value":"Flood"}]},
				 {"id":"leak","type":"c:Actuality","status":["ACTIVE"],"property":[{"name":"name","value":"Leak"}]},
				 {"id":"cellar","type":"c:Environment_Component","status":["ACTIVE"],"property":[{"name":"name","value":"Cellar"}]}
				],"edge":[
				 {"id":"dryTreatsFlood","type":"c:Treats","source":"dry","target":"flood"},
				 {"id":"dryTreatsLeak","type":"c:Treats","source":"dry","target":"leak"},
				 {"id":"floodImpactsCellar","type":"c:Impacts","source":"flood","target":"cellar","property":[{"name":"level","value":"{\\"operator\\":\\"+\\"}"}]},
				 {"id":"leakImpactsCellar","type":"c:Impacts","source":"leak","target":"cellar","property":[{"name":"level","value":"{\\"operator\\":\\"*\\"}"}]}
				]}""".replace("c:", "{http://fr.belmerix.gind/collaborative-model}")));

		Objective dry = (Objective) manager(knowledge).findNodeInstanceById("dry");

		// Both operators end up under the one Cellar entry. They are sorted because the order in
		// which they are joined is not fixed.
		assertEquals(List.of("*", "+"), operators(dry.getAssetsOrRolesImpactedByProblem()).get("Cellar").stream().sorted().toList());
	}

	@Test
	void factoriesPushedAreReadBackByAFreshManager() throws Exception {
		Knowledge knowledge = new Knowledge("usecaseModelManagerPush");
		// The knowledge is empty, so everything found before push exists only in this manager.
		UsecaseModelManager ucm = manager(knowledge);
		User user = ucm.newUser("Ursula", GJaxbStatusType.ACTIVE);
		Sensor sensor = ucm.newSensor("Gauge", GJaxbStatusType.ACTIVE);
		Risk shortCircuit = ucm.newRisk("Short circuit", GJaxbStatusType.ACTIVE);
		Objective safeCellar = ucm.newObjective("Safe cellar", GJaxbStatusType.ACTIVE);
		// The corrective procedure links the risk to the objective. It is read back later both as
		// a procedure of the function's potentiality and as a function satisfying the objective.
		ucm.newCorrectiveProcedure("Cut power", GJaxbStatusType.ACTIVE, shortCircuit, safeCellar);
		Environment_Component cellar = ucm.newEnvironmentComponent("Cellar", GJaxbStatusType.ACTIVE);
		Environment_Component rain = ucm.newEnvironmentComponent("Rain", GJaxbStatusType.ACTIVE);
		Good pumpMachine = ucm.newGood("Pump", GJaxbStatusType.ACTIVE);
		// This is a HUMAN function with a duration of 3.5; the three trailing arguments are left
		// null.
		Function pump = ucm.newFunction("Pump", GJaxbStatusType.ACTIVE, Function.Type.HUMAN, 3.5f, null, null, null);
		pump.addImpactsCausedByFunctionOnAssets(cellar, impact("level", "-"));
		// Rain is an impact on the function's duration with "+". Cellar, on the line above, is
		// impacted by the function on level with "-".
		pump.addImpactsCausedByResourcesOnFunction(rain, impact("duration", "+"));
		pump.addInducesPotentiality(shortCircuit, null, null);

		assertSame(pumpMachine, ucm.findInstanceByNameAndType("Pump", Good.class));
		// The same name "Pump" resolves to a different object for each requested type.
		assertSame(pump, ucm.findInstanceByNameAndType("Pump", Function.class));
		// Only after push can a second manager read these objects from the store.
		ucm.push();

		UsecaseModelManager fresh = manager(knowledge);
		// No Role is named Pump, so the lookup returns null instead of failing.
		assertNull(fresh.findInstanceByNameAndType("Pump", Role.class));
		// Ids survive the round trip, so objects created in memory can be matched with what is
		// read back.
		assertEquals(pumpMachine.getId(), fresh.findInstanceByNameAndType("Pump", Good.class).getId());
		assertInstanceOf(User.class, fresh.findNodeInstanceById(user.getId()));
		assertInstanceOf(Sensor.class, fresh.findNodeInstanceById(sensor.getId()));

		Function readPump = fresh.findInstanceByNameAndType("Pump", Function.class);
		// The 3.5 given to newFunction was stored as the precise theoric value of the
		// Function:duration indicator.
		assertEquals(3.5f, IndicatorValueHelper.parseIndicatorValue(
				GenericModelHelper.findProperty("Function:duration", readPump.getModel().getProperty()).getValue()).getTheoricValue().getPrecise());
		assertEquals(Map.of("Cellar", List.of("-")), operators(readPump.getImpactsCausedByFunctionOnAssets()));
		assertEquals(Map.of("Rain", List.of("+")), operators(readPump.getImpactsCausedByAssetsOnFunction()));
		Map<String, String> procedures = new HashMap<>();
		// Each risk of the function is keyed by name with the string form of its corrective
		// procedures.
		readPump.getImplementationPotentialities().forEach((risk, procs) -> procedures.put(risk.getName(), String.valueOf(procs.getCorrectivesProcedures())));
		assertEquals(Map.of("Short circuit", "[Cut power (Function)]"), procedures);
		// Reading the objective back shows Cut power as a function that satisfies it.
		assertEquals(List.of("Cut power"), ((Objective) fresh.findNodeInstanceById(safeCellar.getId())).getSatisfiedFunctions().stream().map(Function::getName).toList());
	}
}
