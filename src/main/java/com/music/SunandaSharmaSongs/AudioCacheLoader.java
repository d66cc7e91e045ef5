/*
 * Runs on an IntentService worker thread. It reads a saved cache file into a fresh map and
 * registers that map with AudioCacheService on success. It then broadcasts LOADED, FILE_NOT_FOUND
 * or ERROR locally, echoing the file name and the caller's merge flag.
 */
package com.music.SunandaSharmaSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's private file FILENAME into a new cache map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	/**
	 * Throws FileNotFoundException when there is no such file.
	 */
	static AudioCacheMap load(Context context, String cacheFileName) throws IOException
	{
		// A fresh map with the default size and no delete callback. Reading more lines than that
		// size evicts the earliest items and deletes their files.
		AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
			new FileInputStream(context.getFileStreamPath(cacheFileName)), StandardCharsets.UTF_8)))
		{
			cacheMap.readFrom(in);
		}
		return cacheMap;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String cacheFileName = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.FILENAME");
		String action;
		try
		{
			// The map is registered only after the whole file has been read. A bad line throws
			// IOException and leaves any registered map as it was.
			AudioCacheService.registerCacheMap(cacheFileName, load(this, cacheFileName));
			action = "com.music.SunandaSharmaSongs.AudioCacheLoader.broadcast.LOADED";
		}
		catch (FileNotFoundException x)
		{
			// FileNotFoundException is an IOException, so it is caught first to tell a missing
			// file from a bad one.
			action = "com.music.SunandaSharmaSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		catch (IOException x)
		{
			action = "com.music.SunandaSharmaSongs.AudioCacheLoader.broadcast.ERROR";
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.music.SunandaSharmaSongs.extra.FILENAME", cacheFileName);
		// The merge flag is passed through untouched for whoever handles the broadcast.
		result.putExtra("com.music.SunandaSharmaSongs.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("com.music.SunandaSharmaSongs.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
