/*
 * Called by AudioCacheMap outside its lock when an item is created or its state changes.
 */
package com.music.SunandaSharmaSongs;

/**
 * Told of each state change of a cache item, keyed by its source URI.
 */
public interface StateListener
{
	void onStateChanged(String key, CacheItem.CacheState state);
}
