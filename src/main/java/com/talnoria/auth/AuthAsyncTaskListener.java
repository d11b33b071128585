package com.talnoria.auth;

import java.util.Map;

/**
 * 네트워크 접속 비동기 태스크 리스너
 */
public interface AuthAsyncTaskListener {
    /**
     * Receives nested Map and List values; called only for non-negative status.
     */
    void onPostExecute(final Map<String, Object> json);

    /**
     * Also receives exceptions thrown by onPostExecute.
     */
    void onPostError(final Throwable e);
}
