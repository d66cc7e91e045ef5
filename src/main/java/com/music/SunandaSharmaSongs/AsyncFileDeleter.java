/*
 * Deletes the given paths on a background thread and hands one combined result to an optional
 * callback on the main thread.
 */
package com.music.SunandaSharmaSongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them went.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteResultCallback
	{
		void onDeleteResult(boolean result);
	}

	private final DeleteResultCallback callback;

	public AsyncFileDeleter(DeleteResultCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean result = true;
		// The &= does not short-circuit, so every path is still tried after a failure. With no
		// paths at all, the result stays true.
		for(String path : paths)
			result &= new File(path).delete();
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		if(callback != null)
			callback.onDeleteResult(result);
	}
}
