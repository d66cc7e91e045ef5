/*
 * A mutable record that AudioCacheMap changes under its own lock; callers get copies through
 * read-only getters.
 */
package com.music.SunandaSharmaSongs;

/**
 * One song in the cache: the name of its file in the cache directory, whether that file is
 * downloaded, its state and the caller's progress tag.
 */
public class CacheItem
{
	public enum CacheState
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	/**
	 * The defaults describe an unknown song: no file name, not downloaded, READY, tag 0.
	 */
	String fileName = "";
	boolean downloaded;
	CacheState state = CacheState.READY;
	int progressTag;

	static CacheItem empty()
	{
		return new CacheItem();
	}

	CacheItem copy()
	{
		// All fields are plain values, so a field-by-field copy is independent of the original.
		CacheItem item = new CacheItem();
		item.fileName = fileName;
		item.downloaded = downloaded;
		item.state = state;
		item.progressTag = progressTag;
		return item;
	}

	public String getFileName()
	{
		return fileName;
	}

	public boolean isDownloaded()
	{
		return downloaded;
	}

	public CacheState getState()
	{
		return state;
	}

	public int getProgressTag()
	{
		return progressTag;
	}
}
