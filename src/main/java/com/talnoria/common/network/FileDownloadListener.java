package com.talnoria.common.network;

/**
 * Callbacks for a file download; onProgress receives the total first, then per.
 */
public interface FileDownloadListener {
	public void onProgress(int total, int per);
	public void success();
	public void failure();
}
