// Stand-in for the platform's HumanTaskClient (human-task client factory): only the member this library calls.
package fr.belmerix.gind.humantask.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fr.belmerix.gind.humantask.Humantask;
import fr.belmerix.gind.humantask.InMemoryHumantask;

public class HumanTaskClient {

	private static final Map<String, InMemoryHumantask> SERVICES = new ConcurrentHashMap<String, InMemoryHumantask>();

	/**
	 * The service reached at {@code address}: one in-memory service per address, shared by every
	 * caller. A null or blank address gives null (no human-task service configured).
	 */
	public static Humantask createClient(String address) {
		if (address == null || address.isBlank()) {
			return null;
		}
		return SERVICES.computeIfAbsent(address, a -> new InMemoryHumantask());
	}
}
