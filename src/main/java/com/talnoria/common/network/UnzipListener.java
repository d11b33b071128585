/*
 * Callbacks for unzip progress, given as entries done then total, and the outcome.
 */
package com.talnoria.common.network;

public interface UnzipListener {
	public void onProgress(int current, int total);
	public void success();
	public void failure();
}
