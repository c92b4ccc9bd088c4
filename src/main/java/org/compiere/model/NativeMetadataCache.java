/*
 * Caches loaded values per key and keeps a generation counter that every clear increments, so a
 * load that began before a clear does not publish its result afterwards. getOrLoad checks the
 * cache under the lock, runs the loader outside it, then checks again and stores the value only if
 * the generation is unchanged and the predicate accepts it.
 */
package org.compiere.model;

import java.util.function.Predicate;
import java.util.function.Supplier;

import org.compiere.util.CCache;

/**
 * Thread-safe cache whose loader publishes only values not invalidated during the load.
 */
final class NativeMetadataCache<K, V> extends CCache<K, V>
{
	private static final long serialVersionUID = 1L;

	NativeMetadataCache(String name, int initialCapacity)
	{
		super(name, initialCapacity);
	}

	V getOrLoad(K key, Supplier<V> loader, Predicate<V> cacheable)
	{
		long startingGeneration;
		synchronized(this)
		{
			V cached = super.get(key);
			if (cached != null)
				return cached;
			// Read under the same lock as the miss, so any clear that runs while the loader
			// executes shows up as a changed generation.
			startingGeneration = generation;
			activeLoads++;
		}
		try
		{
			V loaded = loader.get();
			synchronized(this)
			{
				V cached = super.get(key);
				if (cached != null)
					return cached;
				if (loaded != null && cacheable.test(loaded)
					&& startingGeneration == generation)
				{
					super.put(key, loaded);
					// Remove if a clear interleaved with the insertion.
					if (startingGeneration != generation)
						super.remove(key);
				}
				return loaded;
			}
		}
		finally
		{
			synchronized(this)
			{
				activeLoads--;
			}
		}
	}

	private long generation;
	private int activeLoads;

	@Override
	public synchronized void clear()
	{
		generation++;
		super.clear();
	}

	@Override
	public synchronized int reset()
	{
		return super.reset();
	}

	@Override
	public synchronized int size()
	{
		return super.size() + activeLoads;
	}
}
