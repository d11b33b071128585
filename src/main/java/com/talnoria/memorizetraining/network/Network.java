/*
 * Sends each API request on a new thread to the base address plus a path whose string parameters
 * are URL-encoded, then posts the outcome to the main thread. Only HTTP 200 is a success. Any
 * other status or an I/O error reaches failure with the body, the error stream or the exception
 * text. The shared instance also keeps one loading dialog and the server time of the last dated
 * response, which request threads update.
 */
package com.talnoria.memorizetraining.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talnoria.common.network.INetworkResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the content API. Each request runs on its own thread and answers its listener on the
 * main thread: success for HTTP 200, failure otherwise, with the HTTP status (a banner request's
 * banner number instead) and the body or error.
 */
public class Network {

    private static final String TAG = "stn";

    /* base address, unless the setting memorizetraining.api.url names another */
    private static final String API_URL = "https://mapi.training-portal.example";

    /**
     * Ten seconds each for connecting and for reading.
     */
    private static final int TIMEOUT = 10000;

    /* no banner number: the HTTP status is passed on */
    private static final int NO_ID = 0;

    private static Network instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private ProgressDialog progressDialog;

    /**
     * volatile because request threads write it and callers read it on other threads.
     */
    private volatile long responseTime;

    public static synchronized Network getInstance() {
        if (instance == null) {
            instance = new Network();
        }
        return instance;
    }

    /**
     * True only when an active network reports itself connected; it says nothing about whether the
     * API answers.
     */
    public boolean reachable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /* loading dialog */
    public void showLoading(Context context, String message) {
        // Dismisses any earlier dialog so it is not left on screen with no reference left to hide
        // it.
        hideLoading();
        progressDialog = new ProgressDialog(context);
        // Back cannot dismiss it; only hideLoading does.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void hideLoading() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    public boolean isLoading() {
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * The server's clock at the last response (its Date header), in milliseconds; 0 before any.
     */
    public long getResponseTime() {
        return responseTime;
    }

    /* requests */
    public void requestBannerList(int bannerType, INetworkResponseListener listener) {
        // The banner type is passed as the id, so the listener gets it instead of the status. A
        // type of 0 equals NO_ID and gets the status.
        request(bannerType, "/api/banner/list?type=" + bannerType, null, listener);
    }

    public void requestContentsOwns(String userID, INetworkResponseListener listener) {
        request(NO_ID, "/api/contents/owns?user_id=" + encode(userID), null, listener);
    }

    public void requestContentsOwnsByIDs(String userID, String ids, INetworkResponseListener listener) {
        // ids is encoded as one value, so "3,7" is sent as 3%2C7.
        request(NO_ID, "/api/contents/owns/end_time?user_id=" + encode(userID) + "&ids=" + encode(ids), null, listener);
    }

    public void requestSaleInfo(int saleInfoID, INetworkResponseListener listener) {
        request(NO_ID, "/api/sale/courses?saleinfo_id=" + saleInfoID, null, listener);
    }

    public void requestContents(String contentsID, String userID, INetworkResponseListener listener) {
        request(NO_ID, "/api/course/contents?course_id=" + encode(contentsID) + "&user_id=" + encode(userID), null, listener);
    }

    public void requestCoupon(Context context, String userID, String code, INetworkResponseListener listener) {
        request(NO_ID, "/api/coupon/register", "user_id=" + encode(userID) + "&coupon_code=" + encode(code), listener);
    }

    /**
     * null becomes an empty value. UTF-8 is a charset every Java platform must support, so the
     * catch is not expected to run.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * GET path, or POST the form body when there is one.
     */
    private void request(final int id, final String path, final String body, final INetworkResponseListener listener) {
        // The base address is read on each call, so a changed property applies to the next
        // request.
        final String url = System.getProperty("memorizetraining.api.url", API_URL) + path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when no response arrives, so the listener then gets -1, or the banner
                // number, with the exception text.
                int status = -1;
                String message;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    if (body != null) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = connection.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    status = connection.getResponseCode();
                    // getDate is 0 without a Date header, and the time from an earlier response is
                    // then kept.
                    if (connection.getDate() != 0) {
                        responseTime = connection.getDate();
                    }
                    // From 400 up the body comes from the error stream, which can be null. A body
                    // with a 3xx or a 2xx other than 200 is read normally but still goes to
                    // failure.
                    InputStream in = (status < HttpURLConnection.HTTP_BAD_REQUEST) ? connection.getInputStream() : connection.getErrorStream();
                    message = (in == null) ? "HTTP " + status : read(in);
                } catch (IOException e) {
                    Log.e(TAG, "request failure: " + url, e);
                    message = e.toString();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                // For example, a 201 with a body goes to failure(201, body), and a banner request
                // of type 2 answered 200 goes to success(2, body).
                final boolean ok = (status == HttpURLConnection.HTTP_OK);
                final int responseID = (id != NO_ID) ? id : status;
                final String result = message;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            listener.success(responseID, result);
                        } else {
                            listener.failure(responseID, result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Decodes the whole body at once, so a multi-byte character split across two 4096-byte reads
     * is not broken.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
