// Stand-in for the platform's GJaxbNode (generic-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.genericmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class GJaxbNode {

	private String id;
	private QName type;
	/** Bean property "extends" (a Java keyword, hence the field name). */
	private List<QName> _extends;
	private List<GJaxbProperty> property;
	private List<GJaxbStatusType> status;
	private GJaxbNode.Geolocation geolocation;
	private GJaxbNode.BrokenEdges brokenEdges;
	/** Runtime attachments (not serialised). */
	private transient Map<String, Object> userData;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public QName getType() {
		return type;
	}

	public void setType(QName type) {
		this.type = type;
	}

	public List<QName> getExtends() {
		if (_extends == null) {
			_extends = new ArrayList<>();
		}
		return _extends;
	}

	public List<GJaxbProperty> getProperty() {
		if (property == null) {
			property = new ArrayList<>();
		}
		return property;
	}

	public List<GJaxbStatusType> getStatus() {
		if (status == null) {
			status = new ArrayList<>();
		}
		return status;
	}

	public GJaxbNode.Geolocation getGeolocation() {
		return geolocation;
	}

	public void setGeolocation(GJaxbNode.Geolocation geolocation) {
		this.geolocation = geolocation;
	}

	public boolean isSetGeolocation() {
		return geolocation != null;
	}

	public GJaxbNode.BrokenEdges getBrokenEdges() {
		return brokenEdges;
	}

	public void setBrokenEdges(GJaxbNode.BrokenEdges brokenEdges) {
		this.brokenEdges = brokenEdges;
	}

	public boolean isSetBrokenEdges() {
		return brokenEdges != null;
	}

	public Object getUserData(String key) {
		return userData == null ? null : userData.get(key);
	}

	public void setUserData(String key, Object data) {
		getMapUserData().put(key, data);
	}

	/** The live user-data map (created on first use). */
	public Map<String, Object> getMapUserData() {
		if (userData == null) {
			userData = new HashMap<>();
		}
		return userData;
	}

	/** Replaces the user data by a copy of the given map, so later changes on either node stay apart. */
	public void setMapUserData(Map<String, Object> mapUserData) {
		this.userData = mapUserData == null ? null : new HashMap<>(mapUserData);
	}

	public static class Geolocation {

		private List<GJaxbNode.Geolocation.ItemView> itemView;

		public List<GJaxbNode.Geolocation.ItemView> getItemView() {
			if (itemView == null) {
				itemView = new ArrayList<>();
			}
			return itemView;
		}

		public boolean isSetItemView() {
			return itemView != null && !itemView.isEmpty();
		}

		public static class ItemView {

			private GJaxbPointType point;
			private GJaxbMultiLines multiLines;
			private GJaxbMultiPolygons multiPolygons;
			private GJaxbCircleType circle;

			public GJaxbPointType getPoint() {
				return point;
			}

			public void setPoint(GJaxbPointType point) {
				this.point = point;
			}

			public boolean isSetPoint() {
				return point != null;
			}

			public GJaxbMultiLines getMultiLines() {
				return multiLines;
			}

			public void setMultiLines(GJaxbMultiLines multiLines) {
				this.multiLines = multiLines;
			}

			public boolean isSetMultiLines() {
				return multiLines != null;
			}

			public GJaxbMultiPolygons getMultiPolygons() {
				return multiPolygons;
			}

			public void setMultiPolygons(GJaxbMultiPolygons multiPolygons) {
				this.multiPolygons = multiPolygons;
			}

			public boolean isSetMultiPolygons() {
				return multiPolygons != null;
			}

			public GJaxbCircleType getCircle() {
				return circle;
			}

			public boolean isSetCircle() {
				return circle != null;
			}
		}
	}

	public static class BrokenEdges {

		private List<GJaxbNode.BrokenEdges.BrokenEdge> brokenEdge;

		public List<GJaxbNode.BrokenEdges.BrokenEdge> getBrokenEdge() {
			if (brokenEdge == null) {
				brokenEdge = new ArrayList<>();
			}
			return brokenEdge;
		}

		public static class BrokenEdge {

			private GJaxbEdge edge;
			private String sourceId;
			private String targetId;

			public GJaxbEdge getEdge() {
				return edge;
			}

			public void setEdge(GJaxbEdge edge) {
				this.edge = edge;
			}

			public String getSourceId() {
				return sourceId;
			}

			public void setSourceId(String sourceId) {
				this.sourceId = sourceId;
			}

			public String getTargetId() {
				return targetId;
			}

			public void setTargetId(String targetId) {
				this.targetId = targetId;
			}
		}
	}
}
