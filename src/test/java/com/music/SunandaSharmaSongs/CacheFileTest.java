/*
 * Robolectric tests of saving and loading cache files. They cover a save made only when asked and
 * changed, a new service loading a saved cache, and merging an old cache into the current one
 * before deleting the old file.
 */
package com.music.SunandaSharmaSongs;

import static com.music.SunandaSharmaSongs.TestHost.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest
{
	private final TestHost host = new TestHost();
	private final String uri = "http://127.0.0.1/song.mp3";

	@After
	public void tearDown()
	{
		host.close();
	}

	/**
	 * Starts a service with one cached song, asks it to save under the given name, runs the saver
	 * and waits for SAVED, so the file exists on return.
	 */
	private ServiceController<AudioCacheService> saved(String cacheFileName) throws Exception
	{
		ServiceController<AudioCacheService> controller = host.startCache();
		TestHost.cacheFile(controller.get(), uri);
		controller.withIntent(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
			.putExtra(PREFIX + "extra.FILENAME", cacheFileName)).startCommand(0, 2);
		host.runNext(AudioCacheSaver.class);
		assertEquals(cacheFileName, host.await("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
		return controller;
	}

	@Test
	public void saveWritesTheFileOnlyIfChangedWhenAsked() throws Exception
	{
		ServiceController<AudioCacheService> controller = saved("save-test");
		File file = host.application.getFileStreamPath("save-test");
		assertTrue(file.exists());

		Intent onlyIfChanged = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
			.putExtra(PREFIX + "extra.FILENAME", "save-test")
			.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
		controller.withIntent(onlyIfChanged).startCommand(0, 3);
		// Nothing changed since the last save, so no saver is started.
		assertNull(shadowOf(host.application).getNextStartedService());

		// A change made while a save runs is still unsaved when that save ends
		controller.get().setItemState(uri, CacheItem.CacheState.ERROR);
		controller.withIntent(onlyIfChanged).startCommand(0, 4);
		Thread.sleep(10);
		controller.get().setItemState(uri, CacheItem.CacheState.READY);
		// Cleared so the await below matches this save's broadcast, not the earlier one.
		host.received.clear();
		host.runNext(AudioCacheSaver.class);
		host.await("SAVED");
		// The READY change came after the save was requested, so this request starts another
		// saver, which runNext then runs.
		controller.withIntent(onlyIfChanged).startCommand(0, 5);
		host.runNext(AudioCacheSaver.class);
	}

	@Test
	public void newServiceSelectingSavedCacheLoadsIt() throws Exception
	{
		String path = saved("load-test").get().getFilePath(uri);
		// Dropping the registered map makes the new service read the file rather than reuse the
		// map in memory.
		AudioCacheService.registerCacheMap("load-test", null);

		ServiceController<AudioCacheService> controller = host.startCache();
		AudioCacheService service = controller.get();
		service.selectCache("load-test", false);
		host.runNext(AudioCacheLoader.class);
		assertEquals("load-test", host.await("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
		assertTrue(service.isCached(uri));
		// The path is rebuilt from the saved file name, so it matches the one from before the
		// reload.
		assertEquals(path, service.getFilePath(uri));

		controller.withIntent(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE")
			.putExtra(PREFIX + "extra.FILENAME", "no-such-cache")).startCommand(0, 2);
		host.runNext(AudioCacheLoader.class);
		// A missing file ends in an ERROR broadcast here.
		host.await("ERROR");
	}

	@Test
	public void mergeAndDeleteJoinsOldCacheIntoCurrent() throws Exception
	{
		AudioCacheService service = saved("merge-old").get();
		service.selectCache("merge-current", false);
		host.runNext(AudioCacheLoader.class);
		String current = "http://127.0.0.1/current.mp3";
		service.setItemState(current, CacheItem.CacheState.READY);
		// The new current cache starts without the old cache's song.
		assertFalse(service.hasItem(uri));

		// The loader is started directly with the merge flag, which its broadcast echoes back to
		// the service.
		host.start(AudioCacheLoader.class, new Intent()
			.putExtra(PREFIX + "extra.FILENAME", "merge-old")
			.putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
		assertEquals("merge-old", host.await("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
		assertTrue(service.isCached(uri));
		assertTrue(service.hasItem(current));
		File old = host.application.getFileStreamPath("merge-old");
		// The old file is deleted some time after LOADED, so the test idles until it is gone.
		host.idleUntil("the old cache file to go", () -> ! old.exists());
		assertTrue(AudioCacheService.isNotFound(host.application, "merge-old"));
	}
}
