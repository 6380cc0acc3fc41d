/*
 * A deduction strategy for tests whose per-manager hook only stores the ObjectivesManager it is
 * handed, so tests can run the library's solution search and reports on it. The constructor wires
 * in-memory human-task and campaign back ends. deduce then runs the base class's deduceSolution,
 * which is what reaches the hook. satisfaction builds the input that names the objectives managers
 * to use.
 */
package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.campaign.manager.InMemoryCampaignManager;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.humantask.InMemoryHumantask;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.Knowledge;
import fr.belmerix.gind.workflow.deduction.campaign.CampaignResult;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.ObjectivesManager;
import fr.belmerix.gind.workflow.report.GJaxbDeductionModeType;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test strategy, as a caller would hand one in: it keeps the objectives manager it is given, so
 * that a test goes on with the library's building blocks.
 */
class RecordingStrategy extends AbstractDeductionStrategyFromOneObjectivesManager {

	/**
	 * The knowledge file that the report tests publish before they call deduce.
	 */
	static final String EXAMPLE = "example/knowledge.json";

	/**
	 * Stays null until deduceSolution has reached the hook below.
	 */
	ObjectivesManager objectivesManager;
	/**
	 * Handed to deduceSolution; this class adds nothing to it.
	 */
	final BlockingQueue<CampaignResult> results = new LinkedBlockingQueue<>();

	RecordingStrategy(Knowledge knowledge, GJaxbNode project) throws Exception {
		// Must run before deduce, which reads the project back through getUsecaseManager().
		initialize(knowledge.core, knowledge.models, new InMemoryHumantask(), new InMemoryCampaignManager(), Knowledge.COLLABORATION,
				Knowledge.KNOWLEDGE_SPACE, project);
	}

	/** Runs the deduction on the knowledge space of the tests. */
	RecordingStrategy deduce(List<GJaxbProperty> data) throws Exception {
		deduceSolution(new GJaxbCampaign(), GJaxbDeductionModeType.ALL_SOLUTIONS, Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE, data,
				getUsecaseManager().getProject(), results);
		return this;
	}

	static GJaxbNode node(GJaxbGenericModel model, String id) {
		// Throws NoSuchElementException when no node has the id.
		return model.getNode().stream().filter(n -> id.equals(n.getId())).findFirst().orElseThrow();
	}

	/**
	 * The "satisfactionProperties" input naming objectives managers: a node is an
	 * "objectivesManager", a model an "embeddedObjectivesManagerModel".
	 */
	static GJaxbProperty satisfaction(Object... managers) {
		JSONArray row = new JSONArray();
		for (Object manager : managers) {
			// The marshalled JSON wraps the object under node or genericModel, and only that inner
			// object is kept as the value; anything that is not a GJaxbNode is handled as a model.
			JSONObject json = new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(manager));
			row.put(manager instanceof GJaxbNode ? new JSONObject().put("name", "objectivesManager").put("value", json.get("node").toString())
					: new JSONObject().put("name", "embeddedObjectivesManagerModel").put("value", json.get("genericModel").toString()));
		}
		// All managers go into one row of name and value pairs, serialised as the property's
		// value.
		return GenericModelHelper.createProperty("satisfactionProperties", row.toString());
	}

	@Override
	public void doDeduceProcessFromOneObjectivesManager(GJaxbCampaign campaign, GJaxbDeductionModeType deductionMode, String collaboration,
			String knowledgeSpace, ObjectivesManager objectivesManager, List<GJaxbProperty> data, GJaxbNode project,
			BlockingQueue<CampaignResult> campaignResultsQueue) {
		// No process is deduced: the manager is kept and the results queue is left untouched.
		this.objectivesManager = objectivesManager;
	}

	@Override
	public String getName() {
		return "recording";
	}

	@Override
	public String getFavoriteDomains() {
		// This getter and the descriptive ones after it return fixed empty values.
		return "";
	}

	@Override
	public String getJavascriptFunction() {
		return "";
	}

	@Override
	public JSONObject getJavascriptFunctionParameters() {
		return new JSONObject();
	}

	@Override
	public String getDescription() {
		return "";
	}
}
