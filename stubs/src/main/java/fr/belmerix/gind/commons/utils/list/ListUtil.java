// Stand-in for the platform's ListUtil (common utilities): only the members this library calls.
package fr.belmerix.gind.commons.utils.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class ListUtil {

	/** A new list without equal duplicates, the first occurrence kept in order. */
	public static <T> List<T> deleteDuplicate(List<T> list) {
		if (list == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(new LinkedHashSet<>(list));
	}

	/** A new list holding a followed by b (a null list counts as empty). */
	public static <T> List<T> concat(List<T> a, List<T> b) {
		List<T> res = new ArrayList<>();
		if (a != null) {
			res.addAll(a);
		}
		if (b != null) {
			res.addAll(b);
		}
		return res;
	}
}
