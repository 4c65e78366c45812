/*
 * Wraps a cached value with its creation and last-use times in epoch milliseconds.
 */
package org.mirebex.util.datastruct;

public class MSCacheValueBucket<V> {

	public V v;
	public long creationTime;
	public long lastTimeUsed;

	public MSCacheValueBucket(V v) {
		this.v = v;
		creationTime = System.currentTimeMillis();
		lastTimeUsed = System.currentTimeMillis();
	}
}
