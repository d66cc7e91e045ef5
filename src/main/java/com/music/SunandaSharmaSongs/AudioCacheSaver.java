/*
 * Runs in the foreground on an IntentService worker thread. It takes the map AudioCacheService
 * registered under the requested name, writes it to a temporary file beside the target and renames
 * that into place. It then broadcasts SAVED or ERROR with the file name. AudioCacheUpdater calls
 * save directly as well.
 */
package com.music.SunandaSharmaSongs;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * Services started with startForegroundService go to the foreground at once, on the channel
	 * that AudioCacheService makes.
	 */
	static void startForeground(Service service)
	{
		// startForegroundService exists only from Android O on, so older versions skip this.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
			service.startForeground(R.id.audio_cache_notification, notification);
		}
	}

	/**
	 * The file is replaced only once the new one is whole.
	 */
	static void save(Context context, String cacheFileName, AudioCacheMap cacheMap) throws IOException
	{
		File file = context.getFileStreamPath(cacheFileName);
		// Created in the target's own directory, so the rename stays within one file system.
		File temp = File.createTempFile("cache", ".tmp", file.getParentFile());
		try
		{
			try (Writer out = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8))
			{
				cacheMap.writeTo(out);
			}
			if(! temp.renameTo(file))
				throw new IOException("Unable to replace " + file);
		}
		finally
		{
			// After a successful rename the temporary name no longer exists and this does nothing.
			// After a failure it removes the partial file.
			temp.delete();
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String cacheFileName = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFileName);
		String action = "com.music.SunandaSharmaSongs.AudioCacheSaver.broadcast.ERROR";
		// With no registered map the result is ERROR and the file is not touched. An IOException
		// also gives ERROR, and the old file stays whole.
		if(cacheMap != null)
		{
			try
			{
				save(this, cacheFileName, cacheMap);
				action = "com.music.SunandaSharmaSongs.AudioCacheSaver.broadcast.SAVED";
			}
			catch (IOException x) {}
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.music.SunandaSharmaSongs.extra.FILENAME", cacheFileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
