package me.beldavia.rest.client.sdk;

import java.util.List;
import java.util.Map;

/**
 * <p>Extension of {@link Map <K, List<V>>} that provides extended functionality
 * for managing collections of entries with values stored as multivalued lists.
 * </p>
 */
public interface MultivaluedMap<K, V> extends Map<K, List<V>> {

	/**
	 * Add the specified value to the list of values associated with the key.
	 * 
	 * @param key the key.
	 * @param value the value to add.
	 */
    public void add(K key, V value);

    /**
     * Add the specified value to the list of values associated with the key.
     * If there is already the same value, this method do nothing.
     * 
     * @param key the key.
     * @param value the value to add.
     */
    public void addNoDuplicateValue(K key, V value);
    
    /**
     * Return the first value associated with the key.
     * 
     * @param key the key of the value to be returned.
     * @return the first value associated with the key.
     */
    public V getFirst(K key);

    /**
	 * Clear the list of values associated with a single key and add a single
	 * value to the list.
	 * 
	 * @param key   the key.
	 * @param value the single value that is to be added to the key's
	 *              newly cleared list of values.
	 */
    public void putSingle(K key, V value);
}
