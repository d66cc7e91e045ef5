/*
 * Robolectric tests of the cache service, both bound and started. They cover the notification
 * channel and binder, and the setters with the listener calls and STATUS_CHANGE broadcast they
 * cause. They also cover deleting a file on request, the failure when it cannot go, and eviction
 * of the least recently used item once the cache is full. Each test uses its own TestHost, closed
 * afterwards.
 */
package com.music.SunandaSharmaSongs;

import static com.music.SunandaSharmaSongs.TestHost.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private final TestHost host = new TestHost();

	@After
	public void tearDown()
	{
		host.close();
	}

	@Test
	public void startMakesChannelAndBindHandsBackService()
	{
		ServiceController<AudioCacheService> controller = host.startCache();

		NotificationManager manager = (NotificationManager)host.application.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel channel = manager.getNotificationChannel("audio_cache");
		assertEquals("Audio cache", channel.getName());

		@SuppressWarnings("unchecked")
		LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>)controller.get().onBind(new Intent());
		assertSame(controller.get(), binder.getService());
	}

	@Test
	public void boundCallerSetsItemAndHearsStateChanges() throws Exception
	{
		AudioCacheService service = host.startCache().get();
		List<String> heard = new ArrayList<>();
		service.setExternalListener((key, state) -> heard.add(key + " " + state));
		String uri = "http://127.0.0.1/song.mp3";

		// This creates the item, so its state goes from QUEUED to DOWNLOADING and the listener
		// hears one change. The next two calls change no state.
		service.setItemProgressState(uri, 7, CacheItem.CacheState.DOWNLOADING);
		service.setItemDownloaded(uri, true);
		service.setItemProgress(uri, 9);

		CacheItem item = service.getItem(uri);
		assertEquals(CacheItem.CacheState.DOWNLOADING, item.getState());
		assertEquals(9, item.getProgressTag());
		// A downloaded item with no file name still counts as cached, and its path is empty
		// because there is no name.
		assertTrue(service.isCached(uri));
		assertEquals("", service.getFilePath(uri));
		assertFalse(service.hasItem("http://127.0.0.1/other.mp3"));
		// Only the state change is told, once
		assertEquals(List.of(uri + " DOWNLOADING"), heard);
		Intent status = host.await("STATUS_CHANGE");
		assertEquals("DOWNLOADING", status.getStringExtra(PREFIX + "extra.STATUS"));
		assertEquals(uri, status.getStringExtra(PREFIX + "extra.FILE"));
	}

	@Test
	public void deleteRemovesFileOrReportsFailure() throws Exception
	{
		ServiceController<AudioCacheService> controller = host.startCache();
		AudioCacheService service = controller.get();
		String uri = "http://127.0.0.1/song.mp3";
		File file = TestHost.cacheFile(service, uri);

		// The second argument to startCommand is the start id, raised for each command.
		controller.withIntent(new Intent(PREFIX + "AudioCache.action.DELETE")
			.putExtra(PREFIX + "extra.FROM_URI", uri)).startCommand(0, 2);

		Intent deleted = host.await("DELETED");
		assertEquals(uri, deleted.getStringExtra(PREFIX + "extra.FROM_URI"));
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
		// The item stays in the map after its file goes, reset to READY and not downloaded.
		assertEquals(CacheItem.CacheState.READY, service.getItem(uri).getState());

		// A file that can't be deleted: a directory with something in it
		String stuck = "http://127.0.0.1/stuck.mp3";
		File directory = TestHost.cacheFile(service, stuck);
		directory.delete();
		new File(directory, "inside").mkdirs();
		// true only says the delete was started; the failure arrives later as the ERROR broadcast.
		assertTrue(service.deleteCacheFile(stuck));
		Intent error = host.await("ERROR");
		assertEquals("Unable to delete file " + directory.getPath(), error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
		// A failed delete leaves the item cached.
		assertTrue(service.isCached(stuck));
	}

	@Test
	public void fullCacheDropsLeastRecentlyUsedItemAndItsFile() throws Exception
	{
		AudioCacheService service = host.startCache().get();
		String older = "http://127.0.0.1/older.mp3";
		String newer = "http://127.0.0.1/newer.mp3";
		File olderFile = TestHost.cacheFile(service, older);
		File newerFile = TestHost.cacheFile(service, newer);
		// Touching older makes newer the least recently used of the two.
		service.getItem(older);

		// With a default size of N, the two items plus N−1 new ones make N+1, one over the limit,
		// so only the eldest, newer, goes.
		for(int i = 2; i <= AudioCacheService.getDefaultCacheSize(); i++)
			service.setItemState("http://127.0.0.1/" + i + ".mp3", CacheItem.CacheState.READY);

		Intent deleted = host.await("DELETED");
		assertEquals(newer, deleted.getStringExtra(PREFIX + "extra.FROM_URI"));
		assertEquals(newerFile.getPath(), deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
		assertFalse(newerFile.exists());
		assertFalse(service.hasItem(newer));
		assertTrue(olderFile.exists());
		assertTrue(service.isCached(older));
	}
}
