// Stand-in for the platform's AbstractIndicatorRangeStrategyPlugin (strategy choosing one value of an indicator): only the members this library calls.
package fr.belmerix.gind.indicators.plugin;

import java.util.List;

import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRange;

/**
 * Gives one value for an indicator value's theoric value: its precise value when set, otherwise
 * the value that the concrete strategy chooses in its ranges.
 */
public abstract class AbstractIndicatorRangeStrategyPlugin {

	/** The precise theoric value, or the value chosen in the theoric ranges; null when there is neither. */
	public Float findValidTheoricalValue(GJaxbIndicatorValueType value) {
		if (value == null || value.getTheoricValue() == null) {
			return null;
		}
		if (value.getTheoricValue().isSetPrecise()) {
			return value.getTheoricValue().getPrecise();
		}
		if (value.getTheoricValue().isSetRanges()) {
			return chooseInRanges(value.getTheoricValue().getRanges());
		}
		return null;
	}

	/** The value chosen in a non-empty list of ranges. */
	protected abstract Float chooseInRanges(List<GJaxbRange> ranges);
}
