package com.j256.ormlite.dao;

/**
 * A class for caching of objects.
 */
public interface ObjectCache {

	/**
	 * Get data from the cache.
	 */
	public <T, ID> T get(Class<T> clazz, ID id);

	/**
	 * Add data to the cache.
	 */
	public <T, ID> void put(Class<T> clazz, ID id, T data);

	/**
	 * Remove an item from the cache.
	 */
	public <T, ID> void remove(Class<T> clazz, ID id);

	/**
	 * Clear all of an item from the cache based on the class.
	 */
	public <T> void clear(Class<T> clazz);
}
