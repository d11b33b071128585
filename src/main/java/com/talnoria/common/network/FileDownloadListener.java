package com.talnoria.common.network;

/**
 * Callbacks for a file download; onProgress receives the bytes written first, then the total.
 */
public interface FileDownloadListener {
	public void onProgress(int written, int total);
	public void success();
	public void failure();
}
