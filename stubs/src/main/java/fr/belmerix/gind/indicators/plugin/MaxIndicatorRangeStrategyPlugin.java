// Stand-in for the platform's MaxIndicatorRangeStrategyPlugin (range strategy taking the largest value).
package fr.belmerix.gind.indicators.plugin;

import java.util.List;

import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRange;

/** Chooses the largest max of the ranges. */
public class MaxIndicatorRangeStrategyPlugin extends AbstractIndicatorRangeStrategyPlugin {

	@Override
	protected Float chooseInRanges(List<GJaxbRange> ranges) {
		return Indicator.getMaxValueInRanges(ranges);
	}
}
