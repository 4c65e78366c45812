/*
 * A size-bounded cache on a LinkedHashMap of timestamped buckets. On a hit, get refreshes the
 * bucket's last-use time. On a miss, it calls the loader and stores the result only when asked.
 * Eviction goes through removeEldestEntry, which LinkedHashMap consults after each put.
 */
package org.mirebex.util.datastruct;

import java.util.LinkedHashMap;
import java.util.Map;

public class MSCache<K, V> extends LinkedHashMap<K, MSCacheValueBucket<V>> {

	private int maxSize = 0;
	private static final float THRESHOLD = 0.75f;
	private final int maxLife;
	MSCacheLoader<K, V> loader = null;

	public MSCache(MSCacheLoader<K, V> loader, int size, int maxLifeInSecs) {
		// No access-order flag is passed, so entries stay in insertion order and the eldest is the
		// first one stored, however recently it was read.
		super(0, THRESHOLD);
		this.loader = loader;
		this.maxSize = size;
		this.maxLife = maxLifeInSecs * 1000;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, MSCacheValueBucket<V>> eldest) {
		// With a positive lifetime, the eldest goes only once it has been idle longer than
		// maxLife, so the map can grow past maxSize. For example, with maxLife 60000, an eldest
		// used 30 s ago stays.
		if (size() >= maxSize) {
			if (maxLife <= 0) {
				return true;
			}

			MSCacheValueBucket<V> bucket = eldest.getValue();
			if (bucket.lastTimeUsed < System.currentTimeMillis() - maxLife) {
				return true;
			}

			return false;
		} else {
			return false;
		}
	}

	public boolean isExpired(MSCacheValueBucket bucket) {
		if (bucket.lastTimeUsed < System.currentTimeMillis() - maxLife) {
			return true;
		}

		return false;
	}

	public V get(K key, Object keySupport) {
		return get(key, keySupport, false);
	}

	public V get(K key, Object keySupport, boolean store) {

		if (key == null) {
			return null;
		}

		MSCacheValueBucket<V> bucket = (MSCacheValueBucket<V>) get(key);

		if (bucket == null) {

			if (size() >= maxSize) {
				Map.Entry eldest = (Map.Entry) entrySet().iterator().next();
				// The eldest is only tested here, not removed. If it cannot go, the call returns
				// null without loading, and the actual eviction happens inside put.
				if (store) {
					if (!removeEldestEntry(eldest)) {
						return null;
					}
				}
			}

			final V value = loader.load(key, keySupport);
			bucket = new MSCacheValueBucket<V>(value);

			if (store) {
				put(key, bucket);
			}

		} else {
			bucket.lastTimeUsed = System.currentTimeMillis();
		}

		return bucket.v;
	}
}
