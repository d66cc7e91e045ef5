/*
 * Runs in the foreground on an IntentService worker thread for SET_DOWNLOADED requests. It marks
 * the key as downloaded under the path's file name in the named cache's live map, its saved file
 * or a new map. It saves that map to the file and broadcasts SAVED or ERROR carrying all the
 * request's extras.
 */
package com.music.SunandaSharmaSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records in a cache file other than the current one that KEY is downloaded at PATH.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other action is ignored and nothing is broadcast.
		if(! "com.music.SunandaSharmaSongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;

		String cacheFileName = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.KEY");
		String path = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.PATH");
		String action = "com.music.SunandaSharmaSongs.AudioCacheUpdater.broadcast.ERROR";
		try
		{
			// The registered map when there is one, else the file, else a new map
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFileName);
			if(cacheMap == null)
			{
				try
				{
					cacheMap = AudioCacheLoader.load(this, cacheFileName);
				}
				catch (FileNotFoundException x)
				{
					cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// Only the name is kept, because the map joins it with its cache directory. Each of
			// the three setters takes the lock separately, so a reader may see the name before the
			// state.
			cacheMap.setFileName(key, new File(path).getName());
			cacheMap.setDownloaded(key, true);
			cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.save(this, cacheFileName, cacheMap);
			action = "com.music.SunandaSharmaSongs.AudioCacheUpdater.broadcast.SAVED";
		}
		catch (IOException x) {}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
