// Stand-in for the platform's IndicatorValueHelper (generic-model helpers): only the members this library calls.
package fr.belmerix.gind.models.generic.modeler.generic_model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRange;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;

/**
 * The two text forms of an indicator value kept in properties:
 * the indicator JSON, bean names without root key, e.g. {"theoricValue":{"precise":2.5}}
 * (also theoricValue.ranges[{min,max}], theoricValue.functionCode, simulatedValue);
 * the metric JSON, e.g. {"mode":"PRECISE_FIXED","precise":0.3}, {"mode":"RANGES_FIXED","ranges":[{"min":1,"max":2}]}
 * or {"mode":"FUNCTION","function":"..."}.
 */
public class IndicatorValueHelper {

	/**
	 * Reads the indicator JSON (wrapped under a root key or not). Null or blank text gives an empty
	 * value; a metric JSON is read as parseMetricValue does.
	 */
	public static GJaxbIndicatorValueType parseIndicatorValue(String json) {
		if (json == null || json.isBlank()) {
			return new GJaxbIndicatorValueType();
		}
		JSONObject obj = new JSONObject(json);
		if (obj.has("mode") || obj.has("precise") || obj.has("ranges")) {
			return parseMetricValue(json);
		}
		return JSONJAXBContext.getInstance().unmarshall(json, GJaxbIndicatorValueType.class);
	}

	/**
	 * Reads the metric JSON into the theoric value, which is always set (empty for null or blank
	 * text, precise null for "precise":null). The indicator JSON is accepted as well.
	 */
	public static GJaxbIndicatorValueType parseMetricValue(String json) {
		GJaxbIndicatorValueType value = new GJaxbIndicatorValueType();
		value.setTheoricValue(new GJaxbTheoricValue());
		if (json == null || json.isBlank()) {
			return value;
		}
		JSONObject obj = new JSONObject(json);
		if (!obj.has("mode") && !obj.has("precise") && !obj.has("ranges") && !obj.has("function")) {
			GJaxbIndicatorValueType indicator = JSONJAXBContext.getInstance().unmarshall(json, GJaxbIndicatorValueType.class);
			if (!indicator.isSetTheoricValue()) {
				indicator.setTheoricValue(new GJaxbTheoricValue());
			}
			return indicator;
		}
		if (obj.has("precise") && !obj.isNull("precise")) {
			value.getTheoricValue().setPrecise((float) obj.getDouble("precise"));
		}
		JSONArray ranges = obj.optJSONArray("ranges");
		if (ranges != null) {
			for (int i = 0; i < ranges.length(); i++) {
				JSONObject r = ranges.getJSONObject(i);
				GJaxbRange range = new GJaxbRange();
				range.setMin(r.has("min") && !r.isNull("min") ? (float) r.getDouble("min") : null);
				range.setMax(r.has("max") && !r.isNull("max") ? (float) r.getDouble("max") : null);
				value.getTheoricValue().getRanges().add(range);
			}
		}
		if (obj.has("function") && !obj.isNull("function")) {
			value.getTheoricValue().setFunctionCode(obj.get("function").toString());
		}
		return value;
	}

	/** The indicator JSON of the value, without root key (null for null). */
	public static String toIndicatorJSON(GJaxbIndicatorValueType value) {
		if (value == null) {
			return null;
		}
		String wrapped = JSONJAXBContext.getInstance().marshallAnyElement(value);
		// {"<root>":<value>} -> <value>
		return wrapped.substring(wrapped.indexOf(':') + 1, wrapped.length() - 1);
	}

	/**
	 * The metric JSON of the theoric value (or of the simulated one when there is no theoric value):
	 * PRECISE_FIXED when a precise value is set, else RANGES_FIXED when ranges are, else FUNCTION
	 * when a function is, else PRECISE_FIXED with "precise":null.
	 */
	public static String toCanonicalMetricJSON(GJaxbIndicatorValueType value) {
		Float precise = null;
		List<GJaxbRange> ranges = List.of();
		String function = null;
		if (value != null && value.isSetTheoricValue()) {
			precise = value.getTheoricValue().getPrecise();
			ranges = value.getTheoricValue().getRanges();
			function = value.getTheoricValue().getFunctionCode();
		} else if (value != null && value.isSetSimulatedValue()) {
			precise = value.getSimulatedValue().getPrecise();
			ranges = value.getSimulatedValue().getRanges();
		}
		StringBuilder sb = new StringBuilder("{\"mode\":");
		if (precise != null || (ranges.isEmpty() && function == null)) {
			sb.append("\"PRECISE_FIXED\",\"precise\":").append(precise);
		} else if (!ranges.isEmpty()) {
			sb.append("\"RANGES_FIXED\",\"ranges\":[");
			for (int i = 0; i < ranges.size(); i++) {
				sb.append(i > 0 ? "," : "").append("{\"min\":").append(ranges.get(i).getMin()).append(",\"max\":")
						.append(ranges.get(i).getMax()).append("}");
			}
			sb.append("]");
		} else {
			sb.append("\"FUNCTION\",\"function\":").append(JSONObject.quote(function));
		}
		return sb.append("}").toString();
	}
}
