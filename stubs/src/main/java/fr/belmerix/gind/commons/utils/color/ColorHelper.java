// Stand-in for the platform's ColorHelper (common utilities): only the members this library calls.
package fr.belmerix.gind.commons.utils.color;

import java.awt.Color;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ColorHelper {

	private static final Map<String, String> DARKER = new ConcurrentHashMap<>();
	private static final Map<String, String> BRIGHTER = new ConcurrentHashMap<>();

	/** A dark css colour ("#rrggbb") that stays the same for a given key. */
	public static String getDarkerColorCache(String key) {
		return DARKER.computeIfAbsent(String.valueOf(key), k -> color(k, 0.75f, 0.45f));
	}

	/** A bright css colour ("#rrggbb") that stays the same for a given key. */
	public static String getBrigtherColorCache(String key) {
		return BRIGHTER.computeIfAbsent(String.valueOf(key), k -> color(k, 0.55f, 0.95f));
	}

	/** The hue comes from the key's hash, so a key always gets the same colour. */
	private static String color(String key, float saturation, float brightness) {
		float hue = Math.floorMod(key.hashCode() * 2654435761L, 360L) / 360f;
		Color c = Color.getHSBColor(hue, saturation, brightness);
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}
}
