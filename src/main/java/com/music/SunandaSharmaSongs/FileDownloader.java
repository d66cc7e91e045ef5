/*
 * Runs one download per request on an IntentService worker thread. It checks the target, opens an
 * HTTP connection, and rejects non-2xx statuses and unwanted content types. It streams the body
 * into TO_PATH.part with throttled PROGRESS broadcasts, then renames the part into place. The flow
 * ends in DOWNLOADED or ERROR, and DOWNLOADING is sent only once the response has passed its
 * checks.
 */
package com.music.SunandaSharmaSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP or HTTPS into TO_PATH. Every broadcast carries the extras the
 * download was started with.
 */
public class FileDownloader extends IntentService
{
	// Progress is reported at most this often, and once at the end
	private static final long PROGRESS_INTERVAL_NS = 500000000L;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	private void broadcast(Intent request, String action, Intent extras)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Request extras go in first, so progress or error extras with the same key win.
		intent.putExtras(request);
		if(extras != null)
			intent.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastProgress(Intent request, long progressBytes, long totalBytes)
	{
		Intent extras = new Intent();
		extras.putExtra("com.music.SunandaSharmaSongs.extra.PROGRESS_BYTES", progressBytes);
		extras.putExtra("com.music.SunandaSharmaSongs.extra.TOTAL_BYTES", totalBytes);
		broadcast(request, "com.music.SunandaSharmaSongs.FileDownloader.broadcast.PROGRESS", extras);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fromUri = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.TO_PATH");
		String accept = intent.getStringExtra("com.music.SunandaSharmaSongs.extra.ACCEPT_HEADER");
		boolean overwrite = intent.getBooleanExtra("com.music.SunandaSharmaSongs.extra.OVERWRITE", false);
		ArrayList<String> unacceptable =
			intent.getStringArrayListExtra("com.music.SunandaSharmaSongs.extra.UNACCEPTABLE_MIME_TYPES");

		File target = new File(toPath);
		// The file is written beside TO_PATH and moved there once whole
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try
		{
			// Checked before any network use, so an existing file with OVERWRITE unset makes no
			// request and gives ERROR.
			if(target.exists() && (! overwrite))
				throw new IOException("File exists: " + toPath);

			URLConnection urlConnection = new URL(fromUri).openConnection();
			// Only http and https URLs give an HttpURLConnection; any other scheme ends in ERROR.
			if(! (urlConnection instanceof HttpURLConnection))
				throw new IOException("Not an HTTP URI: " + fromUri);
			connection = (HttpURLConnection)urlConnection;
			if(accept != null)
				connection.setRequestProperty("Accept", accept);

			// Sends the request. HttpURLConnection follows same-protocol redirects by default, so
			// this is the final status.
			int status = connection.getResponseCode();
			if((status < 200) || (status > 299))
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
			String type = connection.getContentType();
			// Only the media type is compared, trimmed and lowercased: "text/html; charset=utf-8"
			// becomes text/html, so list entries must be lowercase.
			if((type != null) && (unacceptable != null) &&
				unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				throw new IOException("Unacceptable content type " + type + ": " + fromUri);

			// This is -1 when the server gives no length, and that -1 is passed on in TOTAL_BYTES.
			long totalBytes = connection.getContentLengthLong();
			broadcast(intent, "com.music.SunandaSharmaSongs.FileDownloader.broadcast.DOWNLOADING", null);

			long progressBytes = 0;
			long reportTime = System.nanoTime();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[16384];
				for(int count; (count = in.read(buffer)) >= 0; )
				{
					out.write(buffer, 0, count);
					progressBytes += count;
					// Example: reports fall due every half second, so a body that arrives in 0.3 s
					// gets no report inside the loop, only the one after it.
					if(System.nanoTime() - reportTime >= PROGRESS_INTERVAL_NS)
					{
						broadcastProgress(intent, progressBytes, totalBytes);
						reportTime = System.nanoTime();
					}
				}
			}
			broadcastProgress(intent, progressBytes, totalBytes);

			// The target appears only once the body is complete, so readers never see a partial
			// song.
			if(! part.renameTo(target))
				throw new IOException("Unable to write " + toPath);
			broadcast(intent, "com.music.SunandaSharmaSongs.FileDownloader.broadcast.DOWNLOADED", null);
		}
		catch (IOException x)
		{
			// Any failure, including a failed rename, removes the part file, and an existing
			// target is left as it was.
			part.delete();
			Intent extras = new Intent();
			extras.putExtra("com.music.SunandaSharmaSongs.extra.ERROR_MESSAGE", x.getMessage());
			broadcast(intent, "com.music.SunandaSharmaSongs.FileDownloader.broadcast.ERROR", extras);
		}
		finally
		{
			if(connection != null)
				connection.disconnect();
		}
	}
}
