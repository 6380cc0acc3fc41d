// Stand-in for the platform's GJaxbSimulationOutputByContextAndPartners (simulation-results data class): only the members this library calls.
package fr.belmerix.gind.models.process.simulation.results;

import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbMultiLines;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import java.util.ArrayList;
import java.util.List;
import javax.xml.namespace.QName;

/**
 * Holds two lists, impacted assets and actors used, whose entries nest further holders for a
 * point, indicator totals, per-task entries and routes. Each list getter creates an empty list on
 * its first call and returns that same list afterwards, so callers fill it by adding to what it
 * returns, since no list setter exists here. Several setters, such as setAssetName, have no
 * matching getter, so those values cannot be read back from this stub.
 */
public class GJaxbSimulationOutputByContextAndPartners {

	private List<GJaxbSimulationOutputByContextAndPartners.ImpactedAsset> impactedAsset;
	private List<GJaxbSimulationOutputByContextAndPartners.ActorsUsed> actorsUsed;

	public List<GJaxbSimulationOutputByContextAndPartners.ImpactedAsset> getImpactedAsset() {
		if (impactedAsset == null) {
			impactedAsset = new ArrayList<GJaxbSimulationOutputByContextAndPartners.ImpactedAsset>();
		}
		return impactedAsset;
	}

	public List<GJaxbSimulationOutputByContextAndPartners.ActorsUsed> getActorsUsed() {
		if (actorsUsed == null) {
			actorsUsed = new ArrayList<GJaxbSimulationOutputByContextAndPartners.ActorsUsed>();
		}
		return actorsUsed;
	}

	public static class ImpactedAsset {

		private String assetId;
		private String assetName;
		private String assetColor;
		private GJaxbSimulationOutputByContextAndPartners.ImpactedAsset.AssetPoint assetPoint;

		public String getAssetId() {
			return assetId;
		}

		public void setAssetId(String value) {
			this.assetId = value;
		}

		public void setAssetName(String value) {
			this.assetName = value;
		}

		public void setAssetColor(String value) {
			this.assetColor = value;
		}

		public GJaxbSimulationOutputByContextAndPartners.ImpactedAsset.AssetPoint getAssetPoint() {
			return assetPoint;
		}

		public void setAssetPoint(GJaxbSimulationOutputByContextAndPartners.ImpactedAsset.AssetPoint value) {
			this.assetPoint = value;
		}

		public static class AssetPoint {

			private GJaxbPointType point;

			public GJaxbPointType getPoint() {
				return point;
			}

			public void setPoint(GJaxbPointType value) {
				this.point = value;
			}
		}
	}

	public static class ActorsUsed {

		private String actorId;
		private String actorName;
		private String actorColor;
		private String actorPicture;
		private QName actorType;
		private boolean isVolunteer;
		private GJaxbSimulationOutputByContextAndPartners.ActorsUsed.ActorPoint actorPoint;
		private List<GJaxbSimulationOutputByContextAndPartners.ActorsUsed.TotalIndicator> totalIndicator;
		private List<GJaxbSimulationOutputByContextAndPartners.ActorsUsed.ByTasks> byTasks;

		public String getActorId() {
			return actorId;
		}

		public void setActorId(String value) {
			this.actorId = value;
		}

		public void setActorName(String value) {
			this.actorName = value;
		}

		public void setActorColor(String value) {
			this.actorColor = value;
		}

		public void setActorPicture(String value) {
			this.actorPicture = value;
		}

		public void setActorType(QName value) {
			this.actorType = value;
		}

		public void setIsVolunteer(boolean value) {
			this.isVolunteer = value;
		}

		public GJaxbSimulationOutputByContextAndPartners.ActorsUsed.ActorPoint getActorPoint() {
			return actorPoint;
		}

		public void setActorPoint(GJaxbSimulationOutputByContextAndPartners.ActorsUsed.ActorPoint value) {
			this.actorPoint = value;
		}

		public List<GJaxbSimulationOutputByContextAndPartners.ActorsUsed.TotalIndicator> getTotalIndicator() {
			if (totalIndicator == null) {
				totalIndicator = new ArrayList<GJaxbSimulationOutputByContextAndPartners.ActorsUsed.TotalIndicator>();
			}
			return totalIndicator;
		}

		public List<GJaxbSimulationOutputByContextAndPartners.ActorsUsed.ByTasks> getByTasks() {
			if (byTasks == null) {
				byTasks = new ArrayList<GJaxbSimulationOutputByContextAndPartners.ActorsUsed.ByTasks>();
			}
			return byTasks;
		}

		public static class ActorPoint {

			private GJaxbPointType point;

			public void setPoint(GJaxbPointType value) {
				this.point = value;
			}
		}

		public static class TotalIndicator {

			private String indicatorName;
			private GJaxbIndicatorValueType indicatorValue;

			public String getIndicatorName() {
				return indicatorName;
			}

			public void setIndicatorName(String value) {
				this.indicatorName = value;
			}

			public GJaxbIndicatorValueType getIndicatorValue() {
				return indicatorValue;
			}

			public void setIndicatorValue(GJaxbIndicatorValueType value) {
				this.indicatorValue = value;
			}
		}

		public static class ByTasks {

			private String taskId;
			private String taskName;
			private GJaxbSimulationOutputByContextAndPartners.ActorsUsed.ByTasks.ExpectedRoute expectedRoute;

			public void setTaskId(String value) {
				this.taskId = value;
			}

			public void setTaskName(String value) {
				this.taskName = value;
			}

			public GJaxbSimulationOutputByContextAndPartners.ActorsUsed.ByTasks.ExpectedRoute getExpectedRoute() {
				return expectedRoute;
			}

			public void setExpectedRoute(GJaxbSimulationOutputByContextAndPartners.ActorsUsed.ByTasks.ExpectedRoute value) {
				this.expectedRoute = value;
			}

			public static class ExpectedRoute {

				private GJaxbMultiLines multiLines;

				public void setMultiLines(GJaxbMultiLines value) {
					this.multiLines = value;
				}
			}
		}
	}
}
