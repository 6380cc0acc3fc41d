// Stand-in for the platform's IndicatorsAnalyzer (reads a project's indicator definitions): only the members this library calls.
package fr.belmerix.gind.dsl.kpil.interpretor.function;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fr.belmerix.gind.indicators.GJaxbAggregationType;
import fr.belmerix.gind.indicators.GJaxbIndicatorDefinition;
import fr.belmerix.gind.indicators.GJaxbIndicatorType;
import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbUncertainlyMode;
import fr.belmerix.gind.rio.PluginCollaborativeModel;

/**
 * Reads the indicator definitions that a project node carries.
 *
 * They are held by the project's property {@value #INDICATORS_PROPERTY}: a JSON array with one
 * object per indicator, e.g.
 * <pre>
 * [ { "concept": "Task", "name": "duration", "unit": "h",
 *     "type": "FLOAT", "aggregationType": "CUMULATIVE", "defaultUncertainlyMode": "PRECISE_FIXED" },
 *   { "concept": "{http://fr.belmerix.gind/collaborative-model}Task", "name": "cost",
 *     "defaultUncertainlyMode": "FUNCTION", "expression": "{ return this.getIndicator(\"Task:duration\") * 10; }" } ]
 * </pre>
 * {@code concept} and {@code name} are required. {@code concept} is "{namespace}Local", or a bare
 * local name meaning the collaborative-model namespace. Defaults: type FLOAT, aggregationType
 * CUMULATIVE, defaultUncertainlyMode PRECISE_FIXED; expression and unit are optional. Enum values
 * are the constant names.
 */
public class IndicatorsAnalyzer {

	/** Name of the project property holding the indicator definitions. */
	public static final String INDICATORS_PROPERTY = "indicators";

	public IndicatorsAnalyzer() {
	}

	/**
	 * The project's indicators keyed by {@code Concept:name} (concept local part), in definition
	 * order. A null project, or one without the property or with a blank value, has none.
	 */
	public Map<String, Indicator> parse(GJaxbNode project) throws Exception {
		Map<String, Indicator> indicators = new LinkedHashMap<String, Indicator>();
		if (project == null) {
			return indicators;
		}
		String json = null;
		for (GJaxbProperty p : project.getProperty()) {
			if (INDICATORS_PROPERTY.equals(p.getName())) {
				json = p.getValue();
				break;
			}
		}
		if (json == null || json.isBlank()) {
			return indicators;
		}
		JSONArray array;
		try {
			array = new JSONArray(json);
		} catch (JSONException e) {
			throw new Exception("project property '" + INDICATORS_PROPERTY + "' is not a JSON array of indicator definitions: " + e.getMessage(), e);
		}
		for (int i = 0; i < array.length(); i++) {
			GJaxbIndicatorDefinition def = definition(array.getJSONObject(i), i);
			String id = def.getConcept().getLocalPart() + ":" + def.getName();
			if (indicators.containsKey(id)) {
				throw new Exception("indicator '" + id + "' is defined twice");
			}
			indicators.put(id, new Indicator(def));
		}
		return indicators;
	}

	private static GJaxbIndicatorDefinition definition(JSONObject o, int index) throws Exception {
		String concept = o.optString("concept", "").strip();
		String name = o.optString("name", "").strip();
		if (concept.isEmpty() || name.isEmpty()) {
			throw new Exception("indicator definition #" + index + " needs a concept and a name: " + o);
		}
		GJaxbIndicatorDefinition def = new GJaxbIndicatorDefinition();
		def.setConcept(concept.startsWith("{") ? QName.valueOf(concept) : new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, concept));
		def.setName(name);
		if (o.has("expression") && !o.isNull("expression")) {
			def.setExpression(o.getString("expression"));
		}
		if (o.has("unit") && !o.isNull("unit")) {
			def.setUnit(o.getString("unit"));
		}
		try {
			def.setType(GJaxbIndicatorType.valueOf(o.optString("type", "FLOAT")));
			def.setAggregationType(GJaxbAggregationType.valueOf(o.optString("aggregationType", "CUMULATIVE")));
			def.setDefaultUncertainlyMode(GJaxbUncertainlyMode.valueOf(o.optString("defaultUncertainlyMode", "PRECISE_FIXED")));
		} catch (IllegalArgumentException e) {
			throw new Exception("indicator definition '" + name + "' has an unknown enum value: " + e.getMessage(), e);
		}
		return def;
	}
}
