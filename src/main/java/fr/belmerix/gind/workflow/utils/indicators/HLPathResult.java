/*
 * Holds one path through a process graph, as an ordered list of nodes, together with the indicator
 * values computed for it, and prints both as one line of text.
 */
package fr.belmerix.gind.workflow.utils.indicators;

import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.AbstractProcessGraphModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HLPathResult {
	private Map<String, GJaxbIndicatorValueType> indicators = new HashMap<String, GJaxbIndicatorValueType>();
	private List<AbstractProcessGraphModel<?>> path = new ArrayList<AbstractProcessGraphModel<?>>();

	/**
	 * Returns the live map, not a copy, so callers fill it in place.
	 */
	public Map<String, GJaxbIndicatorValueType> getIndicators() {
		return indicators;
	}

	public List<AbstractProcessGraphModel<?>> getPath() {
		return path;
	}

	@Override
	public String toString() {
		StringBuffer res = new StringBuffer();
		res.append("indicators: " + Indicator.printIndicatorsValuesMap(indicators));
		res.append("path: ");
		// For nodes A and B this builds "path: A -> B -> ", which the step below trims to "path: A
		// -> B".
		path.forEach(n -> res.append(n.getName() + " -> "));
		String text = res.toString();
		// strip the trailing separator left by the last node
		if (!path.isEmpty()) {
			text = text.substring(0, text.length() - " -> ".length());
		}
		return text + "\n";
	}
}
