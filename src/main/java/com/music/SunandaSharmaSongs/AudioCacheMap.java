/*
 * Keeps one cache file's items in access order under the object's lock. When full, it evicts the
 * least recently used item and deletes its file. Every setter goes through change, which creates
 * missing items and tells the state listener outside the lock. writeTo and readFrom define the
 * line format that the saver and loader use, and merge copies another map in without holding both
 * locks.
 */
package com.music.SunandaSharmaSongs;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The cache items of one cache file, keyed by source URI, holding at most the given number of
 * items. Adding past that drops the least recently used item and deletes its file. The methods are
 * safe to call from the saver's and updater's threads while the service changes the map.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDeleteResult(String fromUri, String toPath, boolean result);
	}

	/**
	 * With size 0 every put is evicted at once, so this map stays empty and deletes the file of
	 * anything put into it.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Each volatile field is read once into a local before use, so another thread may swap it at
	 * any time.
	 */
	public volatile StateListener stateListener;
	public volatile DeleteCallback deleteCallback;

	private final int size;
	// In access order, so the eldest entry is the least recently used item
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int size, DeleteCallback deleteCallback)
	{
		this.size = size;
		this.deleteCallback = deleteCallback;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Runs after every insert, and reads count as accesses. Example with size 3: after
				// adding a, b, c, a get(a) makes b the eldest, so adding d evicts b.
				boolean remove = size() > AudioCacheMap.this.size;
				if(remove)
					deleteFile(eldest.getKey(), filePath(eldest.getValue()));
				return remove;
			}
		};
	}

	private void deleteFile(final String fromUri, final String path)
	{
		// An item with no file name, or whose file is already gone, is dropped silently: no delete
		// runs and no callback fires.
		if((path.length() > 0) && new File(path).exists())
		{
			AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultCallback()
			{
				@Override
				public void onDeleteResult(boolean result)
				{
					// Read when the delete ends, so the callback set at that moment is told, not
					// the one set at eviction.
					DeleteCallback callback = deleteCallback;
					if(callback != null)
						callback.onDeleteResult(fromUri, path, result);
				}
			});
			deleter.execute(path);
		}
	}

	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.music.SunandaSharmaSongs/cache/audio").getPath();
	}

	private String filePath(CacheItem item)
	{
		if((item == null) || (item.fileName.length() == 0))
			return "";
		return new File(getDirectory(), item.fileName).getPath();
	}

	public synchronized boolean hasItem(String fromUri)
	{
		// containsKey is not an access, unlike the get calls below, so it leaves the eviction
		// order alone.
		return items.containsKey(fromUri);
	}

	public synchronized CacheItem getItem(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		// Returns a copy, so callers cannot change the stored item. An unknown URI gives a READY
		// item with no name and is not added.
		return (item != null) ? item.copy() : CacheItem.empty();
	}

	public synchronized boolean isCached(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return (item != null) && item.downloaded;
	}

	public synchronized String getFileName(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return (item != null) ? item.fileName : "";
	}

	public synchronized String getFilePath(String fromUri)
	{
		return filePath(items.get(fromUri));
	}

	/**
	 * A name in the cache directory with the extension of the URI's last segment, which no other
	 * item uses and no file has, as the downloader does not overwrite: a1.mp3, a2.mp3 and so on.
	 */
	public synchronized String generateFileName(String fromUri)
	{
		String extension = "";
		// For song.mp3 the extension is .mp3. A last segment with no dot gives names with no
		// extension.
		String segment = Uri.parse(fromUri).getLastPathSegment();
		if((segment != null) && (segment.lastIndexOf('.') >= 0))
			extension = segment.substring(segment.lastIndexOf('.'));

		Set<String> used = new HashSet<>();
		// The URI's own current name is left out of the used set, so it can get that name back if
		// its file is gone.
		for(Map.Entry<String, CacheItem> entry : items.entrySet())
			if(! fromUri.equals(entry.getKey()))
				used.add(entry.getValue().fileName);

		File directory = new File(getDirectory());
		// Example: other items use a1.mp3 and a2.mp3 and no a3.mp3 file exists, so a3.mp3 is
		// returned.
		for(int n = 1; ; n++)
		{
			String name = "a" + n + extension;
			if((! used.contains(name)) && (! new File(directory, name).exists()))
				return name;
		}
	}

	public void setFileName(String fromUri, String fileName)
	{
		change(fromUri, fileName, null, null, null);
	}

	public void setDownloaded(String fromUri, boolean downloaded)
	{
		change(fromUri, null, downloaded, null, null);
	}

	public void setState(String fromUri, CacheItem.CacheState state)
	{
		change(fromUri, null, null, null, state);
	}

	public void setProgress(String fromUri, int progressTag)
	{
		change(fromUri, null, null, progressTag, null);
	}

	public void setProgressState(String fromUri, int progressTag, CacheItem.CacheState state)
	{
		change(fromUri, null, null, progressTag, state);
	}

	/**
	 * Sets what is not null, making the item QUEUED when absent; a new item or a changed state is
	 * told to the state listener, outside the lock.
	 */
	private void change(String fromUri, String fileName, Boolean downloaded, Integer progressTag,
		CacheItem.CacheState state)
	{
		boolean changed;
		synchronized(this)
		{
			CacheItem item = items.get(fromUri);
			// A new item counts as a change even when no state is given, so its QUEUED state is
			// reported.
			changed = (item == null);
			if(item == null)
			{
				item = new CacheItem();
				item.state = CacheItem.CacheState.QUEUED;
				items.put(fromUri, item);
			}
			if(fileName != null)
				item.fileName = fileName;
			if(downloaded != null)
				item.downloaded = downloaded;
			if(progressTag != null)
				item.progressTag = progressTag;
			if((state != null) && (state != item.state))
			{
				item.state = state;
				changed = true;
			}
			// The final state leaves the lock in this parameter, so the listener gets what was set
			// even if another thread changes the item afterwards.
			state = item.state;
		}

		StateListener listener = stateListener;
		// Example: setProgressState with DOWNLOADING on a new URI reports once; a later
		// setDownloaded on it reports nothing.
		if(changed && (listener != null))
			listener.onStateChanged(fromUri, state);
	}

	private synchronized Map<String, CacheItem> copyItems()
	{
		// Makes deep copies in access order, so callers can write or merge them without the lock.
		// Iterating does not reorder the map.
		Map<String, CacheItem> copies = new LinkedHashMap<>();
		for(Map.Entry<String, CacheItem> entry : items.entrySet())
			copies.put(entry.getKey(), entry.getValue().copy());
		return copies;
	}

	/**
	 * Copies the other map's items in, over this map's items under the same key.
	 */
	public void merge(AudioCacheMap other)
	{
		// The other map's lock is taken and released before this one's, so the two are never held
		// at once. putAll may evict this map's least recently used items and delete their files.
		Map<String, CacheItem> copies = other.copyItems();
		synchronized(this)
		{
			items.putAll(copies);
		}
	}

	/**
	 * The cache file format: a line for each item, from the least recently used on, holding the
	 * key, file name, downloaded flag and state, separated by tabs.
	 */
	void writeTo(Writer out) throws IOException
	{
		// progressTag is not written, so an item read back has tag 0.
		for(Map.Entry<String, CacheItem> entry : copyItems().entrySet())
		{
			CacheItem item = entry.getValue();
			out.write(entry.getKey() + "\t" + item.fileName + "\t" + item.downloaded + "\t" + item.state.name() + "\n");
		}
	}

	void readFrom(BufferedReader in) throws IOException
	{
		for(String line; (line = in.readLine()) != null; )
		{
			// The -1 limit keeps trailing empty fields. A missing field or an unknown state name
			// becomes an IOException naming the line.
			String[] fields = line.split("\t", -1);
			CacheItem item = new CacheItem();
			try
			{
				item.fileName = fields[1];
				item.downloaded = Boolean.parseBoolean(fields[2]);
				item.state = CacheItem.CacheState.valueOf(fields[3]);
			}
			catch (IndexOutOfBoundsException | IllegalArgumentException x)
			{
				throw new IOException("Bad cache line: " + line, x);
			}
			synchronized(this)
			{
				// Lines run from least to most recently used, so putting them in order rebuilds
				// the access order. Items read before a bad line stay in the map.
				items.put(fields[0], item);
			}
		}
	}
}
