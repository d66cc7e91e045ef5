/*
 * Stands in for the Android host around the service under test. The constructor registers a
 * recorder for the AudioCache local broadcasts, and every intent it gets is added to `received`.
 * `start`, `startCache` and `runNext` start services through Robolectric and keep their
 * controllers. `idleUntil` drives the main looper, and both `runNext` and `await` poll through it.
 * `serve` lazily starts one shared HTTP server. `close` must be called last: it destroys the
 * services, unregisters the recorder and stops the server.
 */
package com.music.SunandaSharmaSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for the tests: starts services and runs the ones they start, records the
 * AudioCache local broadcasts, and serves files on 127.0.0.1.
 */
final class TestHost
{
	static final String PREFIX = "com.music.SunandaSharmaSongs.";
	private static final String[] BROADCASTS = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
		"DELETED", "SAVED", "LOADED", "STATUS_CHANGE"};

	final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Filled only as the main looper delivers broadcasts and never cleared, so `await` may match a
	 * broadcast sent earlier in the same test.
	 */
	final List<Intent> received = new ArrayList<>();
	/**
	 * Kept in start order so that `close` can destroy the services in reverse.
	 */
	private final List<ServiceController<?>> controllers = new ArrayList<>();
	private HttpServer server;

	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent);
		}
	};

	TestHost()
	{
		IntentFilter filter = new IntentFilter();
		for(String name : BROADCASTS)
			filter.addAction(PREFIX + "AudioCache.broadcast." + name);
		// An intent filter matches only if all of the intent's categories are in it, so this lets
		// broadcasts that carry the default category through as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(application).registerReceiver(recorder, filter);
	}

	<T extends Service> ServiceController<T> start(Class<T> serviceClass, Intent intent)
	{
		// Every service started here is created, then given one start command with flags 0 and
		// start id 1.
		ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
		controllers.add(controller);
		return controller;
	}

	ServiceController<AudioCacheService> startCache()
	{
		return start(AudioCacheService.class, new Intent(PREFIX + "AudioCache.action.START"));
	}

	/**
	 * Gives a file to the item as a download would: named by the cache, downloaded, on disk.
	 */
	static File cacheFile(AudioCacheService service, String fromUri) throws IOException
	{
		service.cacheMap.setFileName(fromUri, service.cacheMap.generateFileName(fromUri));
		service.setItemDownloaded(fromUri, true);
		File file = new File(service.getFilePath(fromUri));
		// The cache's parent directory may not exist yet, and the write below would fail without
		// it.
		file.getParentFile().mkdirs();
		// The file's content is the URI's bytes, so each cached file differs by item.
		Files.write(file.toPath(), fromUri.getBytes());
		return file;
	}

	/**
	 * Idles the main looper until the condition holds, for ten seconds at most.
	 */
	void idleUntil(String what, BooleanSupplier condition) throws InterruptedException
	{
		// Checks the condition after every idle and sleeps 5 ms between rounds, using wall-clock
		// time, so a slow condition still ends after ten seconds.
		for(long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5))
		{
			shadowOf(Looper.getMainLooper()).idle();
			if(condition.getAsBoolean())
				return;
		}
		throw new AssertionError("timed out waiting for " + what + "; received " + received);
	}

	/**
	 * Runs the next started service of the given class; others started before it are not run.
	 */
	<T extends Service> T runNext(Class<T> serviceClass) throws InterruptedException
	{
		// A one-element array lets the lambda pass the found intent out.
		Intent[] next = new Intent[1];
		idleUntil(serviceClass.getSimpleName() + " to start", () ->
		{
			// `getNextStartedService` removes each intent it returns, so intents of other classes
			// ahead of the match are discarded.
			for(Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; )
			{
				if(serviceClass.getName().equals(intent.getComponent().getClassName()))
				{
					next[0] = intent;
					return true;
				}
			}
			return false;
		});
		return start(serviceClass, next[0]).get();
	}

	/**
	 * Idles the main looper until a broadcast AudioCache.broadcast.NAME arrives.
	 */
	Intent await(String name) throws InterruptedException
	{
		String action = PREFIX + "AudioCache.broadcast." + name;
		Intent[] found = new Intent[1];
		idleUntil(action, () ->
		{
			for(Intent intent : received)
			{
				if(action.equals(intent.getAction()))
				{
					found[0] = intent;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/**
	 * Serves the body under the path with the status and Content-Type; returns its URL.
	 */
	String serve(String path, int status, String type, byte[] body) throws IOException
	{
		if(server == null)
		{
			// Port 0 makes the system choose a free port. The server is created once and shared by
			// every later call.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		// `HttpServer` rejects a second context on the same path, so each path can be served only
		// once per host.
		server.createContext(path, exchange ->
		{
			exchange.getResponseHeaders().set("Content-Type", type);
			// For an empty body the length is 0, which `HttpServer` treats as a chunked response
			// rather than no body.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void close()
	{
		for(int i = controllers.size() - 1; i >= 0; i--)
			controllers.get(i).destroy();
		LocalBroadcastManager.getInstance(application).unregisterReceiver(recorder);
		if(server != null)
			server.stop(0);
	}
}
