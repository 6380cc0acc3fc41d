// Stand-in for the platform's ModelsGovClient (governance models client factory): only the member this library calls.
package fr.belmerix.gind.gov.models.client;

import java.util.HashMap;
import java.util.Map;

import fr.belmerix.gind.gov.core.service.GovStore;
import fr.belmerix.gind.gov.models.service.ModelsGovImpl;
import fr.belmerix.gind.gov.models_gov.ModelsGov;

public class ModelsGovClient {

	private static final Map<String, ModelsGov> CLIENTS = new HashMap<>();

	/** The models service of that address (same instance for the same address), sharing its governance store. */
	public static synchronized ModelsGov createClient(String address) {
		return CLIENTS.computeIfAbsent(address, a -> new ModelsGovImpl(GovStore.forAddress(a)));
	}
}
