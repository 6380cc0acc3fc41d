/*
 * Aggregates one indicator over a list of nodes for KPIL functions. Each node's value comes from
 * HLKPILFnctSpecificMethod.getIndicator, using the same task and context. Values are combined
 * either by indicator addition or by keeping the largest precise simulated value. Both results
 * start from a simulated precise 0, so an empty list yields 0.
 */
package fr.belmerix.gind.workflow.utils.indicators;

import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbSimulatedValue;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;

import java.util.Arrays;
import java.util.List;

public class HLKPILFnctSpecificIndicatorMethod {

    /**
     * Names of the two aggregation functions; HLKPILFnctSpecificMethod appends them to its own
     * list of function names.
     */
    public static List<String> methods = Arrays.asList("sum", "max");

    public static GJaxbIndicatorValueType sum(List<AbstractCollaborativeNodeModel<?>> nodes, String indicatorId, Task task, HLKPILFnctInterpretorContext context) throws Exception {
	GJaxbIndicatorValueType sum = new GJaxbIndicatorValueType();
	sum.setSimulatedValue(new GJaxbSimulatedValue());
	sum.getSimulatedValue().setPrecise(0f);
	for (AbstractCollaborativeNodeModel<?> node : nodes) {
	    GJaxbIndicatorValueType newInd = HLKPILFnctSpecificMethod.getIndicator(node, indicatorId, task, context);
	    // The accumulator is replaced by each result, so node values 2 and 5 give (0 + 2) + 5 = 7.
	    sum = Indicator.calculate(newInd, sum, "+");
	}
	return sum;
    }

    public static GJaxbIndicatorValueType max(List<AbstractCollaborativeNodeModel<?>> nodes, String indicatorId, Task task, HLKPILFnctInterpretorContext context) throws Exception {
	GJaxbIndicatorValueType max = new GJaxbIndicatorValueType();
	max.setSimulatedValue(new GJaxbSimulatedValue());
	max.getSimulatedValue().setPrecise(0f);
	for (AbstractCollaborativeNodeModel<?> node : nodes) {
	    GJaxbIndicatorValueType newInd = HLKPILFnctSpecificMethod.getIndicator(node, indicatorId, task, context);
	    // Nodes without a precise simulated value are skipped; because the start is 0, values that
	    // are all below 0 still give 0.
	    if (newInd != null && newInd.isSetSimulatedValue() && newInd.getSimulatedValue().isSetPrecise()
	            && newInd.getSimulatedValue().getPrecise() > max.getSimulatedValue().getPrecise()) {
		max.getSimulatedValue().setPrecise(newInd.getSimulatedValue().getPrecise());
	    }
	}
	return max;
    }

}
