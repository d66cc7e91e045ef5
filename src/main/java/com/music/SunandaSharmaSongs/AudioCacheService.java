/*
 * Keeps an in-memory map from source URIs to cached audio files for the current cache file, and
 * runs downloads, loads and saves of that map through helper services started with intents, whose
 * results come back as local broadcasts. Requests arrive through onStartCommand actions or the
 * AudioCacheControl methods; enqueueDownload marks the item QUEUED, counts a foreground request
 * and starts the downloader. The receivers then update item state, the progress notification, the
 * pendingDownloads set and the activeDownloads count. When that count reaches zero, or the service
 * is destroyed, saveIfChanged writes the map if it changed since the last successful save. A
 * static registry shares maps by cache file name.
 */
package com.music.SunandaSharmaSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl
{
	/**
	 * Capacity given to every AudioCacheMap this class constructs.
	 */
	static int getDefaultCacheSize() { return 1024; }

	/**
	 * Wall-clock milliseconds of the last item state change or completed merge or load; hasChanged
	 * compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Start time of the last save that reported SAVED; other outcomes leave it unchanged.
	 */
	private long lastSaveTime;
	/**
	 * When the running save was started; copied into lastSaveTime only on success.
	 */
	private long savingTime;

	/**
	 * Cache file now being saved, or "" when none. startSaver refuses a second save of the same
	 * name while it is set, and the saver receiver ignores results naming any other file.
	 */
	private String savingName;
	/**
	 * Cache file now being loaded, or "" when none. loadCache coalesces repeat requests for it,
	 * and only its CANCELLED or non-merge error results are reported.
	 */
	private String loadingName;
	/**
	 * Name of the cache file whose map is cacheMap. It is stamped on each download intent so that
	 * downloader broadcasts can be matched back after a switch.
	 */
	String currentCacheName = "";
	/**
	 * A cache file to load once the running save ends; each saver outcome loads it if it is
	 * non-empty and then clears it.
	 */
	private String pendingName = "";

	/**
	 * The four receivers are created and registered in onCreate and nulled in onDestroy; the null
	 * checks there keep each one registered at most once.
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Set in onCreate; every broadcast helper below sends through it.
	 */
	LocalBroadcastManager broadcaster;

	/**
	 * URIs whose downloads are in flight as far as this service knows. The field is null rather
	 * than empty when there are none, so every removal path nulls it after removing the last
	 * entry.
	 */
	private Set<String> pendingDownloads;

	// Number of foreground download requests; the foreground state ends when it drops to zero
	private int activeDownloads;
	/**
	 * Used to replace the foreground notification in place with progress updates under the same
	 * id.
	 */
	private NotificationManager notificationManager;
	/**
	 * Built lazily and reused, so each progress update only changes the text and the progress bar.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Counts one foreground request and calls startForeground with the shared id, which replaces
	 * any notification already shown. Each call must be balanced by exactly one decrement in a
	 * terminal broadcast handler.
	 */
	private void showForegroundNotification(Notification notification)
	{
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Accepts a downloader event only when its URI is non-empty and either the event is tagged
	 * with the current cache name or the URI is in the current map. isCurrent also decides whether
	 * the event owns a foreground count.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// isCurrent is false for a download started before a switch to another cache file,
			// because the download still carries the old name.
			boolean isCurrent;
			String filename = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.AUDIO_CACHE_FILENAME");
			if((filename != null) && filename.equals(currentCacheName))
				isCurrent = true;
			else
				isCurrent = false;

			if("com.music.SunandaSharmaSongs.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.FROM_URI");
				// Marks the item DOWNLOADING and records it as pending even if enqueueDownload did
				// not start it; a repeat add is harmless because the field is a set.
				if((fromUri != null) && (fromUri.length() > 0) && (isCurrent || cacheMap.hasItem(fromUri)))
				{
					String path = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.TO_PATH");
					cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
					addPendingDownload(fromUri);
					broadcastDownloading(fromUri, path);
				}
			}

			if ("com.music.SunandaSharmaSongs.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.FROM_URI");
				if((fromUri != null) && (fromUri.length() > 0) && (isCurrent || cacheMap.hasItem(fromUri)))
				{
					boolean releasesCount;
					String path = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.TO_PATH");

					cacheMap.setDownloaded(fromUri, true);
					cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

					// A cancelled PendingIntent is swallowed so that the bookkeeping below still
					// runs.
					if(intent.getBooleanExtra("com.music.SunandaSharmaSongs.extra.AUTOPLAY", false) == true)
					{
						PendingIntent onComplete = intent.getParcelableExtra("com.music.SunandaSharmaSongs.extra.AUTOPLAY_INTENT");
						if(onComplete != null)
						{
							try
							{
								onComplete.send();
							}
							catch (PendingIntent.CanceledException x) {}
						}
					}

					// Downloads for the current cache always release a count; downloads for
					// another cache release one only while the URI is still pending. For example,
					// after a switch from a.cache to b.cache, a DOWNLOADED event tagged a.cache
					// for X decrements only if X is in pendingDownloads.
					if(! isCurrent)
					{
						if(isPending(fromUri))
							releasesCount = true;
						else
							releasesCount = false;
					}
					else
						releasesCount = true;

					if(pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					broadcastDownloaded(fromUri, path);

					// Clamping to zero keeps an extra terminal event from pushing the count
					// negative. From 0, a stray event gives -1, which is clamped back to 0, so the
					// next download's completion still stops the foreground state.
					// stopForeground(true) also removes the notification.
					if(releasesCount)
					{
						--activeDownloads;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				// A download for another cache file is recorded by the updater service
				if(! isCurrent)
				{
					// This runs outside the URI check above, so a finished download for another
					// cache file is forwarded even when its URI is not in the current map. It
					// copies every original extra, then sets the filename, KEY and PATH, and it
					// requires all three to be non-empty.
					String path = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.TO_PATH");
					if((filename != null) && (! filename.isEmpty()) &&
						(fromUri != null) && (! fromUri.isEmpty()) &&
						(path != null) && (! path.isEmpty()))
					{
						Intent setDownloadedIntent =
							new Intent("com.music.SunandaSharmaSongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
						if(intent != null)
							setDownloadedIntent.putExtras(intent.getExtras());
						setDownloadedIntent.putExtra("com.music.SunandaSharmaSongs.extra.AUDIO_CACHE_FILENAME", filename);
						setDownloadedIntent.putExtra("com.music.SunandaSharmaSongs.extra.KEY", fromUri);
						setDownloadedIntent.putExtra("com.music.SunandaSharmaSongs.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
					}
				}
			}
			else if ("com.music.SunandaSharmaSongs.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || cacheMap.hasItem(fromUri)))
				{
					// Missing byte extras default to 0.
					long progressBytes = intent.getLongExtra("com.music.SunandaSharmaSongs.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.music.SunandaSharmaSongs.extra.TOTAL_BYTES", 0);

					String fn = "";
					String path = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.TO_PATH");
					if (path != null)
					{
						// The notification shows only the part after the last '/', or after the
						// last '\\' when there is no '/'. For example, "/files/cache/song.mp3"
						// shows "song.mp3", and a path with neither separator is shown whole.
						int pos = path.lastIndexOf('/');
						if (pos < 0)
							pos = path.lastIndexOf('\\');
						if (pos >= 0)
							fn = path.substring(pos + 1);
						else
							fn = path;
					}

					// Notifying with the foreground id updates the same notification instead of
					// adding a second one.
					Notification notification = getNotificationBuilder()
						.setContentText(fn)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.music.SunandaSharmaSongs.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || cacheMap.hasItem(fromUri)))
				{
					// The state always becomes CANCELLED once the event is accepted, but a count
					// is released only for the current cache or for a pending URI, with the same
					// rule as a finished download. Nothing is forwarded to the updater.
					cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

					if (isCurrent || isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.music.SunandaSharmaSongs.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || cacheMap.hasItem(fromUri)))
				{
					cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

					// A message extra goes out through broadcastErrorMessage; otherwise a generic
					// error with an empty FILE extra is sent.
					String error = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.ERROR_MESSAGE");
					if ((error != null) && (error.length() > 0))
						broadcastErrorMessage(error);
					else
						broadcastError();

					if (isCurrent || isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Re-sends downloader events under this service's own action names, with the same FROM_URI and
	 * TO_PATH extras.
	 */
	void broadcastDownloading(String fromUri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.SunandaSharmaSongs.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.SunandaSharmaSongs.extra.FROM_URI", fromUri);
		intent.putExtra("com.music.SunandaSharmaSongs.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Saves without checking hasChanged; startSaver still ignores empty names and a name that is
	 * already being saved.
	 */
	final void saveCache(String cacheFileName)
	{
		startSaver(cacheFileName, cacheMap);
	}

	/**
	 * Handles results for the save named in savingName and drops results for any other file. Each
	 * outcome clears savingName so a later save can start, then runs any deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.music.SunandaSharmaSongs.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.FILENAME");
				if((filename != null) && filename.equals(savingName))
				{
					// Only a successful save moves lastSaveTime, to the time the save started, so a
					// change made while it ran still counts. After a cancel or error, hasChanged
					// stays true and the next saveIfChanged tries again.
					lastSaveTime = savingTime;
					broadcastSaved(filename);
					savingName = "";
					if((pendingName != null) && (pendingName.length() > 0))
					{
						loadCache(pendingName);
						pendingName = "";
					}
				}
			}
			else if("com.music.SunandaSharmaSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.FILENAME");
				if((filename != null) && filename.equals(savingName))
				{
					broadcastCancelled(filename);
					savingName = "";
					if((pendingName != null) && (pendingName.length() > 0))
					{
						loadCache(pendingName);
						pendingName = "";
					}
				}
			}
			else if("com.music.SunandaSharmaSongs.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.FILENAME");
				if((filename != null) && filename.equals(savingName))
				{
					broadcastError();
					savingName = "";
					if((pendingName != null) && (pendingName.length() > 0))
					{
						loadCache(pendingName);
						pendingName = "";
					}
				}
			}
		}
	}

	void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.SunandaSharmaSongs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.SunandaSharmaSongs.extra.FROM_URI", fromUri);
		intent.putExtra("com.music.SunandaSharmaSongs.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * If no map is registered under the name, a fresh empty map is registered and made current,
	 * and its items arrive later through the loader's LOADED broadcast. Otherwise the registered
	 * map is rewired to this service's callbacks and, when merge is set, absorbs the current map's
	 * items unless both are the same object.
	 */
	final void selectCache(String cacheFileName, boolean merge)
	{
		AudioCacheMap newMap = getCacheMap(cacheFileName);
		if (newMap == null)
		{
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
			cacheMap.stateListener = stateListener;
			registerCacheMap(cacheFileName, cacheMap);

			loadCache(cacheFileName);
		}
		else
		{
			newMap.deleteCallback = deleteCallback;
			newMap.stateListener = stateListener;

			if (merge && (cacheMap != null) && (newMap != cacheMap))
				newMap.merge(cacheMap);

			cacheMap = newMap;
		}
		currentCacheName = cacheFileName;
	}

	/**
	 * With MERGE_AND_DELETE, a loaded file that is not the current one has its map absorb the
	 * current items. That map becomes current under currentCacheName, the source file is deleted
	 * in the background, the file is marked not found, and its registry entry is dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.music.SunandaSharmaSongs.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0))
				{
					if (intent.getBooleanExtra("com.music.SunandaSharmaSongs.extra.MERGE_AND_DELETE", false))
					{
						if (! filename.equals(currentCacheName))
						{
							AudioCacheMap newMap = getCacheMap(filename);
							if (newMap != null)
							{
								newMap.deleteCallback = deleteCallback;
								newMap.stateListener = stateListener;

								if ((newMap != cacheMap) && (cacheMap != null))
									newMap.merge(cacheMap);

								cacheMap = newMap;
								registerCacheMap(currentCacheName, cacheMap);

								// getFileStreamPath resolves the name inside the app's private
								// files directory; the delete result is ignored.
								File file = getFileStreamPath(filename);
								final String pathToDelete = file.getAbsolutePath();
								if (file.exists())
								{
									AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultCallback()
									{
										@Override
										public void onDeleteResult(boolean result) {}
									});
									deleter.execute(pathToDelete);
								}
								markNotFound(AudioCacheService.this, filename);

								registerCacheMap(filename, null);
								// The merge changed the current map, so lastChangeTime is stamped
								// and the next saveIfChanged writes it.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					else if (filename.equals(currentCacheName))
					{
						// loadingName still equals filename here, so if no map is registered, the
						// loadCache call inside selectCache is skipped by its guard and no second
						// load starts.
						selectCache(filename, true);

						// A deferred load of this same file is now satisfied.
						if (filename.equals(pendingName))
							pendingName = "";

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingName = "";
					}
				}
			}
			else if ("com.music.SunandaSharmaSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingName))
				{
					broadcastCancelled(filename);
					loadingName = "";
				}
			}
			else if ("com.music.SunandaSharmaSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.FILENAME");
				// In merge loads a missing file is only recorded; otherwise an error is reported
				// only for the file being loaded.
				if (intent.getBooleanExtra("com.music.SunandaSharmaSongs.extra.MERGE_AND_DELETE", false))
					markNotFound(AudioCacheService.this, filename);
				else if ((filename != null) && filename.equals(loadingName))
				{
					broadcastError();
					loadingName = "";
				}
			}
			else if ("com.music.SunandaSharmaSongs.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.FILENAME");
				// Errors from merge loads are ignored.
				if (intent.getBooleanExtra("com.music.SunandaSharmaSongs.extra.MERGE_AND_DELETE", false) == false)
				{
					if ((filename != null) && filename.equals(loadingName))
					{
						broadcastError();
						loadingName = "";
					}
				}
			}
		}
	}

	void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.SunandaSharmaSongs.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.SunandaSharmaSongs.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Handles results of the SET_DOWNLOADED requests forwarded by the downloader receiver. SAVED
	 * always re-broadcasts DOWNLOADED, and a foreground count is released only for a URI still in
	 * pendingDownloads; CANCELLED and ERROR act only for pending URIs.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.music.SunandaSharmaSongs.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					String path = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.PATH");
					if (intent.getBooleanExtra("com.music.SunandaSharmaSongs.extra.AUTOPLAY", false) == true)
					{
						PendingIntent onComplete = intent.getParcelableExtra("com.music.SunandaSharmaSongs.extra.AUTOPLAY_INTENT");
						if(onComplete != null)
						{
							try
							{
								onComplete.send();
							}
							catch (PendingIntent.CanceledException x) {}
						}
					}

					if (isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(fromUri, path);
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(fromUri, path);
				}
			}
			else if ("com.music.SunandaSharmaSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0) && (isPending(fromUri)))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.music.SunandaSharmaSongs.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0) && (isPending(fromUri)))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Given to each map this service creates or selects, and reports the outcome of each delete
	 * the map performs; a failure is broadcast with a localized message naming the path.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
	{
		@Override
		public void onDeleteResult(String fromUri, String toPath, boolean result)
		{
			if (result == true)
				broadcastDeleted(fromUri, toPath);
			else
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
		}
	};

	/**
	 * Built when the instance is constructed, before onCreate; deleteCallback is declared above,
	 * so it is already set here. onCreate replaces this map only if it is null or EMPTY, and then
	 * attaches stateListener.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

	/**
	 * Stamps lastChangeTime so the change is saved later, broadcasts STATUS_CHANGE with the
	 * state's enum name, and forwards the change to the external listener if one is set.
	 */
	private StateListener stateListener = new StateListener()
	{
		@Override
		public void onStateChanged(String fromUri, CacheItem.CacheState state)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastStateChange(fromUri, state);
			if (externalListener != null)
				externalListener.onStateChanged(fromUri, state);
		}
	};
	private StateListener externalListener;

	/**
	 * There is only one external listener; a new call replaces the old one, and null removes it.
	 */
	public final void setExternalListener(StateListener listener)
	{
		externalListener = listener;
	}

	void broadcastStateChange(String fromUri, CacheItem.CacheState state)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.SunandaSharmaSongs.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.SunandaSharmaSongs.extra.STATUS", state.name());
		intent.putExtra("com.music.SunandaSharmaSongs.extra.FILE", fromUri);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.SunandaSharmaSongs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.SunandaSharmaSongs.extra.FROM_URI", fromUri);
		intent.putExtra("com.music.SunandaSharmaSongs.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.SunandaSharmaSongs.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.SunandaSharmaSongs.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.SunandaSharmaSongs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.SunandaSharmaSongs.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Sends an ERROR broadcast with an empty FILE extra.
	 */
	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.music.SunandaSharmaSongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.SunandaSharmaSongs.extra.FILE", "");
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Puts the message itself in the FILE extra and sends no ERROR_MESSAGE extra.
	 */
	void broadcastErrorMessage(String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.SunandaSharmaSongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.SunandaSharmaSongs.extra.FILE", message);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Puts the file in FILE and the text in ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(String file, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.SunandaSharmaSongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.SunandaSharmaSongs.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.music.SunandaSharmaSongs.extra.FILE", file);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.SunandaSharmaSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.SunandaSharmaSongs.extra.FROM_URI", fromUri);
		intent.putExtra("com.music.SunandaSharmaSongs.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The query methods delegate to cacheMap, which is null after onDestroy. In that case they
	 * fall back to false, "" or CacheItem.empty().
	 */
	@Override
	public boolean isCached(String fromUri)
	{
		boolean result = false;
		if(cacheMap != null)
			result = cacheMap.isCached(fromUri);
		return result;
	}

	@Override
	public String getFileName(String fromUri)
	{
		String result = "";
		if(cacheMap != null)
			result = cacheMap.getFileName(fromUri);
		return result;
	}

	@Override
	public String getFilePath(String fromUri)
	{
		String result = "";
		if(cacheMap != null)
			result = cacheMap.getFilePath(fromUri);
		return result;
	}

	public final String getCacheDirectory()
	{
		String result = "";
		if(cacheMap != null)
			result = cacheMap.getDirectory();
		return result;
	}

	public final CacheItem getItem(String fromUri)
	{
		if(cacheMap != null)
			return cacheMap.getItem(fromUri);
		return CacheItem.empty();
	}

	public final boolean hasItem(String fromUri)
	{
		boolean result = false;
		if(cacheMap != null)
			result = cacheMap.hasItem(fromUri);
		return result;
	}

	/**
	 * Returns true once the preconditions pass (a map, a non-empty URI, connectivity, a cached
	 * item), even though the file is deleted in the background and may fail later. That outcome is
	 * broadcast as DELETED or ERROR. If the file is already gone, the item is reset to not
	 * downloaded and READY right away.
	 */
	@Override
	public boolean deleteCacheFile(final String fromUri)
	{
		boolean result = false;
		if (cacheMap != null && fromUri != null && fromUri.length() > 0 &&
			ConnectivityChecker.isConnected() && cacheMap.isCached(fromUri) == true)
		{
			result = true;
			final String filePath = cacheMap.getFilePath(fromUri);
			if ((filePath != null) && (filePath.length() > 0))
			{
				File file = new File(filePath);
				if (file.exists() == true)
				{
					AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultCallback()
						{
							@Override
							public void onDeleteResult(boolean result)
							{
								if (result == true)
								{
									cacheMap.setDownloaded(fromUri, false);
									cacheMap.setState(fromUri, CacheItem.CacheState.READY);
									broadcastDeleted(fromUri, filePath);
								}
								else
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
							}
						});
					deleter.execute(filePath);
				}
				else
				{
					cacheMap.setDownloaded(fromUri, false);
					cacheMap.setState(fromUri, CacheItem.CacheState.READY);
				}
			}
		}
		return result;
	}

	/**
	 * The item setters pass straight through to the map and do nothing when there is no map.
	 */
	@Override
	public void setItemState(String fromUri, CacheItem.CacheState state)
	{
		if(cacheMap != null)
			cacheMap.setState(fromUri, state);
	}

	@Override
	public void setItemDownloaded(String fromUri, boolean downloaded)
	{
		if(cacheMap != null)
			cacheMap.setDownloaded(fromUri, downloaded);
	}

	@Override
	public void setItemProgress(String fromUri, int progressTag)
	{
		if(cacheMap != null)
			cacheMap.setProgress(fromUri, progressTag);
	}

	@Override
	public void setItemProgressState(String fromUri, int progressTag, CacheItem.CacheState state)
	{
		if(cacheMap != null)
			cacheMap.setProgressState(fromUri, progressTag, state);
	}

	/**
	 * Uses the "audio_cache" channel, which onCreate creates on API 26 and later. The notification
	 * is ongoing and alerts only once, so repeated progress updates stay silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
				"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Loading is asynchronous, and results come back to AudioCacheLoaderReceiver. loadingName is
	 * set before the loader starts, so a repeat request for the same file is ignored until a
	 * result clears it.
	 */
	final void loadCache(String cacheFileName)
	{
		if((cacheFileName != null) && (cacheFileName.length() > 0) &&
			(! cacheFileName.equals(loadingName)))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.music.SunandaSharmaSongs.extra.FILENAME", cacheFileName);
			loadingName = cacheFileName;
			startService(intent);

			if(cacheFileName.equals(pendingName))
				pendingName = "";
		}
	}

	/**
	 * Returns true when the URI is already pending, when it is cached with its file present (the
	 * item is set READY and ALREADY_IN_CACHE is broadcast), or when a download was started. It
	 * returns false with no map, an empty URI or no connectivity. With overwrite set, the cached
	 * check is skipped; a cached entry whose file is missing is downloaded again.
	 */
	public final boolean enqueueDownload(String fromUri, boolean overwrite,
		boolean autoplay, PendingIntent onComplete)
	{
		if (isPending(fromUri) == true)
			return true;

		if((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0))
		{
			if(! overwrite)
			{
				if(cacheMap.isCached(fromUri))
				{
					String toPath = cacheMap.getFilePath(fromUri);
					if(new File(toPath).exists())
					{
						cacheMap.setState(fromUri, CacheItem.CacheState.READY);
						broadcastAlreadyInCache(fromUri, toPath);
						return true;
					}
				}
			}

			if(ConnectivityChecker.isConnected())
			{
				cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

				File path = new File(cacheMap.getDirectory());
				// mkdirs creates the cache directory if needed; its result is ignored because an
				// existing directory is fine.
				path.mkdirs();

				// A new file name is generated and stored before TO_PATH is built, because
				// getFilePath reads the stored name.
				String filename = cacheMap.generateFileName(fromUri);
				cacheMap.setFileName(fromUri, filename);

				Intent download = new Intent(this, FileDownloader.class);
				download.putExtra("com.music.SunandaSharmaSongs.extra.FROM_URI", fromUri);
				download.putExtra("com.music.SunandaSharmaSongs.extra.TO_PATH", cacheMap.getFilePath(fromUri));
				download.putExtra("com.music.SunandaSharmaSongs.extra.ACCEPT_HEADER", "audio/*");
				download.putExtra("com.music.SunandaSharmaSongs.extra.AUTOPLAY", autoplay);
				// The download is tagged with the current cache name so that its broadcasts can
				// set isCurrent correctly after a cache switch.
				download.putExtra("com.music.SunandaSharmaSongs.extra.AUDIO_CACHE_FILENAME", currentCacheName);
				download.putExtra("com.music.SunandaSharmaSongs.extra.TIMESTAMP", System.currentTimeMillis());
				if (onComplete != null)
					download.putExtra("com.music.SunandaSharmaSongs.extra.AUTOPLAY_INTENT", onComplete);
				// The downloader is always told not to overwrite; the overwrite argument only
				// decides whether the cached-file check above is skipped.
				download.putExtra("com.music.SunandaSharmaSongs.extra.OVERWRITE", false);
				ArrayList<String> list = new ArrayList<>();
				list.add("text/html");
				download.putStringArrayListExtra("com.music.SunandaSharmaSongs.extra.UNACCEPTABLE_MIME_TYPES", list);

				// Only a started download counts a foreground request, as only its terminal
				// broadcast takes one away.
				Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
				showForegroundNotification(notification);
				startService(download);

				// Because the URI is added here, a repeat call for it returns early at the
				// isPending check without counting a second foreground request.
				addPendingDownload(fromUri);

				return true;
			}
		}
		return false;
	}

	@Override
	public boolean download(String fromUri)
	{
		// Requests a plain download with no overwrite, no autoplay and no completion intent.
		return enqueueDownload(fromUri, false, false, null);
	}

	/**
	 * Writes the current map under currentCacheName only if something changed since the last
	 * successful save. It is called when the foreground count drops to zero and in onDestroy.
	 */
	private void saveIfChanged()
	{
		if (hasChanged())
			startSaver(currentCacheName, cacheMap);
	}

	private void addPendingDownload(String fromUri)
	{
		if(pendingDownloads == null)
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	final boolean isPending(String fromUri)
	{
		return (pendingDownloads != null) &&
			(fromUri != null) && pendingDownloads.contains(fromUri);
	}

	/**
	 * For example, a save started at 1000 that succeeds sets lastSaveTime to 1000. A change at
	 * 1500, even during that save, makes this true; a change only at 900 leaves it false.
	 */
	private boolean hasChanged()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Publishes the map in the static registry under the file name before starting the saver, and
	 * records the name and start time. A request for a name already being saved is dropped, and
	 * any change made meanwhile is caught by a later saveIfChanged.
	 */
	private void startSaver(String cacheFileName, AudioCacheMap cacheMap)
	{
		if((cacheFileName != null) && (cacheFileName.length() > 0) &&
			(cacheMap != null) && (! cacheFileName.equals(savingName)))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(cacheFileName, cacheMap);
			intent.putExtra("com.music.SunandaSharmaSongs.extra.FILENAME", cacheFileName);
			savingName = cacheFileName;
			savingTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(AudioCacheService.this, intent);
		}
	}

	/**
	 * Static and created on first registration, so maps are shared across service instances in the
	 * process and outlive a destroyed instance.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	public static AudioCacheMap getCacheMap(String cacheFileName)
	{
		AudioCacheMap result = null;
		if((cacheFileName != null) && (cacheFileName.length() > 0) && (cacheMaps != null))
			result =   cacheMaps.get(cacheFileName);
		return result;
	}

	/**
	 * Records a not-found flag under "notfound_" plus the file name, in preferences named after
	 * this class's simple name; apply writes it in the background.
	 */
	private static void markNotFound(Context context, String cacheFileName)
	{
		if(cacheFileName != null && cacheFileName.length() > 0)
		{
			SharedPreferences cacheFileNotFoundState =
				context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if(cacheFileNotFoundState != null)
			{
				SharedPreferences.Editor editor = cacheFileNotFoundState.edit();
				if(editor != null)
				{
					editor.putBoolean("notfound_" + cacheFileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Reads the same key that markNotFound writes, defaulting to false when it was never set.
	 */
	static boolean isNotFound(Context context, String cacheFileName)
	{
		boolean notFound = false;
		if(cacheFileName.length() > 0)
		{
			SharedPreferences cacheFileNotFoundState =
				context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if(cacheFileNotFoundState != null)
				notFound = cacheFileNotFoundState.getBoolean("notfound_" + cacheFileName, false);
		}
		return notFound;
	}

	/**
	 * A null map removes the entry; an empty or null name is ignored.
	 */
	public static void registerCacheMap(String cacheFileName, AudioCacheMap cacheMap)
	{
		if((cacheFileName != null) && (cacheFileName.length() > 0))
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null)
			{
				if (cacheMap != null)
					cacheMaps.put(cacheFileName, cacheMap);
				else
					cacheMaps.remove(cacheFileName);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Wraps this instance for callers that bind in the same process.
		return new LocalBinder<AudioCacheService>(this);
	}

	/**
	 * broadcaster is set before any receiver is registered, because registration goes through it.
	 * savingName and loadingName start at "" so the first save and load are not blocked.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Low importance, hidden on the lock screen, with no badge, lights or vibration.
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
		cacheMap.stateListener = stateListener;

		if(downloaderReceiver == null)
		{
			IntentFilter downloaderFilter;
			downloaderFilter = new IntentFilter("com.music.SunandaSharmaSongs.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.music.SunandaSharmaSongs.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.music.SunandaSharmaSongs.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.music.SunandaSharmaSongs.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.music.SunandaSharmaSongs.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
		}

		if(saverReceiver == null)
		{
			IntentFilter saverFilter =
				new IntentFilter(
					"com.music.SunandaSharmaSongs.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.music.SunandaSharmaSongs.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.music.SunandaSharmaSongs.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				broadcaster.registerReceiver(saverReceiver, saverFilter);
				savingName = "";
			}
		}

		if(loaderReceiver == null)
		{
			IntentFilter loaderFilter =
				new IntentFilter(
					"com.music.SunandaSharmaSongs.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.music.SunandaSharmaSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.music.SunandaSharmaSongs.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.music.SunandaSharmaSongs.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				broadcaster.registerReceiver(loaderReceiver, loaderFilter);
				loadingName = "";
			}
		}

		if(updaterReceiver == null)
		{
			IntentFilter updaterFilter =
				new IntentFilter(
					"com.music.SunandaSharmaSongs.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.music.SunandaSharmaSongs.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.music.SunandaSharmaSongs.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
				broadcaster.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	/**
	 * Receivers are unregistered first, so the saver result for the save started below never
	 * reaches this instance. savingName was cleared just above, so saveIfChanged is not blocked by
	 * an earlier save of the same file. The callbacks are then detached and the map dropped, but
	 * the registry keeps the map for the saver.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null)
		{
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingName = "";
		}

		if(loaderReceiver != null)
		{
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingName = "";
		}

		if(updaterReceiver != null)
		{
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if(cacheMap != null)
		{
			cacheMap.stateListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind for later binds.
		return true;
	}

	/**
	 * START and SET_ITEM only ensure that the service is running. For SAVE_CACHE and LOAD_CACHE an
	 * empty FILENAME falls back to currentCacheName. SAVE_CACHE with ONLY_IF_CHANGED saves only
	 * when hasChanged is true. START_NOT_STICKY keeps the system from recreating the service after
	 * a kill unless intents are still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if(intent.getAction().equals("com.music.SunandaSharmaSongs.AudioCache.action.START"))
		{
		}
		else if(action.equals("com.music.SunandaSharmaSongs.AudioCache.action.SAVE_CACHE"))
		{
			String cacheFileName =
				intent.getStringExtra("com.music.SunandaSharmaSongs.extra.FILENAME");
			if(((cacheFileName == null) || (cacheFileName.length() == 0)) &&
				(currentCacheName != null) && (currentCacheName.length() > 0))
				cacheFileName = currentCacheName;

			if((intent.getBooleanExtra("com.music.SunandaSharmaSongs.extra.ONLY_IF_CHANGED", false) == false) ||
				hasChanged())
				saveCache(cacheFileName);
		}
		else if(action.equals("com.music.SunandaSharmaSongs.AudioCache.action.LOAD_CACHE"))
		{
			String cacheFileName =
				intent.getStringExtra("com.music.SunandaSharmaSongs.extra.FILENAME");
			if(((cacheFileName == null) || (cacheFileName.length() == 0)) &&
				(currentCacheName != null) && (currentCacheName.length() > 0))
				cacheFileName = currentCacheName;

			loadCache(cacheFileName);
		}
		else if(action.equals("com.music.SunandaSharmaSongs.AudioCache.action.SET_ITEM"))
		{
		}
		else if(action.equals("com.music.SunandaSharmaSongs.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.music.SunandaSharmaSongs.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.music.SunandaSharmaSongs.extra.AUTOPLAY", false);
			PendingIntent onComplete = intent.getParcelableExtra("com.music.SunandaSharmaSongs.extra.AUTOPLAY_INTENT");
			enqueueDownload(fromUri, overwrite, autoplay, onComplete);
		}
		else if(action.equals("com.music.SunandaSharmaSongs.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.FROM_URI");
			deleteCacheFile(fromUri);
		}
		return START_NOT_STICKY;
	}
}
