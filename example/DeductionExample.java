/*
 * Runs one deduction end to end from the command line. main checks the file argument and turns the
 * outcome into an exit status. run publishes the JSON knowledge model under the collaboration and
 * knowledge space named by the two constants, then builds a campaign and an ExampleStrategy from
 * the same names and the model's Project node, deduces, and prints each result left on the queue.
 * The calls run in a fixed order: publish, campaign, initialize, deduce, print. ExampleStrategy
 * overrides doDeduceProcessFromOneObjectivesManager: it keeps the best function of each
 * satisfiable plans edge, chains one task per reduced solution between the start and end events,
 * and queues its reports.
 */
import fr.belmerix.gind.campaign.manager.InMemoryCampaignManager;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.models.client.ModelsGovClient;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.humantask.InMemoryHumantask;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.IndicatorValueHelper;
import fr.belmerix.gind.models.process.simulation.results.GJaxbSimulationOutputByContextAndPartners;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.deduction.AbstractDeductionStrategy;
import fr.belmerix.gind.workflow.deduction.AbstractDeductionStrategyFromOneObjectivesManager;
import fr.belmerix.gind.workflow.deduction.campaign.CampaignResult;
import fr.belmerix.gind.workflow.deduction.campaign.ErrorResult;
import fr.belmerix.gind.workflow.deduction.campaign.ScenarioResult;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PartialReduceSolutionWithFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PartialSolutionWithFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PartialSolutionWithTasksAndAssignedActors;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Pertinence;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PlanWithFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Priority;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.ObjectivesManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Sequence_Flow;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.AbstractProcessGraphModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.End_Event;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Solution;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Start_Event;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;
import fr.belmerix.gind.workflow.report.GJaxbDeductionModeType;
import fr.belmerix.gind.workflow.report.GJaxbDeductionReport;
import fr.belmerix.gind.workflow.report.GJaxbError;
import fr.belmerix.gind.workflow.report.GJaxbErrorReport;
import fr.belmerix.gind.workflow.report.GJaxbMessageType;
import fr.belmerix.gind.workflow.utils.RepairHelper;
import fr.belmerix.gind.workflow.utils.io.ProcessConsoleGraphPrinter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays the library's caller: publishes a knowledge model into the stand-in governance, runs a
 * deduction with a minimal strategy and prints what comes back on the results queue.
 *
 * Usage: java -cp ... example/DeductionExample.java [knowledge.json]
 */
public class DeductionExample {

	/**
	 * The collaboration and knowledge space names. Every call in run passes this same pair, so the
	 * published model, the campaign and the strategy are all keyed alike.
	 */
	static final String COLLABORATION = "collab";
	static final String KNOWLEDGE_SPACE = "ks";

	public static void main(String[] args) {
		// With no argument, the model is read from example/knowledge.json, resolved against the
		// working directory.
		Path file = Path.of(args.length > 0 ? args[0] : "example/knowledge.json");
		// Exit status 2 means the path is missing or is not a regular file (a directory fails
		// too), 1 means run threw, and 0 means success.
		if (!Files.isRegularFile(file)) {
			System.err.println("No knowledge model file: " + file.toAbsolutePath());
			System.exit(2);
		}
		try {
			run(file);
		} catch (Exception e) {
			System.err.println("The deduction failed: " + e);
			System.exit(1);
		}
		// the embedded database's threads would keep the JVM alive
		System.exit(0);
	}

	static void run(Path file) throws Exception {
		// the stand-in governance: an embedded Neo4j kept in a temporary folder
		CoreGov core = CoreGovClient.createClient("http://localhost/example/GovCore");
		// Both clients are built from fixed endpoint strings. core is handed to the strategy, and
		// models is used here to publish.
		ModelsGov models = ModelsGovClient.createClient("http://localhost/example/GovModels");
		// The file holds only the model body; wrapping it in an object under the "model" key gives
		// the JSON that unmarshall reads as a GJaxbGenericModel.
		GJaxbGenericModel knowledge = JSONJAXBContext.getInstance()
				.unmarshall("{ \"model\" : " + Files.readString(file) + " }", GJaxbGenericModel.class);
		GJaxbPublishSyncModel publish = new GJaxbPublishSyncModel();
		publish.setGenericModel(knowledge);
		// The knowledge space object is set first because the next two lines dereference its
		// getter to fill in the names.
		publish.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		publish.getSelectedKnowledgeSpace().setCollaborationName(COLLABORATION);
		publish.getSelectedKnowledgeSpace().setKnowledgeName(KNOWLEDGE_SPACE);
		// Publishing comes before the campaign and the strategy are built, so the model is already
		// published when the strategy is initialized and run.
		models.publishSyncModel(publish);

		// the project (indicator definitions) and, when the model has one, its objectives manager
		GJaxbNode project = knowledge.getNode().stream()
				.filter(n -> "Project".equals(n.getType().getLocalPart())).findFirst().orElse(null);
		// project (above) is the first node whose type local part is Project, or null when there
		// is none. data stays empty when the model has no Objectives_Manager node; otherwise it
		// gets one satisfactionProperties property.
		List<GJaxbProperty> data = new ArrayList<>();
		// Only the first Objectives_Manager node is used. The property value is a JSON array
		// string with a single entry {name: objectivesManager, value: ...}; value is the manager
		// marshalled to JSON with only its node member kept, written back as a string.
		knowledge.getNode().stream().filter(n -> "Objectives_Manager".equals(n.getType().getLocalPart())).findFirst()
				.ifPresent(manager -> data.add(GenericModelHelper.createProperty("satisfactionProperties",
						new JSONArray().put(new JSONObject().put("name", "objectivesManager").put("value",
								new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(manager)).get("node").toString()))
								.toString())));

		InMemoryCampaignManager campaigns = new InMemoryCampaignManager();
		// The campaign comes from the in-memory campaigns manager, which is also passed to
		// initialize, so the caller and the strategy share the same manager.
		GJaxbCampaign campaign = AbstractDeductionStrategy.createCampaignIfNotExist(campaigns, "Example campaign", project, 1,
				COLLABORATION, KNOWLEDGE_SPACE);

		ExampleStrategy strategy = new ExampleStrategy();
		// initialize runs before deduceSolution. It receives the same two clients, the shared
		// campaigns manager and a new in-memory human task manager.
		strategy.initialize(core, models, new InMemoryHumantask(), campaigns, COLLABORATION, KNOWLEDGE_SPACE, project);
		// Unbounded queue, so the strategy's add calls never fail for lack of capacity.
		BlockingQueue<CampaignResult> results = new LinkedBlockingQueue<>();
		strategy.deduceSolution(campaign, GJaxbDeductionModeType.ALL_SOLUTIONS, COLLABORATION, KNOWLEDGE_SPACE, data, project,
				results);

		// Iterating leaves the elements in place and sees what was queued by the time the loop
		// runs, in queue order. ExampleStrategy queues a ScenarioResult then an ErrorResult for
		// its solution, or a lone ErrorResult when nothing is satisfiable. Other CampaignResult
		// kinds are skipped.
		for (CampaignResult result : results) {
			if (result instanceof ScenarioResult scenario) {
				print(scenario.getReport(), scenario.getSolution());
			} else if (result instanceof ErrorResult error) {
				print(error.getReport());
			}
		}
	}

	/**
	 * Prints a scenario in this order: a header with both indices, the report messages as an
	 * indented tree, each actor's total indicators from the simulation results, then each process
	 * with its own and its tasks' Function: indicator values, followed by its graph text.
	 */
	static void print(GJaxbDeductionReport report, Solution solution) throws Exception {
		System.out.println("== Deduction report: " + report.getSolutionName() + " (pertinence "
				+ report.getDeductionAnalyticReport().getPertinenceIndice() + ", expertise "
				+ report.getDeductionAnalyticReport().getExpertiseIndice() + ")");
		// Top-level messages get a two-space indent, and each sub-level adds two more spaces.
		print(report.getDeductionAnalyticReport().getReportMessage(), "  ");
		for (GJaxbSimulationOutputByContextAndPartners.ActorsUsed actor : report.getDeductionAnalyticReport().getSimulationResults()
				.getSimulationOutputByContextAndPartners().getActorsUsed()) {
			List<String> totals = new ArrayList<>();
			for (GJaxbSimulationOutputByContextAndPartners.ActorsUsed.TotalIndicator total : actor.getTotalIndicator()) {
				totals.add(total.getIndicatorName() + "=" + precise(total.getIndicatorValue()));
			}
			// Totals are joined as name=value pairs, for example duration=7.0, with the simulated
			// value preferred through precise.
			System.out.println("Actor '" + actor.getActorId() + "' in total: " + String.join(", ", totals));
		}
		for (Process process : solution.getProcesses()) {
			System.out.println("Process '" + process.getName() + "': " + indicators(process.getModel()));
			for (Task task : process.getTasks()) {
				// A task with no assigned actor prints as nobody. ExampleStrategy leaves a task
				// that way when no possible actor was found.
				System.out.println("  task '" + task.getName() + "' by "
						+ (task.getAssignedActor() != null ? task.getAssignedActor().getName() : "nobody") + ": "
						+ indicators(task.getModel()));
			}
			System.out.println("== DOT text of the deduced process");
			System.out.print(ProcessConsoleGraphPrinter.getInstance().generateAscii(process));
		}
	}

	/**
	 * Prints an error report: its name, the error message in parentheses only when an error is
	 * set, then one line per objective that no function satisfies and one per function with no
	 * actor. Both repair groups are dereferenced directly, so the repair and both groups must be
	 * present.
	 */
	static void print(GJaxbErrorReport report) {
		System.out.println("== Error report: " + report.getSolutionName()
				+ (report.getError() != null ? " (" + report.getError().getErrorMessage() + ")" : ""));
		for (GJaxbErrorReport.Repair.NoneFunctionForObjective.Objective objective : report.getRepair().getNoneFunctionForObjective().getObjective()) {
			System.out.println("  no function satisfies '" + GenericModelHelper.getName(objective.getNode()) + "'");
		}
		for (GJaxbErrorReport.Repair.NoneActorForFunction.Function function : report.getRepair().getNoneActorForFunction().getFunction()) {
			System.out.println("  no actor for '" + GenericModelHelper.getName(function.getNode()) + "'");
		}
	}

	/**
	 * Walks the message tree depth-first, printing each message before its sub-messages with the
	 * indent growing by two spaces per level ("  " then "    "). An empty list prints nothing and
	 * ends the recursion.
	 */
	static void print(List<GJaxbMessageType> messages, String indent) {
		for (GJaxbMessageType message : messages) {
			System.out.println(indent + message.getContent());
			print(message.getSubMessage(), indent + "  ");
		}
	}

	/** The indicator values (simulated, else theoric) of a node, e.g. "Function:duration=7.0". */
	static String indicators(GJaxbNode node) throws Exception {
		// Values appear in the node's own property order. Only properties with the Function:
		// prefix and a non-null value are kept; a node with none gives an empty string.
		List<String> values = new ArrayList<>();
		for (GJaxbProperty property : node.getProperty()) {
			if (property.getName().startsWith("Function:") && property.getValue() != null) {
				// The stored value is text. parseIndicatorValue turns it into an indicator value,
				// and its precise figure is what gets printed.
				values.add(property.getName() + "=" + precise(IndicatorValueHelper.parseIndicatorValue(property.getValue())));
			}
		}
		return String.join(", ", values);
	}

	static Float precise(GJaxbIndicatorValueType value) {
		// The simulated value wins when present; otherwise the theoric value is read, and it must
		// then be set.
		return value.getSimulatedValue() != null ? value.getSimulatedValue().getPrecise() : value.getTheoricValue().getPrecise();
	}

	/**
	 * A strategy that only chains the library's building blocks: the best function of each
	 * objective that has one, one task each, in priority order.
	 */
	static class ExampleStrategy extends AbstractDeductionStrategyFromOneObjectivesManager {

		ExampleStrategy() throws Exception {
		}

		/**
		 * Builds a single solution from the objectives manager. It groups candidates by priority,
		 * keeps the best candidate of each satisfiable plans edge, chains one task per reduced
		 * solution, computes indicator values, and queues a scenario and an error report. When
		 * nothing is satisfiable it queues only an error result.
		 */
		@Override
		public void doDeduceProcessFromOneObjectivesManager(GJaxbCampaign campaign, GJaxbDeductionModeType deductionMode,
				String collaboration, String knowledgeSpace, ObjectivesManager objectivesManager, List<GJaxbProperty> data,
				GJaxbNode project, BlockingQueue<CampaignResult> results) throws Exception {
			GJaxbErrorReport errorReport = new GJaxbErrorReport();
			// This error report is passed to the search and later to every report builder. Its
			// repair is created before the search so that it exists for all of them.
			errorReport.setRepair(RepairHelper.newRepair());
			// The keys nest as priority, then plans edge, then pertinence. Priority sorts lowest
			// value first; Pertinence sorts highest value first, with NaN last.
			TreeMap<Priority, Map<Plans, TreeMap<Pertinence, List<PartialSolutionWithFunctions>>>> solutionsByPriority = findAllPossibleSolutionsByProblem(
					collaboration, knowledgeSpace, objectivesManager, deductionMode, getCoreClient(), errorReport, null);

			List<Plans> satisfiable = new ArrayList<>();
			List<PartialSolutionWithFunctions> best = new ArrayList<>();
			// Priorities are visited from most urgent down, and satisfiable and best are appended
			// together, so their entries stay index-aligned.
			for (Map<Plans, TreeMap<Pertinence, List<PartialSolutionWithFunctions>>> byPlans : solutionsByPriority.values()) {
				for (Map.Entry<Plans, TreeMap<Pertinence, List<PartialSolutionWithFunctions>>> entry : byPlans.entrySet()) {
					// A plans edge with an empty pertinence map has no candidate function and is
					// left out.
					if (!entry.getValue().isEmpty()) {
						satisfiable.add(entry.getKey());
						// firstEntry holds the highest pertinence, and the first solution in its
						// list is taken. For example, with pertinences 0.9 and 0.4 the pick comes
						// from the 0.9 list.
						best.add(entry.getValue().firstEntry().getValue().getFirst());
					}
				}
			}
			// No plans edge had a candidate, so an ErrorResult with no solution is queued and the
			// method returns without building a process.
			if (satisfiable.isEmpty()) {
				errorReport.setError(new GJaxbError());
				errorReport.getError().setErrorMessage("no function satisfies any objective");
				results.add(new ErrorResult(createErrorReport(campaign, null, solutionsByPriority, errorReport, ACTORS_SELECTION_MODE.PERSON_FIRST)));
				return;
			}
			// The objectives manager receives the satisfiable plans edges before PlanWithFunctions
			// is built from it and the best solutions.
			objectivesManager.filterPlans(satisfiable);
			PlanWithFunctions plan = new PlanWithFunctions(objectivesManager, best, null);

			// The solution and the process both use the inherited usecaseManager.
			Solution solution = new Solution("Solution_FIRST", GJaxbStatusType.ACTIVE, usecaseManager);
			solution.setPlanWithFunctions(plan);
			Process process = new Process("Deduced process", GJaxbStatusType.ACTIVE, usecaseManager);
			List<PartialSolutionWithTasksAndAssignedActors> parts = new ArrayList<>();
			// previous walks the chain: first the start event, then each task just added, so every
			// task is linked after the one before it.
			AbstractProcessGraphModel<?> previous = process.getStartEvent();
			// One task per reduced solution, named after its main function and carrying that
			// solution's priority value and plans edge.
			for (PartialReduceSolutionWithFunctions reduced : plan.getOrderedAndReducedSolutionForEachProblems()) {
				Task task = new Task(reduced.getMainFunction().getName(), reduced.getPriority().getValue(),
						reduced.getMainFunction(), reduced.getPlansEdge(), true, null);
				// the actor of highest expertise, if any
				task.setAssignedActor(reduced.findPossibleActorsToResolveObjective().values().stream().flatMap(List::stream)
						.findFirst().orElse(null));
				process.addTask(task);
				// link adds the flow to the process and records it on both ends.
				link(process, previous, task);
				previous = task;
				// Each part pairs a reduced solution with the single task built from it.
				PartialSolutionWithTasksAndAssignedActors part = new PartialSolutionWithTasksAndAssignedActors(reduced);
				part.getGraphAssignedTasks().add(task);
				parts.add(part);
			}
			// Closes the chain at the end event. With no reduced solutions, the start event links
			// straight to the end.
			link(process, previous, process.getEndEvent());
			solution.addProcess(process);
			solution.setOrderedSolutionForEachProblems(parts);
			// Indicator values are computed only after the process graph and the solution's parts
			// are complete.
			setIndicatorValuesOnProcess(process, usecaseManager.getIndicatorManager());

			// Two results are queued for the one solution, in this order: the scenario, then an
			// error report for the same solution and search.
			results.add(new ScenarioResult(solution,
					createDeductionReport(campaign, solution, solutionsByPriority, errorReport, ACTORS_SELECTION_MODE.PERSON_FIRST)));
			results.add(new ErrorResult(
					createErrorReport(campaign, solution, solutionsByPriority, errorReport, ACTORS_SELECTION_MODE.PERSON_FIRST)));
		}

		/**
		 * Creates a flow from from to to and adds it to the process. Only start events and tasks
		 * record it as a successor, and only end events and tasks record it as a predecessor;
		 * other node kinds get the process-level flow alone. For example, start, A, B, end takes
		 * three calls and yields three flows.
		 */
		static void link(Process process, AbstractProcessGraphModel<?> from, AbstractProcessGraphModel<?> to) throws Exception {
			Sequence_Flow flow = new Sequence_Flow("SequenceFlow", process.getUcManager(), from, to);
			process.getSequenceFlows().add(flow);
			if (from instanceof Start_Event start) {
				start.addDirectSuccessors(flow);
			} else if (from instanceof Task task) {
				task.addDirectSuccessors(flow);
			}
			if (to instanceof End_Event end) {
				end.addDirectPredecessors(flow);
			} else if (to instanceof Task task) {
				task.addDirectPredecessors(flow);
			}
		}

		@Override
		public String getName() {
			return "Example strategy";
		}

		/**
		 * Empty domains, function and parameters: the strategy declares no favourite domains and
		 * no JavaScript function.
		 */
		@Override
		public String getFavoriteDomains() {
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
			return "Chains the library's building blocks";
		}
	}
}
