/*
 * Checks the deduction and error reports built from a deduced solution, and the campaign
 * statistics they feed. Setup runs once. It publishes the example knowledge and lets
 * RecordingStrategy capture its objectives manager. It then stores every possible solution per
 * problem in found and gives the shared errorReport a repair. The solution helper builds a
 * one-task process for an objective from those results, and several tests pass it to the report
 * and campaign methods. All tests share these static fields and the manager, which the helper
 * narrows with filterPlans each time it runs.
 */
package fr.belmerix.gind.workflow.deduction;

import static fr.belmerix.gind.workflow.deduction.RecordingStrategy.node;
import static fr.belmerix.gind.workflow.deduction.RecordingStrategy.satisfaction;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignConfiguration;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignSolution;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbStatistic;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRange;
import fr.belmerix.gind.modeler.genericmodel.GJaxbSimulatedValue;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.process.simulation.results.GJaxbIndicator;
import fr.belmerix.gind.models.process.simulation.results.GJaxbSimulationOutputByContextAndPartners.ActorsUsed;
import fr.belmerix.gind.workflow.Knowledge;
import fr.belmerix.gind.workflow.deduction.AbstractDeductionStrategy.ACTORS_SELECTION_MODE;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PartialReduceSolutionWithFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PartialSolutionWithFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PartialSolutionWithTasksAndAssignedActors;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Pertinence;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PlanWithFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Priority;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Sequence_Flow;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Solution;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;
import fr.belmerix.gind.workflow.report.GJaxbDeductionModeType;
import fr.belmerix.gind.workflow.report.GJaxbDeductionReport;
import fr.belmerix.gind.workflow.report.GJaxbError;
import fr.belmerix.gind.workflow.report.GJaxbErrorReport;
import fr.belmerix.gind.workflow.utils.RepairHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J3: deduction and error reports of a deduced solution, and the campaign they go to. */
class ReportsAndCampaignTest {

	static final Knowledge KNOWLEDGE = new Knowledge("reportsAndCampaign");
	static final ACTORS_SELECTION_MODE MODE = ACTORS_SELECTION_MODE.PERSON_FIRST;
	static GJaxbNode project;
	static RecordingStrategy strategy;
	/**
	 * Created here and given its repair in setup; later tests read that repair through the reports
	 * built from it.
	 */
	static GJaxbErrorReport errorReport = new GJaxbErrorReport();
	/**
	 * Nested by priority, then Plans edge, then pertinence, down to the candidate partial
	 * solutions; the two TreeMap levels keep their keys ordered, so firstEntry picks the lowest
	 * pertinence.
	 */
	static TreeMap<Priority, Map<Plans, TreeMap<Pertinence, List<PartialSolutionWithFunctions>>>> found;

	@BeforeAll
	static void deduce() throws Exception {
		// The example model supplies the project and manager nodes looked up by id.
		GJaxbGenericModel example = KNOWLEDGE.publish(Knowledge.modelFromFile(RecordingStrategy.EXAMPLE));
		project = node(example, "project");
		// After deduce, strategy.objectivesManager holds the manager named in the satisfaction
		// input, and the search below depends on it.
		strategy = new RecordingStrategy(KNOWLEDGE, project).deduce(List.of(satisfaction(node(example, "manager"))));
		// The repair is set before the search, which receives errorReport. The error reports later
		// built from errorReport list Restore electricity in this repair as an objective without a
		// function.
		errorReport.setRepair(RepairHelper.newRepair());
		found = strategy.findAllPossibleSolutionsByProblem(Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE, strategy.objectivesManager,
				GJaxbDeductionModeType.ALL_SOLUTIONS, KNOWLEDGE.core, errorReport, null);
	}

	/** The solution a strategy builds for one objective: its best function as the single task of a process. */
	static Solution solution(String objective) throws Exception {
		UsecaseModelManager ucm = strategy.getUsecaseManager();
		// filterPlans narrows the shared manager to this objective's Plans edge before the plan is
		// built from it.
		Plans plans = strategy.objectivesManager.findPlansEdgeByObjectiveName(objective);
		strategy.objectivesManager.filterPlans(List.of(plans));
		// Takes, for that Plans edge, the first partial solution under the lowest pertinence; the
		// last argument is null here, where the probability test passes a campaign configuration.
		PlanWithFunctions plan = new PlanWithFunctions(strategy.objectivesManager,
				List.of(found.get(plans.getPriority()).get(plans).firstEntry().getValue().getFirst()), null);
		PartialReduceSolutionWithFunctions reduced = plan.getOrderedAndReducedSolutionForEachProblems().getFirst();

		// The task runs the reduced solution's main function and is named after it.
		Task task = new Task(reduced.getMainFunction().getName(), 0f, reduced.getMainFunction(), plans, true, null);
		// Assigned the first actor of the first entry among the possible actors.
		task.setAssignedActor(reduced.findPossibleActorsToResolveObjective().firstEntry().getValue().getFirst());
		Process process = new Process("Process", GJaxbStatusType.ACTIVE, ucm);
		process.addTask(task);
		// Each flow is added to its source's successors, its target's predecessors and the
		// process's flow list, giving Start, task, End.
		Sequence_Flow in = new Sequence_Flow("in", ucm, process.getStartEvent(), task);
		Sequence_Flow out = new Sequence_Flow("out", ucm, task, process.getEndEvent());
		process.getStartEvent().addDirectSuccessors(in);
		task.addDirectPredecessors(in);
		task.addDirectSuccessors(out);
		process.getEndEvent().addDirectPredecessors(out);
		process.getSequenceFlows().addAll(List.of(in, out));
		// Computes the process's indicator values once the graph is complete.
		AbstractDeductionStrategy.setIndicatorValuesOnProcess(process, ucm.getIndicatorManager());

		Solution solution = new Solution("Solution_FIRST", GJaxbStatusType.ACTIVE, ucm);
		solution.setPlanWithFunctions(plan);
		solution.addProcess(process);
		// The reduced solution, with the task assigned, is recorded as the solution's only problem
		// result.
		PartialSolutionWithTasksAndAssignedActors assigned = new PartialSolutionWithTasksAndAssignedActors(reduced);
		assigned.getGraphAssignedTasks().add(task);
		solution.setOrderedSolutionForEachProblems(List.of(assigned));
		return solution;
	}

	@Test
	void reportsOfADeducedSolutionArePublishedInTheCampaign() throws Exception {
		Solution solution = solution("Pump out the water");
		// Creates, or finds by name, the campaign named campaign for the project.
		GJaxbCampaign campaign = AbstractDeductionStrategy.createCampaignIfNotExist(strategy.getCampaignClient(), "campaign", project, 1,
				Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE);

		GJaxbDeductionReport report = strategy.createDeductionReport(campaign, solution, found, errorReport, MODE);
		GJaxbErrorReport errors = strategy.createErrorReport(campaign, solution, found, errorReport, MODE);
		// Publishing updates the campaign's counters and statistics and stores a campaign solution
		// id on the solution model, as the assertions below show.
		strategy.publishReportInCampaign(Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE, report, solution, campaign);

		assertEquals(1, report.getDeductionAnalyticReport().getSimulationResults().getSimulationOutputByProcess().getTasksUsed().size());
		ActorsUsed actor = report.getDeductionAnalyticReport().getSimulationResults().getSimulationOutputByContextAndPartners().getActorsUsed()
				.getFirst();
		assertEquals("brigade", actor.getActorId());
		Map<String, Float> totals = new LinkedHashMap<>();
		actor.getTotalIndicator().forEach(t -> totals.put(t.getIndicatorName(), t.getIndicatorValue().getSimulatedValue().getPrecise()));
		// One task assigned to brigade, so its totals are one run of the function: duration 2 and
		// cost 150.
		assertEquals(Map.of("Function:duration", 2f, "Function:cost", 150f), totals);

		assertEquals("Solution_FIRST", errors.getSolutionName());
		// A solution exists, so the report carries no error, only the shared repair.
		assertNull(errors.getError());
		assertEquals(List.of("Restore electricity"), errors.getRepair().getNoneFunctionForObjective().getObjective().stream()
				.map(o -> GenericModelHelper.getName(o.getNode())).toList());

		assertEquals(1, campaign.getNumberOfSolutionAchieved());
		assertEquals(1, campaign.getNumberOfSuccessfulSolution());
		GJaxbStatistic.StatisticMetric duration = AbstractDeductionStrategy.findStatisticMetric("Function:duration",
				campaign.getStatistic().getStatisticMetric());
		// With a single published solution, the minimum and maximum duration are both 2.
		assertEquals(List.of(2f, 2f), List.of(duration.getMin(), duration.getMax()));
		assertNotNull(GenericModelHelper.findProperty("campaignSolutionId", solution.getModel().getProperty()).getValue());
		// found again by its name: created once, then updated
		assertSame(campaign, AbstractDeductionStrategy.createCampaignIfNotExist(strategy.getCampaignClient(), "campaign", project, 3,
				Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE));
	}

	@Test
	void withoutSolutionTheErrorReportSaysSo() throws Exception {
		GJaxbErrorReport noPlan = new GJaxbErrorReport();
		noPlan.setRepair(errorReport.getRepair());
		// An error with its own message, already present in the input report.
		noPlan.setError(new GJaxbError());
		noPlan.getError().setErrorMessage("no plan");

		GJaxbErrorReport errors = strategy.createErrorReport(new GJaxbCampaign(), null, found, noPlan, MODE);

		// The message is the fixed prefix followed by the input report's own message.
		assertEquals("No solutions found!!!<br />no plan", errors.getError().getErrorMessage());
		// The repair is the shared one from setup, which lists one objective without a function.
		assertEquals(1, errors.getRepair().getNoneFunctionForObjective().getObjective().size());
	}
	@Test
	void statisticsOfARangeValuedIndicatorTakeTheMiddleOfTheRange() throws Exception {
		GJaxbCampaign campaign = new GJaxbCampaign();
		// Starts from zero achieved solutions and one empty metric carrying the indicator's name.
		campaign.setNumberOfSolutionAchieved(0);
		campaign.setStatistic(new GJaxbStatistic());
		GJaxbStatistic.StatisticMetric metric = new GJaxbStatistic.StatisticMetric();
		metric.setName("Function:duration");
		campaign.getStatistic().getStatisticMetric().add(metric);
		GJaxbCampaignSolution solution = new GJaxbCampaignSolution();
		solution.setSuccess(true);
		GJaxbIndicator indicator = new GJaxbIndicator();
		indicator.setName("Function:duration");
		indicator.setIndicatorValue(new GJaxbIndicatorValueType());
		indicator.getIndicatorValue().setSimulatedValue(new GJaxbSimulatedValue());
		GJaxbRange range = new GJaxbRange();
		range.setMin(10f);
		range.setMax(12f);
		// The indicator has only a range, 10 to 12, and no precise value.
		indicator.getIndicatorValue().getSimulatedValue().getRanges().add(range);
		solution.getIndicator().add(indicator);

		AbstractDeductionStrategy.updateStatistic(campaign, solution);

		// The average is the middle of the range, (10 + 12) / 2 = 11, while min and max take the
		// bounds 10 and 12.
		assertEquals(List.of(10f, 12f, 11f), List.of(metric.getMin(), metric.getMax(), metric.getAverage()));
	}

	@Test
	void anActorDoingTwoTasksTotalsTheIndicatorsOfBoth() throws Exception {
		Solution solution = solution("Pump out the water");
		Task task = solution.getProcesses().getFirst().getTasks()[0];
		// A second task with the same function and actor, whose Plans edge is looked up again for
		// the same objective.
		Task again = new Task(task.getName(), 0f, task.getFunction(), strategy.objectivesManager.findPlansEdgeByObjectiveName("Pump out the water"), true, null);
		again.setAssignedActor(task.getAssignedActor());
		solution.getProcesses().getFirst().addTask(again);

		ActorsUsed actor = strategy.createDeductionReport(new GJaxbCampaign(), solution, found, errorReport, MODE).getDeductionAnalyticReport()
				.getSimulationResults().getSimulationOutputByContextAndPartners().getActorsUsed().getFirst();

		// The totals add both tasks, duration first: duration 2 + 2 = 4 and cost 150 + 150 = 300.
		assertEquals(List.of(4f, 300f), actor.getTotalIndicator().stream().map(t -> t.getIndicatorValue().getSimulatedValue().getPrecise()).toList());
	}

	@Test
	void withoutSolutionNorErrorMessageTheErrorReportStillSaysSo() throws Exception {
		// errorReport has no error set, so the message is only the prefix with nothing after it.
		GJaxbErrorReport errors = strategy.createErrorReport(new GJaxbCampaign(), null, found, errorReport, MODE);

		assertEquals("No solutions found!!!<br />", errors.getError().getErrorMessage());
	}

	@Test
	void theProbabilityOfTheProcessIsCountedOnceInTheCampaign() throws Exception {
		Solution solution = solution("Pump out the water");
		// Gives the process a precise probability of 48.
		GenericModelHelper.findProperty("probability", solution.getProcesses().getFirst().getModel().getProperty(), true)
				.setValue("{\"simulatedValue\":{\"precise\":48.0}}");
		GJaxbCampaign campaign = AbstractDeductionStrategy.createCampaignIfNotExist(strategy.getCampaignClient(), "probable", project, 1,
				Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE);

		strategy.publishReportInCampaign(Knowledge.COLLABORATION, Knowledge.KNOWLEDGE_SPACE,
				strategy.createDeductionReport(campaign, solution, found, errorReport, MODE), solution, campaign);

		GJaxbStatistic.StatisticMetric probability = AbstractDeductionStrategy.findStatisticMetric("probability",
				campaign.getStatistic().getStatisticMetric());
		// One solution is published, so min, max and average all equal 48.
		assertEquals(List.of(48f, 48f, 48f), List.of(probability.getMin(), probability.getMax(), probability.getAverage()));
	}

	@Test
	void probabilityOfAPlanTakesEachPotentialityOnceWithItsOwnChange() throws Exception {
		// one objective prevents two risks, each by its own change of probability; Seal satisfies it
		KNOWLEDGE.publish(Knowledge.model("""
				{"node": [
				{"id":"leak","type":"{http://fr.belmerix.gind/collaborative-model}Risk","status":["ACTIVE"],"property":[{"name":"name","value":"Leak"},{"name":"probability","value":"{\\"precise\\":0.5}"}]},
				{"id":"mould","type":"{http://fr.belmerix.gind/collaborative-model}Risk","status":["ACTIVE"],"property":[{"name":"name","value":"Mould"},{"name":"probability","value":"{\\"precise\\":0.4}"}]},
				{"id":"preventDamage","type":"{http://fr.belmerix.gind/collaborative-model}Objective","status":["ACTIVE"],"property":[{"name":"name","value":"Prevent damage"}]},
				{"id":"seal","type":"{http://fr.belmerix.gind/collaborative-model}Function","status":["ACTIVE"],"property":[{"name":"name","value":"Seal"}]}],
				"edge": [
				{"id":"preventsLeak","type":"{http://fr.belmerix.gind/collaborative-model}Prevents","source":"preventDamage","target":"leak","property":[{"name":"change_potentiality_probability","value":"{\\"precise\\":-0.1}"}]},
				{"id":"preventsMould","type":"{http://fr.belmerix.gind/collaborative-model}Prevents","source":"preventDamage","target":"mould","property":[{"name":"change_potentiality_probability","value":"{\\"precise\\":-0.2}"}]},
				{"id":"sealSatisfiesPreventDamage","type":"{http://fr.belmerix.gind/collaborative-model}Satisfies","source":"seal","target":"preventDamage"}]}"""));
		// Selects Seal as the preventive function for both risks.
		GJaxbCampaignConfiguration configuration = JSONJAXBContext.getInstance().unmarshall("""
				{"implementationPotentiality": [
				{"potentialityId":"leak","objectiveThatPreventsPotentiality":[{"preventiveFunctionsSelected":[{"functionId":"seal"}]}]},
				{"potentialityId":"mould","objectiveThatPreventsPotentiality":[{"preventiveFunctionsSelected":[{"functionId":"seal"}]}]}]}""",
				GJaxbCampaignConfiguration.class);
		Plans plans = strategy.objectivesManager.findPlansEdgeByObjectiveName("Pump out the water");
		strategy.objectivesManager.filterPlans(List.of(plans));
		// The same plan as in the solution helper, but built with this configuration instead of
		// null.
		PlanWithFunctions plan = new PlanWithFunctions(strategy.objectivesManager,
				List.of(found.get(plans.getPriority()).get(plans).firstEntry().getValue().getFirst()), configuration);

		// (1 - (0.5 - 0.1)) * (1 - (0.4 - 0.2))
		assertEquals(0.48, plan.computeProbability(), 1e-6);
	}
}
