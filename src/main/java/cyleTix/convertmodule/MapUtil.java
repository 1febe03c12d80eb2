/*
 * Copies a map's entries into a new list sorted by value in descending order; the map itself is
 * left unchanged.
 */
package cyleTix.convertmodule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapUtil {
	private MapUtil() {}

	/**
	 * The entries of the map, largest value first.
	 */
	public static <K, V extends Comparable<? super V>> List<Map.Entry<K, V>> sortByValue(Map<K, V> map) {
		List<Map.Entry<K, V>> entries = new ArrayList<>(map.entrySet());
		entries.sort(Map.Entry.<K, V>comparingByValue().reversed());
		return entries;
	}
}
