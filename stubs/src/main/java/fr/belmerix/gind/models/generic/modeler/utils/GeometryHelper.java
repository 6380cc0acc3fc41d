// Stand-in for the platform's GeometryHelper (generic-model utilities): only the members this library calls.
package fr.belmerix.gind.models.generic.modeler.utils;

import java.util.ArrayList;
import java.util.List;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.util.GeometricShapeFactory;

import fr.belmerix.gind.modeler.genericmodel.GJaxbCircleType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbMultiLines;
import fr.belmerix.gind.modeler.genericmodel.GJaxbMultiPolygons;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;

/**
 * JTS geometries of a node's geolocation, with x = longitude and y = latitude (degrees).
 */
public class GeometryHelper {

	private static final GeometryHelper INSTANCE = new GeometryHelper();

	/** Metres in one degree of latitude. */
	private static final double METRES_PER_DEGREE = 111_320.0;

	private final GeometryFactory factory = new GeometryFactory();

	public static GeometryHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * One geometry per shape, in item-view order: a Point per point, a LineString per line, a
	 * Polygon per polygon (its ring closed if needed) and a Polygon of 32 sides per circle (its
	 * radius in metres; a Point at the centre without radius). A line or polygon with too few
	 * points gives a Point or LineString. Empty list when the node has no geolocation.
	 */
	public List<Geometry> extractGeometryFromGJaxbNode(GJaxbNode node) {
		List<Geometry> geometries = new ArrayList<>();
		if (node == null || !node.isSetGeolocation()) {
			return geometries;
		}
		for (GJaxbNode.Geolocation.ItemView view : node.getGeolocation().getItemView()) {
			if (view.isSetPoint()) {
				geometries.add(factory.createPoint(coordinate(view.getPoint())));
			}
			if (view.isSetMultiLines()) {
				for (GJaxbMultiLines.Line line : view.getMultiLines().getLine()) {
					Geometry g = open(line.getPoint());
					if (g != null) {
						geometries.add(g);
					}
				}
			}
			if (view.isSetMultiPolygons()) {
				for (GJaxbMultiPolygons.Polygon polygon : view.getMultiPolygons().getPolygon()) {
					Geometry g = polygon(polygon.getPoint());
					if (g != null) {
						geometries.add(g);
					}
				}
			}
			if (view.isSetCircle()) {
				Geometry g = circle(view.getCircle());
				if (g != null) {
					geometries.add(g);
				}
			}
		}
		return geometries;
	}

	/**
	 * True if the node has at least one geometry, and every geometry is valid with its
	 * coordinates within latitude [-90, 90] and longitude [-180, 180].
	 */
	public boolean hasValidGeoLocation(GJaxbNode node) {
		List<Geometry> geometries = extractGeometryFromGJaxbNode(node);
		if (geometries.isEmpty()) {
			return false;
		}
		for (Geometry g : geometries) {
			if (g.isEmpty() || !g.isValid()) {
				return false;
			}
			for (Coordinate c : g.getCoordinates()) {
				if (Double.isNaN(c.x) || Double.isNaN(c.y) || Math.abs(c.y) > 90 || Math.abs(c.x) > 180) {
					return false;
				}
			}
		}
		return true;
	}

	private static Coordinate coordinate(GJaxbPointType point) {
		return new Coordinate(point.getLongitude(), point.getLatitude());
	}

	private Geometry open(List<GJaxbPointType> points) {
		if (points.isEmpty()) {
			return null;
		}
		if (points.size() == 1) {
			return factory.createPoint(coordinate(points.get(0)));
		}
		return factory.createLineString(points.stream().map(GeometryHelper::coordinate).toArray(Coordinate[]::new));
	}

	private Geometry polygon(List<GJaxbPointType> points) {
		List<Coordinate> ring = new ArrayList<>(points.stream().map(GeometryHelper::coordinate).toList());
		if (ring.size() > 1 && ring.get(0).equals2D(ring.get(ring.size() - 1))) {
			ring.remove(ring.size() - 1);
		}
		if (ring.size() < 3) {
			return open(points);
		}
		ring.add(new Coordinate(ring.get(0)));
		return factory.createPolygon(factory.createLinearRing(ring.toArray(new Coordinate[0])), null);
	}

	private Geometry circle(GJaxbCircleType circle) {
		if (circle.getCenter() == null) {
			return null;
		}
		Coordinate center = coordinate(circle.getCenter());
		Double radius = circle.getCircleDefinition() != null ? circle.getCircleDefinition().getRadius() : null;
		if (radius == null || radius <= 0) {
			return factory.createPoint(center);
		}
		double dLat = radius / METRES_PER_DEGREE;
		double dLon = radius / (METRES_PER_DEGREE * Math.max(Math.cos(Math.toRadians(center.y)), 1e-6));
		GeometricShapeFactory shapes = new GeometricShapeFactory(factory);
		shapes.setNumPoints(32);
		shapes.setCentre(center);
		shapes.setWidth(2 * dLon);
		shapes.setHeight(2 * dLat);
		return shapes.createEllipse();
	}
}
