// Stand-in for the platform's MetaModelsGovClient (governance meta-models client factory): only the member this library calls.
package fr.belmerix.gind.gov.meta.models.client;

import java.util.HashMap;
import java.util.Map;

import fr.belmerix.gind.gov.meta_models_gov.MetaModelsGov;

public class MetaModelsGovClient {

	private static final Map<String, MetaModelsGov> CLIENTS = new HashMap<>();

	/** The meta-models service of that address (same instance for the same address); it has no operation. */
	public static synchronized MetaModelsGov createClient(String address) {
		return CLIENTS.computeIfAbsent(address, a -> new MetaModelsGov() {
		});
	}
}
