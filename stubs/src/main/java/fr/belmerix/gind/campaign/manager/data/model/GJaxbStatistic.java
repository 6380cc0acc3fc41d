// Stand-in for the platform's GJaxbStatistic (campaign-manager data class): only the members this library calls.
package fr.belmerix.gind.campaign.manager.data.model;

import java.util.ArrayList;
import java.util.List;

public class GJaxbStatistic {

	private List<GJaxbStatistic.StatisticMetric> statisticMetric;

	public List<GJaxbStatistic.StatisticMetric> getStatisticMetric() {
		if (statisticMetric == null) {
			statisticMetric = new ArrayList<GJaxbStatistic.StatisticMetric>();
		}
		return statisticMetric;
	}

	public static class StatisticMetric {

		private String name;
		private Float min;
		private Float max;
		private Float average;
		private String unit;

		public String getName() {
			return name;
		}

		public void setName(String value) {
			this.name = value;
		}

		public Float getMin() {
			return min;
		}

		public void setMin(Float value) {
			this.min = value;
		}

		public boolean isSetMin() {
			return min != null;
		}

		public Float getMax() {
			return max;
		}

		public void setMax(Float value) {
			this.max = value;
		}

		public boolean isSetMax() {
			return max != null;
		}

		public Float getAverage() {
			return average;
		}

		public void setAverage(Float value) {
			this.average = value;
		}

		public boolean isSetAverage() {
			return average != null;
		}

		/**
		 * Unit can be set but has no getter in this stub, so it cannot be read back. A
		 * JAXB-generated class provides both.
		 */
		public void setUnit(String value) {
			this.unit = value;
		}
	}
}
