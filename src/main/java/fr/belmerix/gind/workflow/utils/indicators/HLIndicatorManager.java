/*
 * Resolves, computes and stores indicator values on the nodes of a collaborative process model.
 * The constructor parses the project's indicators into a map, and the methods query that map by
 * indicator id. Values live as serialized strings in node properties named by the indicator id.
 * Setters and interpreters check the node type, including inherited types, to dispatch to Task,
 * Function or Process handling, then write the result back into that property. Process scopes are
 * computed by the embedded path calculator for basic workflows, or by the conditional scenario
 * calculator otherwise.
 */
package fr.belmerix.gind.workflow.utils.indicators;

import fr.belmerix.gind.dsl.kpil.interpretor.function.IndicatorsAnalyzer;
import fr.belmerix.gind.dsl.kpil.parser.function.KPILFnctParser;
import fr.belmerix.gind.dsl.kpil.parser.function.ParseResult;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.body.MethodDeclaration;
import fr.belmerix.gind.indicators.GJaxbAggregationType;
import fr.belmerix.gind.indicators.GJaxbIndicatorDefinition;
import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRange;
import fr.belmerix.gind.modeler.genericmodel.GJaxbSimulatedValue;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;
import fr.belmerix.gind.modeler.metamodel.GJaxbConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbUncertainlyMode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.IndicatorValueHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.process.instance.GJaxbExecType;
import fr.belmerix.gind.rio.process.ProcessModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.AbstractProcessGraphModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HLIndicatorManager {

	private static final Logger LOG = LoggerFactory.getLogger(HLIndicatorManager.class.getName());

	private Map<String, Indicator> indicators = null;

	public HLIndicatorManager(GJaxbNode project) throws Exception {
		indicators = new IndicatorsAnalyzer().parse(project);
	}

	public Map<String, Indicator> getIndicators() {
		return indicators;
	}

	/**
	 * A definition with concept local part Task and name cost yields Task:cost.
	 */
	public static String getId(GJaxbIndicatorDefinition def) {
		return def.getConcept().getLocalPart() + ":" + def.getName();
	}

	/**
	 * Returns the segment after the first colon and before any second one: Task:cost gives cost,
	 * and A:b:c gives b. An id without a colon makes the index 1 access throw.
	 */
	public static String getNameFromId(String indicatorId) {
		return indicatorId.split(":")[1];
	}

	/**
	 * Writes the serialized value into the node's property named by the id and returns the same
	 * object unchanged.
	 */
	public GJaxbIndicatorValueType setValue(String indicatorId, GJaxbNode node, GJaxbIndicatorValueType val) throws Exception {
		GJaxbProperty prop = GenericModelHelper.findProperty(indicatorId, node.getProperty());
		prop.setValue(Indicator.toString(val));
		return val;
	}

	public GJaxbIndicatorValueType setRealValue(String indicatorId, AbstractProcessGraphModel<?> node,
			fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process process, Float val) throws Exception {

		// The node's own type is added to its inherited types, so a node declared directly as Task
		// or Process passes the check, as do its subtypes.
		List<QName> validTypes = EffectiveMetaModelPluginManager.getInstance().getInherits(node.getType()).stream().map(GJaxbConceptType::getType)
				.collect(Collectors.toList());
		validTypes.add(node.getType());

		if (!validTypes.contains(GenericModelHelper.collab("Task")) && !validTypes.contains(GenericModelHelper.collab("Process"))) {
			throw new Exception("Impossible to set real value on node : " + node.getType());
		}

		Indicator indicator = indicators.get(indicatorId);

		// An indicator defined by an expression cannot take a manual real value; a blank
		// expression counts as none.
		if (indicator.getDefinition().getExpression() != null && !indicator.getDefinition().getExpression().isBlank()) {
			throw new Exception("Impossible to set an indicator with an expression defined !!!");
		}

		// The current value is computed first, with no context and ORCHESTRATION mode, and the
		// real value is added on top of it. For a Process node this call has already written the
		// property, and the write below replaces it with the version that holds the real value.
		GJaxbIndicatorValueType indVal = this.interpretFromNode(indicatorId, node, process, null, GJaxbExecType.ORCHESTRATION);

		indVal.setRealValue(val);

		GJaxbProperty prop = GenericModelHelper.findProperty(indicatorId, node.getModel().getProperty());
		prop.setValue(Indicator.toString(indVal));

		return indVal;
	}

	public GJaxbIndicatorValueType setTheoricValue(String indicatorId, AbstractProcessGraphModel<?> node,
			fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process subProcess, GJaxbTheoricValue val)
			throws Exception {

		List<QName> validTypes = EffectiveMetaModelPluginManager.getInstance().getInherits(node.getType()).stream().map(GJaxbConceptType::getType)
				.collect(Collectors.toList());
		validTypes.add(node.getType());

		// Function nodes are accepted here as well, unlike for real values.
		if (!validTypes.contains(GenericModelHelper.collab("Function")) && !validTypes.contains(GenericModelHelper.collab("Task"))
				&& !validTypes.contains(GenericModelHelper.collab("Process"))) {
			throw new Exception("Impossible to set theoric value on node : " + node.getType());
		}

		// Interprets with a null context and a null exec type, then overlays the given theoric
		// value.
		GJaxbIndicatorValueType indVal = this.interpretFromNode(indicatorId, node, subProcess, null, null);

		indVal.setTheoricValue(val);

		GJaxbProperty prop = GenericModelHelper.findProperty(indicatorId, node.getModel().getProperty());
		prop.setValue(Indicator.toString(indVal));

		return indVal;
	}

	public GJaxbIndicatorValueType interpretFromNode(String indicatorId, AbstractCollaborativeNodeModel<?> node,
			fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process process, Map<String, Object> context,
			GJaxbExecType execType) throws Exception {
		return interpretFromNode(indicatorId, node, process, context, execType, true);
	}

	public GJaxbIndicatorValueType interpretFromNode(String indicatorId, AbstractCollaborativeNodeModel<?> node,
			fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process process, Map<String, Object> context,
			GJaxbExecType execType, boolean init) throws Exception {
		List<QName> validTypes = EffectiveMetaModelPluginManager.getInstance().getInherits(node.getType()).stream().map(GJaxbConceptType::getType)
				.collect(Collectors.toList());
		validTypes.add(node.getType());

		// Process is tested before Task and Function, so a type that inherits several of them is
		// handled by the first match.
		if (validTypes.contains(GenericModelHelper.collab("Process"))) {

			return this.interpretFromScopeOrProcess(indicatorId,
					(fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process) node, process, context, execType);

		} else if (validTypes.contains(GenericModelHelper.collab("Task"))) {
			return this.interpretFromTask(indicatorId, (Task) node, context, execType, init);
		} else if (validTypes.contains(GenericModelHelper.collab("Function"))) {
			return this.interpretFromFunction(indicatorId, (Function) node, context);
		}
		throw new Exception("Impossible to interpret on this kind of node: " + node.getType());
	}

	/**
	 * Fails if the indicator is not registered in the project; otherwise returns the value that
	 * the function holds for that id.
	 */
	private GJaxbIndicatorValueType interpretFromFunction(String indicatorId, Function function, Map<String, Object> context) throws Exception {
		Indicator indicator = indicators.get(indicatorId);
		if (indicator == null) {
			throw new Exception("Impossible to find indicator: " + indicatorId);
		}
		return function.getIndicatorValue(indicatorId);
	}

	/**
	 * Checks that the indicator is registered, then returns the value stored on the task for that
	 * id.
	 */
	private GJaxbIndicatorValueType interpretFromTask(String indicatorId, Task task, Map<String, Object> context, GJaxbExecType execType, boolean init)
			throws Exception {
		Indicator indicator = indicators.get(indicatorId);
		if (indicator == null) {
			throw new Exception("Indicator '" + indicatorId + "' not found in project !!!");
		}
		return task.getIndicatorValue(indicatorId);
	}

	private GJaxbIndicatorValueType interpretFromScopeOrProcess(String indicatorId, AbstractProcessGraphModel<?> node,
			fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process process, Map<String, Object> context,
			GJaxbExecType execType) throws Exception {

		GJaxbIndicatorValueType res = null;

		Indicator indicator = indicators.get(indicatorId);
		GJaxbProperty prop = GenericModelHelper.findProperty(indicatorId, node.getModel().getProperty(), true);

		// An unset or blank property is seeded with a zero theoric value shaped by the default
		// uncertainty mode. PRECISE_FIXED gets precise 0, RANGES_FIXED gets a [0, 0] range, and
		// any other mode gets an empty theoric value.
		if (!prop.isSetValue() || prop.getValue().isBlank()) {
			// First init
			GJaxbIndicatorValueType val = new GJaxbIndicatorValueType();
			val.setTheoricValue(new GJaxbTheoricValue());
			if (indicator.getDefinition().getDefaultUncertainlyMode().equals(GJaxbUncertainlyMode.PRECISE_FIXED)) {
				val.getTheoricValue().setPrecise(0F);
			} else if (indicator.getDefinition().getDefaultUncertainlyMode().equals(GJaxbUncertainlyMode.RANGES_FIXED)) {
				GJaxbRange firstRange = new GJaxbRange();
				firstRange.setMin(0F);
				firstRange.setMax(0F);
				val.getTheoricValue().getRanges().add(firstRange);
			}
			prop.setValue(Indicator.toString(val));
		}

		// The node itself serves as the scope and the given process as the graph to walk; no
		// global conditions are passed.
		res = this.calculateTheoricalValuePrimitiveIndicatorOnScope(indicator, node, process, null, context);

		// The computed value replaces the seed; a null result clears the property.
		if (res != null) {
			prop.setValue(Indicator.toString(res));
		} else {
			prop.setValue(null);
		}

		return res;
	}

	/**
	 * Computes an indicator over a process graph and returns a new value, never null. Basic
	 * workflows with tasks are aggregated path by path: MAXBYPATH, CUMULATIVE and MULTIPLICATIVE
	 * take the greatest min to the greatest max, and MINBYPATH takes the smallest min to the
	 * smallest max. Any other aggregation type leaves the simulated value unset. The scope is used
	 * only in log messages.
	 */
	public GJaxbIndicatorValueType calculateTheoricalValuePrimitiveIndicatorOnScope(Indicator indicator, AbstractProcessGraphModel<?> scope,
			fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process subProcess,
			List<String> globalConditionsToEvaluate, Map<String, Object> context) throws Exception {

		GJaxbIndicatorValueType res = new GJaxbIndicatorValueType();

		if (ProcessModelHelper.isBasicWorkflow(subProcess.getGenericModel(), false)) {
			if (subProcess.getTasks().length > 0) {

				HLEmbeddedProcessCalculator calc = new HLEmbeddedProcessCalculator(this);
				// The calculator is given a one-element array holding just this indicator's id.
				HLEmbeddedProcessCalculatorResults calcRes = calc.run(subProcess, null, globalConditionsToEvaluate, context, Arrays.asList(getId(indicator.getDefinition())).toArray(new String[1]));

				if (indicator.getDefinition().getAggregationType().equals(GJaxbAggregationType.MAXBYPATH)) {
					res.setSimulatedValue(calcRes.getMaxMin_MaxMax(getId(indicator.getDefinition())));
				} else if (indicator.getDefinition().getAggregationType().equals(GJaxbAggregationType.MINBYPATH)) {
					res.setSimulatedValue(calcRes.getMinMin_MinMax(getId(indicator.getDefinition())));
				} else if (indicator.getDefinition().getAggregationType().equals(GJaxbAggregationType.CUMULATIVE)) {
					res.setSimulatedValue(calcRes.getMaxMin_MaxMax(getId(indicator.getDefinition())));
				} else if (indicator.getDefinition().getAggregationType().equals(GJaxbAggregationType.MULTIPLICATIVE)) {
					res.setSimulatedValue(calcRes.getMaxMin_MaxMax(getId(indicator.getDefinition())));
				}
			} else {
				// A basic workflow without tasks yields zero: precise 0 for PRECISE_FIXED, and a
				// [0, 0] range for every other mode. This differs from the seed, which leaves
				// modes other than the two fixed ones empty.
				res.setSimulatedValue(new GJaxbSimulatedValue());
				if (indicator.getDefinition().getDefaultUncertainlyMode().equals(GJaxbUncertainlyMode.PRECISE_FIXED)) {
					res.getSimulatedValue().setPrecise(0F);
				} else {
					GJaxbRange range = new GJaxbRange();
					range.setMin(0F);
					range.setMax(0F);
					res.getSimulatedValue().getRanges().add(range);
				}
			}
		} else {
			GJaxbSimulatedValue overScenarios = null;
			// Scenario calculation is tried only when the graph has tasks and no loop. A failure
			// is logged as a warning and falls through to the marker below.
			if (subProcess.getTasks().length > 0 && !ProcessModelHelper.containsLoop(subProcess.getGenericModel())) {
				try {
					overScenarios = new HLConditionalProcessCalculator(this).run(indicator, subProcess, context);
				} catch (Exception e) {
					LOG.warn("indicator '" + getId(indicator.getDefinition()) + "' cannot be measured over the scenarios of " + scope.getId() + ": " + e.getMessage(), e);
				}
			}

			if (overScenarios != null) {
				res.setSimulatedValue(overScenarios);
			} else {
				LOG.warn("this scope is not a basic workflow: " + scope.getId());
				// With no scenario result, the value is a theoric precise -1 rather than a
				// simulated one.
				res.setTheoricValue(new GJaxbTheoricValue());
				res.getTheoricValue().setPrecise(-1F);
			}
		}
		return res;
	}

	/**
	 * Derives a task's simulated value from its stored theoric value and writes it back to the
	 * task property. Returns null when the property is missing or blank, otherwise the parsed
	 * stored value. The function-code branch writes the interpreted result only to the property,
	 * while the precise and range branches also set it on the returned object. The branches are
	 * checked in order: function code, then precise, then ranges.
	 */
	public GJaxbIndicatorValueType evaluateIndicatorOnTask(Indicator indicator, Task task) throws Exception {

		GJaxbIndicatorValueType indVal = null;

		String indicatorId = HLIndicatorManager.getId(indicator.getDefinition());
		GJaxbProperty indProp = GenericModelHelper.findProperty(indicatorId, task.getModel().getProperty());

		// The indicator is init
		if (indProp != null && indProp.getValue() != null && !indProp.getValue().isBlank()) {
			indVal = IndicatorValueHelper.parseIndicatorValue(indProp.getValue());
			LOG.trace("indVal: {}", indVal);

			// Only if a theoric value is put on it ...
			if (indVal.getTheoricValue() != null) {

				if (indVal.getTheoricValue().isSetFunctionCode()) {
					String functionBlock = indVal.getTheoricValue().getFunctionCode();
					KPILFnctParser parser = new KPILFnctParser();
					ParseResult<MethodDeclaration> blockOpt = parser.parseMethodDeclaration(functionBlock);
					MethodDeclaration methodBlock = blockOpt.getResult().get();
					// The interpreter uses the task manager's core client, with a fresh context
					// for each call scoped to the collaboration and knowledge space names.
					HLKPILFnctInterpretor interpretor = new HLKPILFnctInterpretor(task.getUcManager().getCoreClient());
					HLKPILFnctInterpretorContext kpilContext = new HLKPILFnctInterpretorContext(task.getUcManager().getCollaborationName(), task.getUcManager().getKnowledgeSpaceName());
					// Simulate the indicator
					GJaxbIndicatorValueType simulatedIndVal = interpretor.interpret(methodBlock, task, kpilContext);
					// set the simulated value
					GenericModelHelper.findProperty(indicatorId, task.getModel().getProperty(), true).setValue(IndicatorValueHelper.toIndicatorJSON(simulatedIndVal));
					LOG.trace("simulated value: {}", simulatedIndVal);
				} else if (indVal.getTheoricValue().isSetPrecise()) {
					// it's a precise value, let's copy it
					indVal.setSimulatedValue(new GJaxbSimulatedValue());
					indVal.getSimulatedValue().setPrecise(indVal.getTheoricValue().getPrecise());
					// The whole indicator value, theoric and simulated parts together, is
					// marshalled to JSON with the generic JAXB marshaller rather than
					// IndicatorValueHelper.
					GenericModelHelper.findProperty(indicatorId, task.getModel().getProperty(), true)
							.setValue(JSONJAXBContext.getInstance().marshallAnyElement(indVal));
				} else if (indVal.getTheoricValue().isSetRanges()) {
					// it's a range value, let's copy it
					indVal.setSimulatedValue(new GJaxbSimulatedValue());
					// The theoric range objects are added by reference, so both values share the
					// same range instances.
					indVal.getSimulatedValue().getRanges().addAll(indVal.getTheoricValue().getRanges());
					GenericModelHelper.findProperty(indicatorId, task.getModel().getProperty(), true)
							.setValue(JSONJAXBContext.getInstance().marshallAnyElement(indVal));
				}
			}
		}
		return indVal;
	}

}
