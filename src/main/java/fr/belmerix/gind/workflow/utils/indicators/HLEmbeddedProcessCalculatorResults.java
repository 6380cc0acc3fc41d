/*
 * Holds the per-path indicator results of an embedded process calculation and reduces them to one
 * simulated value per indicator. The path list is handed out mutably through its getter, so a
 * caller fills it and the selectors below read it. Four selectors each scan every path for one
 * extreme of the first range, which is the greatest or smallest min or max, and skip paths that
 * lack the indicator. The two combiners pair two selectors into a single range, or into a precise
 * value when both bounds match.
 */
package fr.belmerix.gind.workflow.utils.indicators;

import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRange;
import fr.belmerix.gind.modeler.genericmodel.GJaxbSimulatedValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class HLEmbeddedProcessCalculatorResults {

	/**
	 * For each indicator it holds, a path is expected to carry a simulated value with at least one
	 * range; only the range at index 0 is ever read.
	 */
	List<HLPathResult> allPaths = new ArrayList<>();

	public List<HLPathResult> getAllPaths() {
		return allPaths;
	}

	/**
	 * Returns the path whose first-range min is greatest, or null if no path has the indicator.
	 * The strict > keeps the earliest path on ties, so mins 3, 5, 5 select the second path.
	 */
	public HLPathResult getMaxMinPath(String indicatorName) {
		HLPathResult res = null;
		Float min = null;
		for (HLPathResult pr : allPaths) {
			GJaxbIndicatorValueType val = pr.getIndicators().get(indicatorName);
			if (val != null && min == null) {
				min = val.getSimulatedValue().getRanges().get(0).getMin();
				res = pr;
			}

			if (min != null && val != null && val.getSimulatedValue().getRanges().get(0).getMin() > min) {
				res = pr;
				min = val.getSimulatedValue().getRanges().get(0).getMin();
			}
		}
		return res;
	}

	/**
	 * Returns the path with the greatest first-range max, or null when no path has the indicator.
	 * The >= makes the latest path win ties, so maxes 7, 9, 9 select the third path.
	 */
	public HLPathResult getMaxMaxPath(String indicatorName) {
		HLPathResult res = null;
		Float max = null;
		for (HLPathResult pr : allPaths) {
			GJaxbIndicatorValueType val = pr.getIndicators().get(indicatorName);
			if (val != null && max == null) {
				max = val.getSimulatedValue().getRanges().get(0).getMax();
				res = pr;
			}

			if (max != null && val != null && val.getSimulatedValue().getRanges().get(0).getMax() >= max) {
				res = pr;
				max = val.getSimulatedValue().getRanges().get(0).getMax();
			}
		}
		return res;
	}

	/**
	 * Builds a range from the greatest min to the greatest max, which may come from different
	 * paths. Example: 3 and 9 give [3, 9]; 4 and 4 give precise 4; no path carrying the indicator
	 * gives a value with neither precise nor ranges set.
	 */
	public GJaxbSimulatedValue getMaxMin_MaxMax(String indicatorName) {
		GJaxbSimulatedValue th = new GJaxbSimulatedValue();
		HLPathResult maxMinPath = this.getMaxMinPath(indicatorName);
		HLPathResult maxMaxPath = this.getMaxMaxPath(indicatorName);
		Float maxMin = null;
		Float maxMax = null;
		if (maxMinPath != null) {
			if (maxMinPath.getIndicators().get(indicatorName) != null) {
				maxMin = maxMinPath.getIndicators().get(indicatorName).getSimulatedValue().getRanges().get(0).getMin();
			}
		}

		if (maxMaxPath != null) {
			if (maxMaxPath.getIndicators().get(indicatorName) != null) {
				maxMax = maxMaxPath.getIndicators().get(indicatorName).getSimulatedValue().getRanges().get(0).getMax();
			}
		}

		if (!Objects.equals(maxMin, maxMax)) {
			th.getRanges().add(new GJaxbRange());
			th.getRanges().get(0).setMin(maxMin);
			th.getRanges().get(0).setMax(maxMax);
		} else {
			th.setPrecise(maxMin);
		}
		return th;
	}

	/**
	 * Builds a range from the smallest min to the smallest max, which may come from different
	 * paths. Mins 3 and 5 with maxes 7 and 9 give [3, 7]. Equal bounds give a precise value, and
	 * when no path has the indicator, precise is set to null.
	 */
	public GJaxbSimulatedValue getMinMin_MinMax(String indicatorName) {
		GJaxbSimulatedValue th = new GJaxbSimulatedValue();
		HLPathResult minMinPath = this.getMinMinPath(indicatorName);
		HLPathResult minMaxPath = this.getMinMaxPath(indicatorName);
		Float minMin = null;
		Float minMax = null;
		if (minMinPath != null) {
			if (minMinPath.getIndicators().get(indicatorName) != null) {
				minMin = minMinPath.getIndicators().get(indicatorName).getSimulatedValue().getRanges().get(0).getMin();
			}
		}

		if (minMaxPath != null) {
			if (minMaxPath.getIndicators().get(indicatorName) != null) {
				minMax = minMaxPath.getIndicators().get(indicatorName).getSimulatedValue().getRanges().get(0).getMax();
			}
		}

		if (!Objects.equals(minMin, minMax)) {
			th.getRanges().add(new GJaxbRange());
			th.getRanges().get(0).setMin(minMin);
			th.getRanges().get(0).setMax(minMax);
		} else {
			th.setPrecise(minMin);
		}
		return th;
	}

	/**
	 * Returns the path with the smallest first-range min; <= lets the latest of equal mins win. On
	 * the first matching path both branches run, and the second only reassigns the same values.
	 */
	public HLPathResult getMinMinPath(String indicatorName) {
		HLPathResult res = null;
		Float min = null;
		for (HLPathResult pr : allPaths) {
			GJaxbIndicatorValueType val = pr.getIndicators().get(indicatorName);
			if (val != null && min == null) {
				min = val.getSimulatedValue().getRanges().get(0).getMin();
				res = pr;
			}

			if (val != null) {
				if (val.getSimulatedValue().getRanges().get(0).getMin() <= min) {
					res = pr;
					min = val.getSimulatedValue().getRanges().get(0).getMin();
				}
			}
		}
		return res;
	}

	/**
	 * Returns the path with the smallest first-range max; the strict < keeps the earliest of equal
	 * maxes, so maxes 9, 7, 7 select the second path.
	 */
	public HLPathResult getMinMaxPath(String indicatorName) {
		HLPathResult res = null;
		Float max = null;
		for (HLPathResult pr : allPaths) {
			GJaxbIndicatorValueType val = pr.getIndicators().get(indicatorName);
			if (val != null && max == null) {
				max = val.getSimulatedValue().getRanges().get(0).getMax();
				res = pr;
			}

			if (val != null) {
				if (val.getSimulatedValue().getRanges().get(0).getMax() < max) {
					res = pr;
					max = val.getSimulatedValue().getRanges().get(0).getMax();
				}
			}
		}
		return res;
	}

}
