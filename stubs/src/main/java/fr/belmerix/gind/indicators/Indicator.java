// Stand-in for the platform's Indicator (indicator holder and indicator-value arithmetic): only the members this library calls.
package fr.belmerix.gind.indicators;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRange;
import fr.belmerix.gind.modeler.genericmodel.GJaxbSimulatedValue;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;
import fr.belmerix.gind.models.generic.modeler.generic_model.IndicatorValueHelper;

/**
 * One indicator of a project, i.e. its definition, plus static helpers on indicator values.
 *
 * Arithmetic works on intervals: a precise value p is [p, p] and a list of ranges is
 * [smallest min, largest max]. The operands are the simulated values, or the theoric values when
 * an operand has no simulated value.
 */
public class Indicator {

	private final GJaxbIndicatorDefinition definition;

	public Indicator(GJaxbIndicatorDefinition definition) {
		this.definition = definition;
	}

	public GJaxbIndicatorDefinition getDefinition() {
		return definition;
	}

	/** The indicator JSON of a value, as stored in node properties (IndicatorValueHelper's format). */
	public static String toString(GJaxbIndicatorValueType value) {
		try {
			return IndicatorValueHelper.toIndicatorJSON(value);
		} catch (Exception e) {
			throw new IllegalStateException("cannot write indicator value as JSON: " + e.getMessage(), e);
		}
	}

	/**
	 * {@code a op b} with op one of + - * /. Two precise operands give a precise simulated value;
	 * otherwise the result is a simulated value holding one range (interval arithmetic). A
	 * division by an interval that strictly contains 0 gives [-Infinity, +Infinity]; a division
	 * by a precise 0 follows float arithmetic.
	 */
	public static GJaxbIndicatorValueType calculate(GJaxbIndicatorValueType a, GJaxbIndicatorValueType b, String op) {
		float[] x = interval(a, "left");
		float[] y = interval(b, "right");
		boolean precise = isPrecise(a) && isPrecise(b);
		float min;
		float max;
		switch (op) {
		case "+":
			min = x[0] + y[0];
			max = x[1] + y[1];
			break;
		case "-":
			min = x[0] - y[1];
			max = x[1] - y[0];
			break;
		case "*": {
			float[] p = { x[0] * y[0], x[0] * y[1], x[1] * y[0], x[1] * y[1] };
			min = Math.min(Math.min(p[0], p[1]), Math.min(p[2], p[3]));
			max = Math.max(Math.max(p[0], p[1]), Math.max(p[2], p[3]));
			break;
		}
		case "/":
			if (!precise && y[0] < 0 && y[1] > 0) {
				min = Float.NEGATIVE_INFINITY;
				max = Float.POSITIVE_INFINITY;
			} else {
				float[] q = { x[0] / y[0], x[0] / y[1], x[1] / y[0], x[1] / y[1] };
				min = Math.min(Math.min(q[0], q[1]), Math.min(q[2], q[3]));
				max = Math.max(Math.max(q[0], q[1]), Math.max(q[2], q[3]));
			}
			break;
		default:
			throw new IllegalArgumentException("Unexpected operator: " + op);
		}
		GJaxbIndicatorValueType res = new GJaxbIndicatorValueType();
		res.setSimulatedValue(new GJaxbSimulatedValue());
		if (precise) {
			res.getSimulatedValue().setPrecise(min);
		} else {
			GJaxbRange range = new GJaxbRange();
			range.setMin(min);
			range.setMax(max);
			res.getSimulatedValue().getRanges().add(range);
		}
		return res;
	}

	/** The smallest min of the ranges (ranges without a min are ignored). */
	public static float getMinValueInRanges(List<GJaxbRange> ranges) {
		Float res = null;
		for (GJaxbRange r : ranges) {
			if (r != null && r.getMin() != null && (res == null || r.getMin() < res)) {
				res = r.getMin();
			}
		}
		if (res == null) {
			throw new IllegalArgumentException("no range with a min value");
		}
		return res;
	}

	/** The largest max of the ranges (ranges without a max are ignored). */
	public static float getMaxValueInRanges(List<GJaxbRange> ranges) {
		Float res = null;
		for (GJaxbRange r : ranges) {
			if (r != null && r.getMax() != null && (res == null || r.getMax() > res)) {
				res = r.getMax();
			}
		}
		if (res == null) {
			throw new IllegalArgumentException("no range with a max value");
		}
		return res;
	}

	/** One line per indicator, sorted by id: {@code id: simulated=…, theoric=…}. */
	public static String printIndicatorsValuesMap(Map<String, GJaxbIndicatorValueType> values) {
		StringBuilder res = new StringBuilder();
		if (values == null) {
			return "";
		}
		for (Map.Entry<String, GJaxbIndicatorValueType> e : new TreeMap<String, GJaxbIndicatorValueType>(values).entrySet()) {
			GJaxbIndicatorValueType v = e.getValue();
			res.append(e.getKey()).append(": ");
			if (v == null) {
				res.append("null");
			} else {
				res.append("simulated=");
				res.append(v.getSimulatedValue() == null ? "none"
						: describe(v.getSimulatedValue().isSetPrecise() ? v.getSimulatedValue().getPrecise() : null, v.getSimulatedValue().getRanges()));
				res.append(", theoric=");
				GJaxbTheoricValue t = v.getTheoricValue();
				if (t == null) {
					res.append("none");
				} else if (t.isSetFunctionCode()) {
					res.append("function");
				} else {
					res.append(describe(t.isSetPrecise() ? t.getPrecise() : null, t.getRanges()));
				}
			}
			res.append("\n");
		}
		return res.toString();
	}

	private static String describe(Float precise, List<GJaxbRange> ranges) {
		if (precise != null) {
			return String.valueOf(precise);
		}
		if (ranges == null || ranges.isEmpty()) {
			return "none";
		}
		StringBuilder res = new StringBuilder();
		for (GJaxbRange r : ranges) {
			res.append("[").append(r.getMin()).append(" ; ").append(r.getMax()).append("]");
		}
		return res.toString();
	}

	private static boolean isPrecise(GJaxbIndicatorValueType v) {
		if (v.getSimulatedValue() != null && (v.getSimulatedValue().isSetPrecise() || v.getSimulatedValue().isSetRanges())) {
			return v.getSimulatedValue().isSetPrecise();
		}
		return v.getTheoricValue() != null && v.getTheoricValue().isSetPrecise();
	}

	/** [min, max] of the operand's simulated value, or of its theoric value when it has none. */
	private static float[] interval(GJaxbIndicatorValueType v, String side) {
		if (v != null) {
			GJaxbSimulatedValue s = v.getSimulatedValue();
			if (s != null && s.isSetPrecise()) {
				return new float[] { s.getPrecise(), s.getPrecise() };
			}
			if (s != null && s.isSetRanges()) {
				return new float[] { getMinValueInRanges(s.getRanges()), getMaxValueInRanges(s.getRanges()) };
			}
			GJaxbTheoricValue t = v.getTheoricValue();
			if (t != null && t.isSetPrecise()) {
				return new float[] { t.getPrecise(), t.getPrecise() };
			}
			if (t != null && t.isSetRanges()) {
				return new float[] { getMinValueInRanges(t.getRanges()), getMaxValueInRanges(t.getRanges()) };
			}
		}
		throw new IllegalArgumentException("the " + side + " indicator operand has no precise or range value");
	}
}
