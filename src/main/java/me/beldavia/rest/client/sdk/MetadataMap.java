/*
 * Multimap stored as an insertion-ordered LinkedHashMap from each key to a list of values. add
 * creates the list on first use, putSingle replaces every value for a key with one, and getFirst
 * returns null for a missing or empty list.
 */
package me.beldavia.rest.client.sdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MetadataMap<K, V> extends LinkedHashMap<K, List<V>> implements MultivaluedMap<K, V> {

	private static final long serialVersionUID = 1L;

	public void add(K key, V value) {
		List<V> list = get(key);
		if (list == null) {
			list = new ArrayList<V>();
			put(key, list);
		}
		list.add(value);
	}

	/**
	 * Skips the value if an equal one is already listed for the key. Duplicates added earlier
	 * through add stay.
	 */
	public void addNoDuplicateValue(K key, V value) {
		List<V> list = get(key);
		if (list == null || !list.contains(value)) {
			add(key, value);
		}
	}

	public V getFirst(K key) {
		List<V> list = get(key);
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	public void putSingle(K key, V value) {
		List<V> list = new ArrayList<V>();
		list.add(value);
		put(key, list);
	}
}
