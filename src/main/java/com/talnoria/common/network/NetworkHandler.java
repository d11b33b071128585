/*
 * Downloads a URL into a file on a new thread and hands unzipping to UnzipAsyncTask. downloadFile
 * copies the response body block by block. It posts each progress count, then success or failure,
 * to the main thread through the shared handler, so listener methods run there in the order they
 * were posted. The two operations share no state besides that handler, and nothing ties an unzip
 * to a finished download.
 */
package com.talnoria.common.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a file off the main thread and unzips one through UnzipAsyncTask. Download callbacks
 * run on the main thread.
 */
public class NetworkHandler {
	private static final String TAG = "stn";

	/**
	 * Bound to the main looper, so every listener call below runs on the main thread, whichever
	 * thread posts it.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Saves url into dirPath/fileName, reporting onProgress(written, total) after each block, then
	 * success, or failure with the partial file removed.
	 */
	public void downloadFile(Context context, final String url, final String dirPath, final String fileName, final FileDownloadListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = new File(dirPath, fileName);
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					// Any status but 200 throws, so it takes the same failure path as a network
					// error.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
						throw new IOException("HTTP " + connection.getResponseCode());
					// This is -1 when the server sends no length, and that -1 reaches onProgress
					// as total.
					final int total = connection.getContentLength();

					new File(dirPath).mkdirs();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[8192];
						int read;
						int written = 0;
						while ((read = in.read(buffer)) != -1) {
							out.write(buffer, 0, read);
							written += read;
							// A final snapshot of written for the posted Runnable, since written
							// keeps growing.
							final int progress = written;
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onProgress(progress, total);
								}
							});
						}
					}
					finally {
						out.close();
						in.close();
					}

					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.success();
						}
					});
				}
				catch (IOException e) {
					Log.e(TAG, "download failure: " + url, e);
					// Deletes whatever is at the target path, even when the failure came before
					// writing began.
					file.delete();
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.failure();
						}
					});
				}
				finally {
					if (connection != null)
						connection.disconnect();
				}
			}
		}).start();
	}

	public void unZipFile(String zipPath, String toPath, UnzipListener listener) {
		new UnzipAsyncTask(zipPath, toPath, listener).execute();
	}
}
