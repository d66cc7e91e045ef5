/*
 * Cache operations that a bound caller invokes on the service, each keyed by a song's source URI.
 */
package com.music.SunandaSharmaSongs;

/**
 * What a bound caller asks of the audio cache, through the service that LocalBinder hands back.
 */
public interface AudioCacheControl
{
	boolean isCached(String fromUri);

	String getFileName(String fromUri);

	String getFilePath(String fromUri);

	boolean deleteCacheFile(String fromUri);

	void setItemState(String fromUri, CacheItem.CacheState state);

	void setItemDownloaded(String fromUri, boolean downloaded);

	void setItemProgress(String fromUri, int progressTag);

	void setItemProgressState(String fromUri, int progressTag, CacheItem.CacheState state);

	/**
	 * Returns whether a download was started; the tests show an empty URI gives false.
	 */
	boolean download(String fromUri);
}
