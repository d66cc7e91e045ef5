/*
 * Robolectric tests of downloads through the cache service from pages that TestHost serves. They
 * cover a song that lands in the cache and triggers autoplay, and failures that leave an ERROR
 * state and no file. They also cover a download whose cache is switched away before it ends.
 */
package com.music.SunandaSharmaSongs;

import static com.music.SunandaSharmaSongs.TestHost.PREFIX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
	private final TestHost host = new TestHost();

	@After
	public void tearDown()
	{
		host.close();
	}

	@Test
	public void downloadLandsInCacheAndAutoplays() throws Exception
	{
		byte[] song = new byte[200000];
		// A fixed seed makes the bytes the same on every run.
		new Random(1).nextBytes(song);
		String uri = host.serve("/song.mp3", 200, "audio/mpeg", song);
		PendingIntent autoplay = PendingIntent.getBroadcast(host.application, 0, new Intent("test.AUTOPLAY"),
			PendingIntent.FLAG_IMMUTABLE);
		Intent download = new Intent(PREFIX + "AudioCache.action.DOWNLOAD")
			.putExtra(PREFIX + "extra.FROM_URI", uri)
			.putExtra(PREFIX + "extra.AUTOPLAY", true)
			.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay);
		ServiceController<AudioCacheService> controller = host.start(AudioCacheService.class, download);
		AudioCacheService service = controller.get();
		ShadowService shadow = shadowOf(service);
		// The service is already in the foreground before the downloader runs.
		assertEquals("Downloading", shadow.getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

		host.runNext(FileDownloader.class);
		host.await("DOWNLOADING");
		Intent downloaded = host.await("DOWNLOADED");

		String path = service.getFilePath(uri);
		assertEquals(path, downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
		// This is the first generated name: a1 with the extension of song.mp3.
		assertEquals(new File(service.getCacheDirectory(), "a1.mp3").getPath(), path);
		assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(uri));
		// The autoplay PendingIntent fires once the song is in the cache.
		assertEquals("test.AUTOPLAY", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
		assertTrue(shadow.isForegroundStopped());

		// The same request again is answered from the cache with ALREADY_IN_CACHE and the same
		// path.
		controller.withIntent(download).startCommand(0, 2);
		assertEquals(path, host.await("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
		assertTrue(shadow.isForegroundStopped());
	}

	@Test
	public void failedDownloadsEndInErrorWithNoFile() throws Exception
	{
		AudioCacheService service = host.startCache().get();
		// An empty URI is refused at once with false.
		assertFalse(service.download(""));

		String missing = host.serve("/missing.mp3", 404, "audio/mpeg", new byte[0]);
		String page = host.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
		// Each case pairs a URI with text its error message must contain: the HTTP status, or the
		// media type the downloader rejects.
		String[][] cases = {{missing, "HTTP 404"}, {page, "text/html"}};
		for(String[] failure : cases)
		{
			// Cleared so await finds this case's ERROR, not the previous one's.
			host.received.clear();
			assertTrue(service.download(failure[0]));
			host.runNext(FileDownloader.class);

			String message = host.await("ERROR").getStringExtra(PREFIX + "extra.FILE");
			assertTrue(message, message.contains(failure[1]));
			assertEquals(CacheItem.CacheState.ERROR, service.getItem(failure[0]).getState());
			// The downloader deletes its part file on error and never creates the target.
			assertFalse(new File(service.getFilePath(failure[0])).exists());
			assertTrue(shadowOf(service).isForegroundStopped());
		}
	}

	@Test
	public void downloadEndingAfterAnotherCacheIsSelectedIsRecordedInItsOwnFile() throws Exception
	{
		AudioCacheService service = host.startCache().get();
		service.selectCache("updater-a", false);
		host.runNext(AudioCacheLoader.class);
		String uri = host.serve("/late.mp3", 200, "audio/mpeg", new byte[1000]);
		assertTrue(service.download(uri));
		// Switching caches before the download runs means the finished song belongs to updater-a,
		// not to the current cache.
		service.selectCache("updater-b", false);

		host.runNext(FileDownloader.class);
		// The updater records the song in updater-a's file while updater-b is current.
		host.runNext(AudioCacheUpdater.class);
		String path = host.await("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
		assertTrue(shadowOf(service).isForegroundStopped());
		// The current cache, updater-b, never learns of the song.
		assertFalse(service.isCached(uri));

		// Loaded again from its file, "updater-a" has the song
		AudioCacheService.registerCacheMap("updater-a", null);
		// Selecting updater-a again after dropping its registered map forces a load from the file
		// the updater wrote.
		service.selectCache("updater-a", false);
		host.runNext(AudioCacheLoader.class);
		host.await("LOADED");
		assertTrue(service.isCached(uri));
		assertEquals(path, service.getFilePath(uri));
	}
}
