package fr.belmerix.gind.workflow.utils.indicators;

import fr.belmerix.gind.indicators.GJaxbAggregationType;
import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.ll.interpretor.LLInterpretor;
import fr.belmerix.gind.ll.interpretor.LLInterpretorContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRange;
import fr.belmerix.gind.modeler.genericmodel.GJaxbSimulatedValue;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.rio.process.ProcessModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.FunctionLinkConditions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;
import fr.belmerix.gind.workflow.utils.indicators.ConditionalScenarios.Flow;
import fr.belmerix.gind.workflow.utils.indicators.ConditionalScenarios.Scenario;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HLConditionalProcessCalculator {
	
	private static final Logger LOG = LoggerFactory.getLogger(HLConditionalProcessCalculator.class.getName());

	/** @Name[Function] in a condition, and the literals the variables are compared to. */
	private static final Pattern VARIABLE = Pattern.compile("@([^\\[\\]@\\n]+)\\[([^\\]\\n]+)\\]");
	private static final Pattern TEXT = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
	private static final Pattern NUMBER = Pattern.compile("(?<![\\w.\"])(-?\\d+(?:\\.\\d+)?)(?![\\w\"])");
	
	/** A candidate value standing for any value other than the literals compared in the conditions. */
	private static final String ANOTHER_VALUE = "__another_value__";

	private final HLIndicatorManager indicatorManager;
	/** The sequence flows of the traversed model, with their conditions. */
	private List<Flow> flows = null;
	
	public HLConditionalProcessCalculator(HLIndicatorManager indicatorManager) {
		this.indicatorManager = indicatorManager;
	}

	/** The min and max values of the indicator of the process over its conditional scenarios, null when no scenario is enumerated. */
	public GJaxbSimulatedValue run(Indicator indicator, Process process, Map<String, Object> context) throws Exception {
		List<Scenario> scenarios = scenarios(process);
		if (scenarios==null || scenarios.isEmpty())
			return null;
		
		// We read the value of the indicator at every task of the process, then we take the different ways it can be computed
		String indicatorId = HLIndicatorManager.getId(indicator.getDefinition());
		Map<String, float[]> values = taskValues(indicatorId, process, context);
		float[] interval = ConditionalScenarios.interval(scenarios, process.getStartEvent().getId(), flows, values, aggregation(indicator.getDefinition().getAggregationType()));
		LOG.debug("indicator '{}' of process {} over {} scenario(s): [{} ; {}]", 
				new Object[] { indicatorId, process.getId(), scenarios.size(), interval[0], interval[1] });

		GJaxbSimulatedValue result = new GJaxbSimulatedValue();
		if (interval[0]==interval[1])
			result.setPrecise(interval[0]);
		else {
			GJaxbRange range = new GJaxbRange();
			range.setMin(interval[0]);
			range.setMax(interval[1]);
			result.getRanges().add(range);
		}
		return result;
	}
	
	/** The min and max value of the indicator at every task, both 0 when the task has no value. */
	private Map<String, float[]> taskValues(String indicatorId, Process process, Map<String, Object> context) throws Exception {
		Map<String, float[]> values = new HashMap<>();
		for (Task task: process.getTasks()) {
			GJaxbIndicatorValueType value = indicatorManager.interpretFromNode(indicatorId, task, process, context, null);
			GJaxbSimulatedValue simulated = value==null ? null : value.getSimulatedValue();
	
			if (simulated!=null && simulated.isSetPrecise())
				values.put(task.getId(), new float[] { simulated.getPrecise(), simulated.getPrecise() });
			else if (simulated!=null && simulated.isSetRanges() && !simulated.getRanges().isEmpty())
				values.put(task.getId(), new float[] { Indicator.getMinValueInRanges(simulated.getRanges()), Indicator.getMaxValueInRanges(simulated.getRanges()) });
			else
				values.put(task.getId(), new float[] { 0, 0 });
		}
		return values;
	}

	/** One execution path of the model: the values taking its conditional variables, the tasks it executes and the indicator values it yields. */
	public record Outcome(Map<String[], String> decisions, Set<String> executedTaskIds, Map<String, float[]> indicators) { }
	
	/** The execution paths of the conditional process, evaluated for each of the given indicators. Null when the model holds no conditional expression or no scenario is enumerated. */
	public List<Outcome> outcomes(Process process, Collection<Indicator> indicators, Map<String, Object> context) throws Exception {
		if (!ProcessModelHelper.containsConditionalExpression(process.getGenericModel()))
			return null;
		List<Scenario> scenarios = scenarios(process);
		if (scenarios==null || scenarios.isEmpty())
			return null;
		
		Map<String, Map<String, float[]>> valuesByIndicator = new LinkedHashMap<>();
		for (Indicator indicator: indicators)
			valuesByIndicator.put(HLIndicatorManager.getId(indicator.getDefinition()), taskValues(HLIndicatorManager.getId(indicator.getDefinition()), process, context));
	
		Set<String> taskIds = new LinkedHashSet<>();
		for (Task task: process.getTasks())
			taskIds.add(task.getId());
	
		List<Outcome> outcomes = new ArrayList<>();
		for (Scenario scenario: scenarios) {
			Map<String[], String> decisions = new LinkedHashMap<>();
			scenario.values().forEach((key, value) -> decisions.put(key.split("\u0000", 2), value));
	
			Set<String> executed = new LinkedHashSet<>(scenario.nodes());
			executed.retainAll(taskIds);
	
			Map<String, float[]> values = new LinkedHashMap<>();
			for (Indicator indicator: indicators) {
				String indicatorId = HLIndicatorManager.getId(indicator.getDefinition());
				values.put(indicatorId, ConditionalScenarios.aggregate(scenario, process.getStartEvent().getId(), flows, valuesByIndicator.get(indicatorId), aggregation(indicator.getDefinition().getAggregationType())));
			}
			outcomes.add(new Outcome(decisions, executed, values));
		}
		return outcomes;
	}
		
	private static ConditionalScenarios.Aggregation aggregation(GJaxbAggregationType type) {
		if (GJaxbAggregationType.MAXBYPATH.equals(type))
			return ConditionalScenarios.Aggregation.MAX_BY_PATH;
		if (GJaxbAggregationType.MINBYPATH.equals(type))
			return ConditionalScenarios.Aggregation.MIN_BY_PATH;
		return GJaxbAggregationType.MULTIPLICATIVE.equals(type) ? ConditionalScenarios.Aggregation.MULTIPLICATIVE : ConditionalScenarios.Aggregation.CUMULATIVE;
	}

	private static List<Flow> flows(Process process) throws Exception {
		List<Flow> flows = new ArrayList<>();
		for (GJaxbEdge edge: process.getGenericModel().getEdge()) {
			if (!GenericModelHelper.collab("Sequence_Flow").equals(edge.getType()) || edge.getSource()==null || edge.getTarget()==null)
				continue;
			GJaxbProperty condition = GenericModelHelper.findProperty(FunctionLinkConditions.CONDITION_EVALUATION, edge.getProperty());
			flows.add(new Flow(edge.getId(), edge.getSource().getId(), edge.getTarget().getId(), condition==null || condition.getValue()==null || condition.getValue().isBlank() ? null : condition.getValue()));
		}
		return flows;
	}

	/** The nodes each execution path executes, and the nodes linked by the sequence flows. Null when the model holds no conditional expression or no scenario is enumerated. */
	public record ScenarioNodes(List<Set<String>> executed, Set<String> flowNodes) { }
	
	public static ScenarioNodes scenarioNodes(Process process) throws Exception {
		if (!ProcessModelHelper.containsConditionalExpression(process.getGenericModel()))
			return null;
		HLConditionalProcessCalculator calculator = new HLConditionalProcessCalculator(null);
		List<Scenario> scenarios = calculator.scenarios(process);
		if (scenarios==null || scenarios.isEmpty())
			return null;
	
		Set<String> flowNodes = new LinkedHashSet<>();
		calculator.flows.forEach(flow -> { flowNodes.add(flow.source()); flowNodes.add(flow.target()); });
	
		List<Set<String>> executed = new ArrayList<>();
		scenarios.forEach(scenario -> executed.add(scenario.nodes()));
		return new ScenarioNodes(executed, flowNodes);
	}
	
	List<Scenario> scenarios(Process process) throws Exception {
		List<Flow> flows = flows(process);
		this.flows = flows;
		Map<String, GJaxbNode> nodes = new HashMap<>();
		for (Task task: process.getTasks())
			nodes.put(task.getId(), task.getModel());
	
		// The values each conditional variable can take, read from the tasks declaring it
		Map<String, List<String>> candidates = new LinkedHashMap<>();
		for (Flow flow: flows) {
			if (flow.condition()==null)
				continue;
			Matcher variable = VARIABLE.matcher(flow.condition());
			boolean found = false;
			while (variable.find()) {
				found = true;
				String key = key(variable.group(2), variable.group(1));
				if (!candidates.containsKey(key))
					candidates.put(key, new ArrayList<>(declaredValues(tasksOf(variable.group(2), nodes), variable.group(1).trim())));
			}
			if (!found) {
				LOG.warn("the condition of flow {} reads no @variable[Function]: the scenarios of process {} are not enumerated", flow.id(), process.getId());
				return null;
			}
		}
		// Variables without declared values: the literals found in the conditions, plus a probe around every number and the booleans
		for (Map.Entry<String, List<String>> candidate: candidates.entrySet()) {
			if (!candidate.getValue().isEmpty())
				continue;
			Set<String> compared = new LinkedHashSet<>();
			for (Flow flow: flows) {
				if (flow.condition()==null || !mentions(flow.condition(), candidate.getKey()))
					continue;
				Matcher text = TEXT.matcher(flow.condition());
				while (text.find())
					compared.add(text.group(1));
				Matcher number = NUMBER.matcher(TEXT.matcher(flow.condition()).replaceAll("\"\""));
				while (number.find()) {
					double value = Double.parseDouble(number.group(1));
					for (double around: new double[] { value-1, value, value+1 })
						compared.add(around==Math.rint(around) ? String.valueOf((long)around) : String.valueOf(around));
				}
			}
			compared.add("true");
			compared.add("false");
			compared.add(ANOTHER_VALUE);
			candidate.getValue().addAll(compared);
		}
	
		String collaboration = process.getTasks().length>0 ? process.getTasks()[0].getUcManager().getCollaborationName() : null;
		String knowledgeSpace = process.getTasks().length>0 ? process.getTasks()[0].getUcManager().getKnowledgeSpaceName() : null;
	
		Map<String, Boolean> results = new HashMap<>();
		Map<String, Flow> flowsById = new HashMap<>();
		flows.forEach(flow -> flowsById.put(flow.id(), flow));
	
		@SuppressWarnings("unchecked")
		Map<String, String>[] current = new Map[1];
		@SuppressWarnings("unchecked")
		Map<String, String>[] evaluated = new Map[1];
	
		// The conditions are evaluated by the LL interpretor, which reads the variables of the current scenario
		LLInterpretorContext llContext = new LLInterpretorContext(collaboration, knowledgeSpace);
		llContext.setTaskVariableResolver(new LLInterpretorContext.TaskVariableResolver() {
			@Override
			public String resolve(GJaxbNode taskNode, LLInterpretorContext.TaskVariableDirection direction, String variableName) {
				for (Map.Entry<String, String> value: current[0].entrySet()) {
					String[] functionAndVariable = value.getKey().split("\u0000", 2);
					if (functionAndVariable[1].equals(variableName.trim()) && tasksOf(functionAndVariable[0], nodes).contains(taskNode))
						return value.getValue();
				}
				return null;
			}
			
			@Override
			public List<GJaxbNode> findTasksOfFunction(String functionName) {
				return tasksOf(functionName, nodes);
			}
		});
	
		List<Scenario> scenarios = ConditionalScenarios.enumerate(process.getStartEvent().getId(), flows, candidates, (flow, values) -> {
			if (evaluated[0]!=values) {
				evaluated[0] = values;
				current[0] = values;
				results.clear();
				LOG.debug("scenario of process {}: {}", process.getId(), values.toString().replace('\u0000', '/'));
			}
			boolean followed = follows(flow, flowsById, nodes, llContext, results);
			LOG.debug("  flow {} -> {}: {}", new Object[] { GenericModelHelper.getName(nodes.get(flow.source())), nodes.get(flow.target())==null ? "(end)" : GenericModelHelper.getName(nodes.get(flow.target())), followed ? "followed" : "not followed" });
			return followed;
		});
		if (scenarios!=null && LOG.isDebugEnabled())
			for (Scenario scenario: scenarios) {
				List<String> executed = new ArrayList<>();
				nodes.forEach((id, node) -> { if (scenario.nodes().contains(id)) executed.add(GenericModelHelper.getName(node)); });
				LOG.debug("a scenario of process {} executes {} task(s): {}", process.getId(), executed.size(), executed);
			}
		return scenarios;
	}

	private static boolean follows(Flow flow, Map<String, Flow> flowsById, Map<String, GJaxbNode> nodes, LLInterpretorContext llContext, Map<String, Boolean> results) {
		Boolean result = results.get(flow.id());
		if (result!=null)
			return result;
		if (flow.id()!=null && flow.id().endsWith(FunctionLinkConditions.OTHERWISE_SUFFIX)) {
			Flow conditioned = flowsById.get(flow.id().substring(0, flow.id().length()-FunctionLinkConditions.OTHERWISE_SUFFIX.length()));
			if (conditioned!=null && conditioned.condition()!=null)
				result = !follows(conditioned, flowsById, nodes, llContext, results);
		}
		if (result==null) {
			try {
				result = new LLInterpretor(null).evaluateConditionExpression(flow.condition(), nodes.get(flow.source()), nodes.get(flow.target()), llContext);
			} catch (Exception e) {
				LOG.warn("the condition of flow {} cannot be evaluated, it is taken as not followed: {}", flow.id(), e.getMessage());
				result = false;
			}
		}
		results.put(flow.id(), result);
		return result;
	}

	private static String key(String functionName, String variableName) {
		return functionName.trim() + "\u0000" + variableName.trim();
	}

	private static boolean mentions(String condition, String key) {
		Matcher variable = VARIABLE.matcher(condition);
		while (variable.find()) {
			if (key(variable.group(2), variable.group(1)).equals(key))
				return true;
		}
		return false;
	}

	/** The tasks whose name is the function name, or starts with it followed by a space. */
	private static List<GJaxbNode> tasksOf(String functionName, Map<String, GJaxbNode> nodes) {
		String name = functionName.trim();
		List<GJaxbNode> tasks = new ArrayList<>();
		for (GJaxbNode node: nodes.values()) {
			String taskName = GenericModelHelper.getName(node);
			if (taskName!=null && (taskName.trim().equals(name) || taskName.trim().startsWith(name + " ")))
				tasks.add(node);
		}
		return tasks;
	}

	/** The values of the variable declared on the tasks of the function, in its widgets description. */
	private static Set<String> declaredValues(List<GJaxbNode> tasks, String variableName) {
		Set<String> values = new LinkedHashSet<>();
		for (GJaxbNode task: tasks) {
			for (String propertyName: new String[] { "Output Properties", "Input Properties" }) {
				GJaxbProperty property = GenericModelHelper.findProperty(propertyName, task.getProperty());
				if (property==null || property.getValue()==null || property.getValue().isBlank())
					continue;
				try {
					JSONArray rows = new JSONArray(property.getValue());
					for (int i=0; i<rows.length(); i++) {
						JSONArray cells = rows.getJSONArray(i);
						String name = null;
						String metaModel = null;
						for (int j=0; j<cells.length(); j++) {
							JSONObject cell = cells.getJSONObject(j);
							if ("name".equals(cell.optString("name")))
								name = cell.optString("value", null);
							else if ("metaModel".equals(cell.optString("name")))
								metaModel = cell.optString("value", null);
						}
						if (name==null || !name.equals(variableName) || metaModel==null || metaModel.isBlank())
							continue;
						JSONObject declaration = new JSONObject(metaModel);
						String type = declaration.optString("type", "");
						if ("slide_toggle".equals(type) || "checkbox".equals(type)) {
							values.add("true");
							values.add("false");
						}	
						JSONObject fixed = declaration.optJSONObject("values")!=null ? declaration.getJSONObject("values").optJSONObject("fixedValues") : null;
						JSONArray choices = fixed!=null ? fixed.optJSONArray("value") : null;
						for (int j=0; choices!=null && j<choices.length(); j++) {
							String choice = choices.getJSONObject(j).optString("content", null);
							if (choice!=null)
								values.add(choice);
						}
					}
				} catch (Exception e) {
					LOG.debug("the variables of task {} cannot be read: {}", GenericModelHelper.getName(task), e.getMessage());
				}
			}
		}
		return values;
	}
}
