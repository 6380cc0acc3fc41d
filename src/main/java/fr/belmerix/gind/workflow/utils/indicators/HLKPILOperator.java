/*
 * Applies an arithmetic operator to two KPIL operands, each either a Float or an indicator value.
 * Two floats give a Float, and two indicators are combined by Indicator.calculate. A mix takes the
 * precise simulated value from the indicator side and wraps the float result in a new indicator.
 */
package fr.belmerix.gind.workflow.utils.indicators;

import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbSimulatedValue;

public class HLKPILOperator {

    public static Object calculate(Object left, Object right, String operator) throws Exception {

	Float left_float = null;
	GJaxbIndicatorValueType left_ind = null;
	if (left instanceof Float) {
	    left_float = (Float) left;
	} else if (left instanceof GJaxbIndicatorValueType) {
	    left_ind = (GJaxbIndicatorValueType) left;
	} else {
	    throw new Exception("Not implemented !!!");
	}

	Float right_float = null;
	GJaxbIndicatorValueType right_ind = null;
	if (right instanceof Float) {
	    right_float = (Float) right;
	} else if (right instanceof GJaxbIndicatorValueType) {
	    right_ind = (GJaxbIndicatorValueType) right;
	} else {
	    throw new Exception("Not implemented !!!");
	}

	// Any operand that is neither a Float nor an indicator has already thrown above, so exactly
	// one of the three branches applies.
	if (left_float != null && right_float != null) {
	    return calculateFloat(operator, left_float, right_float);
	} else if (left_ind != null && right_ind != null) {
	    return Indicator.calculate(left_ind, right_ind, operator);
	} else {
	    Float leftValueFloat = null;
	    Float rightValueFloat = null;
	    // Operand order is kept in the mixed case, so 10f - indicator(precise 4) gives an
	    // indicator with precise 6, not -6.
	    if (left instanceof Float) {
		leftValueFloat = (Float) left;
		GJaxbIndicatorValueType rightValueInd = (GJaxbIndicatorValueType) right;
		if (rightValueInd.isSetSimulatedValue() && rightValueInd.getSimulatedValue().isSetPrecise()) {
		    rightValueFloat = rightValueInd.getSimulatedValue().getPrecise();
		}

	    } else {
		rightValueFloat = (Float) right;
		GJaxbIndicatorValueType leftValueInd = (GJaxbIndicatorValueType) left;
		if (leftValueInd.isSetSimulatedValue() && leftValueInd.getSimulatedValue().isSetPrecise()) {
		    leftValueFloat = leftValueInd.getSimulatedValue().getPrecise();
		}
	    }
	    Float valueCalculate = calculateFloat(operator, leftValueFloat, rightValueFloat);
	    // Only the precise simulated value is set on the result; ranges or a theoric value on the
	    // input indicator are not carried over.
	    GJaxbIndicatorValueType indVal = new GJaxbIndicatorValueType();
	    indVal.setSimulatedValue(new GJaxbSimulatedValue());
	    indVal.getSimulatedValue().setPrecise(valueCalculate);
	    return indVal;
	}
    }

    /**
     * Any operator other than the four listed throws IllegalArgumentException. Division follows
     * float rules, so dividing by 0 gives infinity or NaN rather than an exception.
     */
    private static Float calculateFloat(String operator, Float left_float, Float right_float) {
	switch (operator) {
	case "+":
	    return left_float + right_float;
	case "-":
	    return left_float - right_float;
	case "*":
	    return left_float * right_float;
	case "/":
	    return left_float / right_float;
	default:
	    throw new IllegalArgumentException("Unexpected value: " + operator);
	}
    }

}
