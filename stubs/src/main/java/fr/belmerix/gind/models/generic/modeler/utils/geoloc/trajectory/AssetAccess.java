// Stand-in for the platform's AssetAccess (geolocation utilities): only the members this library calls.
package fr.belmerix.gind.models.generic.modeler.utils.geoloc.trajectory;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

/**
 * Whether an asset's area can be entered: "Open" (anyone may go in), "Closed" (no way in) or
 * "Unknown". This stand-in reads the asset's own "access" property (any case), so the
 * collaboration and knowledge space do not change the answer.
 */
public class AssetAccess {

	private static final String OPEN = "Open";
	private static final String CLOSED = "Closed";
	private static final String UNKNOWN = "Unknown";

	public static String of(GJaxbNode asset, String collaborationName, String knowledgeSpaceName) {
		if (asset == null) {
			return UNKNOWN;
		}
		GJaxbProperty access = GenericModelHelper.findProperty("access", asset.getProperty());
		if (access == null || access.getValue() == null) {
			return UNKNOWN;
		}
		String value = access.getValue().trim();
		if (OPEN.equalsIgnoreCase(value)) {
			return OPEN;
		}
		if (CLOSED.equalsIgnoreCase(value)) {
			return CLOSED;
		}
		return UNKNOWN;
	}
}
