/*
 * Supplies the value for a cache miss from the key and an extra argument.
 */
package org.mirebex.util.datastruct;

public interface MSCacheLoader<K, V> {

	public V load(final K key, final Object keySupport);
}
