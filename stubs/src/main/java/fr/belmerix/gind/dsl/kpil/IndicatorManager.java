// Stand-in for the platform's IndicatorManager (the indicators of a project): only the members this library calls.
package fr.belmerix.gind.dsl.kpil;

import java.util.Map;

import fr.belmerix.gind.dsl.kpil.interpretor.function.IndicatorsAnalyzer;
import fr.belmerix.gind.indicators.GJaxbIndicatorDefinition;
import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

/** The indicator definitions of a project, keyed by {@link #getId}, in definition order. */
public class IndicatorManager {

	private final Map<String, Indicator> indicators;

	public IndicatorManager(GJaxbNode project) throws Exception {
		indicators = new IndicatorsAnalyzer().parse(project);
	}

	public Map<String, Indicator> getIndicators() {
		return indicators;
	}

	/** {@code Concept:name}, e.g. "Task:cost" for concept {ns}Task and name cost. */
	public static String getId(GJaxbIndicatorDefinition def) {
		return def.getConcept().getLocalPart() + ":" + def.getName();
	}
}
