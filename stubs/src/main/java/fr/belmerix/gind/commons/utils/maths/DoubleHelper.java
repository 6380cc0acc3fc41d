// Stand-in for the platform's DoubleHelper (common utilities): only the members this library calls.
package fr.belmerix.gind.commons.utils.maths;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DoubleHelper {

	/** Rounds half up to 2 decimals, e.g. 0.456 gives 0.46. NaN and infinities are returned as is. */
	public static double formatWith2Decimal(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}
}
