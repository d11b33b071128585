package com.talnoria.common.network;

/**
 * Both callbacks carry the response code (a banner request's banner number instead) and message,
 * whichever outcome occurred.
 */
public interface INetworkResponseListener {
	void success(int rspCode, String message);
	void failure(int rspCode, String message);
}
