/*
 * Checks ProcessDeductionHelper on processes held as generic models built from JSON text. The
 * first test takes one model through a chain of edits, and each step reads the state the previous
 * one left: finding its process node, removing a pass-through gateway, inserting three tasks,
 * deleting one, reconnecting, and splitting into sequences. The second test derives models with
 * zero and with two process nodes from the same text by string replacement. The third publishes
 * KNOWN into the shared knowledge store and queries it. The last turns a function's variable
 * declaration into a task property.
 */
package fr.belmerix.gind.workflow.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.workflow.Knowledge;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * J7: editing a process at the generic-model level, and finding what it belongs to.
 */
class ProcessDeductionHelperTest {

	/**
	 * Shared by all tests of the class; only the governance test publishes into it.
	 */
	private static final Knowledge KNOWLEDGE = new Knowledge("processDeductionHelperTest");

	/**
	 * One helper instance, obtained once and reused by every test; each call is given the model or
	 * manager it works on as an argument.
	 */
	private static final ProcessDeductionHelper HELPER = ProcessDeductionHelper.getInstance();

	/**
	 * A linear process Start, Load, Join, Drive, End, where the gateway has exactly one incoming
	 * and one outgoing flow, which is why cleaning can drop it. The Compose edge c1 ties the
	 * gateway to the process node p. The second test rewrites the Process and Exclusive_Gateway
	 * type texts by string replacement, so their spelling here must match its search strings.
	 */
	static final String SHIP = """
			{"node":[
			 {"id":"p","type":"{http://fr.belmerix.gind/collaborative-model}Process","property":[{"name":"name","value":"Ship"}]},
			 {"id":"s","type":"{http://fr.belmerix.gind/collaborative-model}Start_Event","property":[{"name":"name","value":"Start"}]},
			 {"id":"t1","type":"{http://fr.belmerix.gind/collaborative-model}Task","property":[{"name":"name","value":"Load"}]},
			 {"id":"gw","type":"{http://fr.belmerix.gind/collaborative-model}Exclusive_Gateway","property":[{"name":"name","value":"Join"}]},
			 {"id":"t2","type":"{http://fr.belmerix.gind/collaborative-model}Task","property":[{"name":"name","value":"Drive"}]},
			 {"id":"e","type":"{http://fr.belmerix.gind/collaborative-model}End_Event","property":[{"name":"name","value":"End"}]}
			],"edge":[
			 {"id":"f1","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"s","target":"t1"},
			 {"id":"f2","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"t1","target":"gw"},
			 {"id":"f3","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"gw","target":"t2"},
			 {"id":"f4","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"t2","target":"e"},
			 {"id":"c1","type":"{http://fr.belmerix.gind/uml-model}Compose","mode":"COMPOSITION","source":"gw","target":"p"}
			]}""";

	/**
	 * Builds a Task node with just an id and a name property and no edges; the insert methods are
	 * what wire it into the flows.
	 */
	static GJaxbNode task(String id, String name) {
		GJaxbNode node = new GJaxbNode();
		node.setId(id);
		node.setType(GenericModelHelper.collab("Task"));
		node.getProperty().add(GenericModelHelper.createProperty("name", name));
		return node;
	}

	/**
	 * Renders each Sequence_Flow as source name, arrow, target name. The type filter leaves
	 * Compose edges out, and the set makes comparisons ignore edge order and ids.
	 */
	static Set<String> flows(GJaxbGenericModel model) {
		return model.getEdge().stream().filter(e -> GenericModelHelper.collab("Sequence_Flow").equals(e.getType()))
				.map(e -> GenericModelHelper.getName(e.getSource()) + "->" + GenericModelHelper.getName(e.getTarget())).collect(Collectors.toSet());
	}

	static String name(GJaxbEdge edge) {
		return GenericModelHelper.getName(edge);
	}

	@Test
	void processIsCleanedAndEditedInPlace() throws Exception {
		GJaxbGenericModel ship = Knowledge.model(SHIP);
		// The manager wraps the same model object, so edits made through it show up in ship and in
		// flows(ship).
		GenericModelManager mm = new GenericModelManager(ship);
		// findProcess needs exactly one Process node, which SHIP has before any edit.
		assertEquals("p", HELPER.findProcess(ship).getId());

		// the one-way gateway goes, its input flow now reaches the task after it
		HELPER.cleanProcess(ship);
		// Of the gateway's two flows only one remains: Load to Drive stands in for Load to Join
		// and Join to Drive.
		assertEquals(Set.of("Start->Load", "Load->Drive", "Drive->End"), flows(ship));
		GJaxbEdge loadToDrive = HELPER.findConnectionBetweenNodes(GenericModelHelper.findNodeById("t1", ship.getNode()), GenericModelHelper.findNodeById("t2", ship.getNode()), mm);
		// The surviving edge is f2, the gateway's former input flow, now retargeted to Drive; f3
		// is gone.
		assertEquals("f2", loadToDrive.getId());
		assertNull(GenericModelHelper.findNodeById("gw", ship.getNode()));

		// The edge is split in place: loadToDrive itself now ends at Check and is renamed Load to
		// Check, and another flow carries Check to Drive.
		HELPER.insertNodeInEdge(task("x", "Check"), loadToDrive, mm);
		assertEquals("Load to Check", name(loadToDrive));
		// Weigh goes between Start and Load, and Sign goes between Drive and End on the next line;
		// each splits the flow already there.
		HELPER.insertNodeBefore(task("y", "Weigh"), GenericModelHelper.findNodeById("t1", ship.getNode()), mm);
		HELPER.insertNodeAfter(task("z", "Sign"), GenericModelHelper.findNodeById("t2", ship.getNode()), mm);
		assertEquals(Set.of("Start->Weigh", "Weigh->Load", "Load->Check", "Check->Drive", "Drive->Sign", "Sign->End"), flows(ship));

		// a deleted node takes its flows with it; its neighbours are then connected again
		GJaxbNode weigh = GenericModelHelper.findNodeById("y", ship.getNode());
		// deleteNode works on the model, not on the manager. It removes Start to Weigh and Weigh
		// to Load without bridging the gap, so Start has no successor until connect is called.
		HELPER.deleteNode(weigh, ship);
		assertEquals(Set.of("Load->Check", "Check->Drive", "Drive->Sign", "Sign->End"), flows(ship));
		// Adds a Sequence_Flow from Start to Load, restoring one unbroken chain.
		HELPER.connect(GenericModelHelper.findNodeById("s", ship.getNode()), GenericModelHelper.findNodeById("t1", ship.getNode()), ship);

		// A single chain from Start to End gives one sequence; its nodes come in flow order and
		// include neither the process node p nor the removed Weigh.
		List<GJaxbGenericModel> sequences = HELPER.splitSequences(ship);
		assertEquals(1, sequences.size());
		assertEquals(List.of("Start", "Load", "Check", "Drive", "Sign", "End"), sequences.get(0).getNode().stream().map(GenericModelHelper::getName).toList());
	}

	@Test
	void modelMustHoldExactlyOneProcess() {
		// Turning the only Process type into Task leaves a model without any process.
		GJaxbGenericModel none = Knowledge.model(SHIP.replace("}Process\"", "}Task\""));
		assertEquals("Impossible to find process", assertThrows(Exception.class, () -> HELPER.findProcess(none)).getMessage());
		// Turning the gateway into a second Process gives two process nodes.
		GJaxbGenericModel two = Knowledge.model(SHIP.replace("}Exclusive_Gateway\"", "}Process\""));
		assertEquals("Several process are inside the same model !!!", assertThrows(Exception.class, () -> HELPER.findProcess(two)).getMessage());
	}

	/**
	 * Two processes in one store: p composes Load and Drive, and q composes Bill. The flow f2
	 * crosses from p's Drive to q's Bill, and pl is a Plans edge from p to Load. The Person to
	 * User link a1 serves the user lookup.
	 */
	static final String KNOWN = """
			{"node":[
			 {"id":"prj","type":"{http://fr.belmerix.gind/project-model}Project","status":["ACTIVE"],"property":[{"name":"name","value":"Delivery"}]},
			 {"id":"p1","type":"{http://fr.belmerix.gind/collaborative-model}Person","status":["ACTIVE"],"property":[{"name":"name","value":"Alice"}]},
			 {"id":"u1","type":"{http://fr.belmerix.gind/system-model}User","status":["ACTIVE"],"property":[{"name":"name","value":"alice"}]},
			 {"id":"p","type":"{http://fr.belmerix.gind/collaborative-model}Process","status":["ACTIVE"],"property":[{"name":"name","value":"Ship"}]},
			 {"id":"t1","type":"{http://fr.belmerix.gind/collaborative-model}Task","status":["ACTIVE"],"property":[{"name":"name","value":"Load"}]},
			 {"id":"t2","type":"{http://fr.belmerix.gind/collaborative-model}Task","status":["ACTIVE"],"property":[{"name":"name","value":"Drive"}]},
			 {"id":"q","type":"{http://fr.belmerix.gind/collaborative-model}Process","status":["ACTIVE"],"property":[{"name":"name","value":"Invoice"}]},
			 {"id":"t3","type":"{http://fr.belmerix.gind/collaborative-model}Task","status":["ACTIVE"],"property":[{"name":"name","value":"Bill"}]}
			],"edge":[
			 {"id":"a1","type":"{http://fr.belmerix.gind/collaborative-model}Assigned_To","source":"p1","target":"u1"},
			 {"id":"f1","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"t1","target":"t2"},
			 {"id":"f2","type":"{http://fr.belmerix.gind/collaborative-model}Sequence_Flow","source":"t2","target":"t3"},
			 {"id":"c1","type":"{http://fr.belmerix.gind/uml-model}Compose","mode":"COMPOSITION","source":"t1","target":"p"},
			 {"id":"c2","type":"{http://fr.belmerix.gind/uml-model}Compose","mode":"COMPOSITION","source":"t2","target":"p"},
			 {"id":"c3","type":"{http://fr.belmerix.gind/uml-model}Compose","mode":"COMPOSITION","source":"t3","target":"q"},
			 {"id":"pl","type":"{http://fr.belmerix.gind/collaborative-model}Plans","source":"p","target":"t1"}
			]}""";

	@Test
	void projectUserAndProcessAreFoundInTheGovernance() throws Exception {
		KNOWLEDGE.publish(Knowledge.model(KNOWN));
		String collab = Knowledge.COLLABORATION;
		String ks = Knowledge.KNOWLEDGE_SPACE;

		// Ids read back from the store go through Neo4JId.cleanId before being compared with the
		// JSON ids; the next line shows that another knowledge space name finds no project and
		// gives null.
		assertEquals("prj", Neo4JId.cleanId(HELPER.findProject(collab, ks, KNOWLEDGE.core).getId()));
		assertNull(HELPER.findProject(collab, "other", KNOWLEDGE.core));
		// Only the id is set; the lookup reaches the User u1 that p1 is linked to by the
		// Assigned_To edge a1.
		GJaxbNode alice = new GJaxbNode();
		alice.setId("p1");
		assertEquals("u1", Neo4JId.cleanId(HELPER.findUser(alice, KNOWLEDGE.core, collab, ks).getId()));
		GJaxbNode bob = new GJaxbNode();
		// An id that matches no node and contains a double quote gives null, not an exception.
		bob.setId("b\"ob");
		assertNull(HELPER.findUser(bob, KNOWLEDGE.core, collab, ks));

		// the process, its own nodes, and the edges touching them but its Plans edges
		GJaxbGenericModel ship = HELPER.extractProcess(KNOWLEDGE.models, "p", new QName("http://fr.belmerix.gind/collaborative-model/process", "Collaborative process"), collab, ks);
		// t3 belongs to q, so it is left out even though f2 reaches it.
		assertEquals(Set.of("p", "t1", "t2"), ship.getNode().stream().map(n -> Neo4JId.cleanId(n.getId())).collect(Collectors.toSet()));
		// f2 is kept because it touches t2; c3 belongs to q, a1 touches no process node, and pl is
		// the excluded Plans edge.
		assertEquals(Set.of("f1", "f2", "c1", "c2"), ship.getEdge().stream().map(e -> Neo4JId.cleanId(e.getId())).collect(Collectors.toSet()));
	}

	@Test
	void functionVariablesBecomeTaskProperties() throws Exception {
		GJaxbNode function = new GJaxbNode();
		// One declared variable, as a JSON array of rows where each row is an array of name and
		// value pairs; required is given as Yes padded with spaces.
		String declaration = new JSONArray().put(new JSONArray()
				.put(new JSONObject().put("name", "name").put("value", "transport"))
				.put(new JSONObject().put("name", "type").put("value", "text"))
				.put(new JSONObject().put("name", "defaultValue").put("value", "Truck"))
				.put(new JSONObject().put("name", "required").put("value", " Yes "))
				.put(new JSONObject().put("name", "values_json").put("value", "[\"Truck\",\"Boat\"]"))).toString();
		function.getProperty().add(GenericModelHelper.createProperty("Input Variables Declaration", declaration));

		// Reads the named declaration from the function and returns a property named by the last
		// argument, whose value holds one row per variable.
		GJaxbProperty input = HELPER.createTaskPropertiesToFunctionMetaProperties("Input Variables Declaration", function, "Input Properties");
		assertEquals("Input Properties", input.getName());
		List<GJaxbProperty> row = GenericModelHelper.convertJSONArrayToPropertyList(new JSONArray(input.getValue()).getJSONArray(0));
		assertEquals("transport", GenericModelHelper.findProperty("name", row).getValue());
		// The row's value comes from the declared defaultValue.
		assertEquals("Truck", GenericModelHelper.findProperty("value", row).getValue());
		JSONObject metaModel = new JSONObject(GenericModelHelper.findProperty("metaModel", row).getValue());
		assertEquals("transport", metaModel.getString("name"));
		assertEquals("text", metaModel.getString("type"));
		// The padded Yes still reads as true; readonly, which is never declared, is false.
		assertEquals(true, metaModel.getBoolean("required"));
		assertEquals(false, metaModel.getBoolean("readonly"));
		// values_json becomes a list under values.fixedValues.value, and index 1 is its second
		// entry, Boat.
		assertEquals("Boat", metaModel.getJSONObject("values").getJSONObject("fixedValues").getJSONArray("value").getJSONObject(1).getString("content"));

		// The same declaration with its type changed to colour is rejected with
		// IllegalArgumentException.
		function.getProperty().getFirst().setValue(declaration.replace("\"text\"", "\"colour\""));
		assertThrows(IllegalArgumentException.class, () -> HELPER.createTaskPropertiesToFunctionMetaProperties("Input Variables Declaration", function, "Input Properties"));
	}
}
