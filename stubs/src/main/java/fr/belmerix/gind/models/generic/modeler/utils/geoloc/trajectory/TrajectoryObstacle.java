// Stand-in for the platform's TrajectoryObstacle (geolocation utilities): only the members this library calls.
package fr.belmerix.gind.models.generic.modeler.utils.geoloc.trajectory;

import java.util.ArrayList;
import java.util.List;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.utils.GeometryHelper;

/**
 * The area of an asset that a trajectory goes around: the first polygon (or circle) of the
 * node's geolocation.
 */
public class TrajectoryObstacle {

	private final Polygon area;

	private TrajectoryObstacle(Polygon area) {
		this.area = area;
	}

	/** The obstacle of the node; without any area its outline is empty. */
	public static TrajectoryObstacle fromNode(GJaxbNode node) {
		for (Geometry g : GeometryHelper.getInstance().extractGeometryFromGJaxbNode(node)) {
			if (g instanceof Polygon polygon) {
				return new TrajectoryObstacle(polygon);
			}
		}
		return new TrajectoryObstacle(null);
	}

	/** The corners of the area's outer ring as {longitude, latitude}, without repeating the first one at the end. */
	public List<double[]> outline() {
		List<double[]> corners = new ArrayList<>();
		if (area == null) {
			return corners;
		}
		Coordinate[] ring = area.getExteriorRing().getCoordinates();
		for (int i = 0; i < ring.length - 1; i++) {
			corners.add(new double[] { ring[i].x, ring[i].y });
		}
		return corners;
	}
}
