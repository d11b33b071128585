/*
 * Sends form-encoded POST requests to a push server, each on a new background thread, and hands
 * the parsed JSON answer back on the main looper. Every server call goes through request, which
 * fills a Result and passes it to an Answer. The Answer adapters (deviceAnswer, dataAnswer,
 * objectAnswer, or an inline one) turn that Result into the matching listener's onComplete or
 * onError. getBitmap follows the same thread-then-post pattern but decodes an image instead of
 * JSON. The only state the calls share is the base address and the main-thread Handler, both set
 * once in the constructor.
 */
package kr.co.belnovex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Push server calls. Each runs off the main thread and calls its listener on the main thread:
 * onComplete with the code and message the server answered when it took the request, onError with
 * them when it refused it (HTTP status 400 and up), or with code -1 when no answer came.
 */
public class NetworkUtility {

    /**
     * The server's base address; the system property belnovex.push.url points it elsewhere.
     */
    private static final String DEFAULT_URL = "https://push.belnovex.example";

    /**
     * Read once when the object is built, so setting the property later does not affect an
     * existing instance.
     */
    private String baseURL;
    /**
     * Bound to the main looper, so every listener callback runs on the UI thread, whichever thread
     * built this object.
     */
    private Handler handler;

    public NetworkUtility(Context context) {
        this.baseURL = System.getProperty("belnovex.push.url", DEFAULT_URL);
        this.handler = new Handler(Looper.getMainLooper());
    }

    /*
     *	listeners
     */

    public interface NetworkDataListener {
        void onError(String strCode, String strMsg);

        /**
         * dataAnswer always passes a null list and -1 for both counts, so callers of this listener
         * get only the code and message.
         */
        void onComplete(String strCode, String strMsg, ArrayList<?> dataList, Integer totalArticleCount, Integer currentPageNo);

        void onCancel();
    }

    public interface NetworkDeviceListener {
        void onError(String strCode, String strMsg);

        /**
         * strIdx is the answer's "idx" field, or an empty string when the JSON has none, since
         * optString defaults to "".
         */
        void onComplete(String strCode, String strMsg, String strIdx);

        void onCancel();
    }

    public interface NetworkObjectListener {
        void onError(String strCode, String strMsg);

        /**
         * json is the answer's "data" object, or null when it is missing or not an object; both
         * counts are always -1 here.
         */
        void onComplete(String strCode, String strMsg, JSONObject json, Integer totalArticleCount, Integer currentPageNo);

        void onCancel();
    }

    public interface NetworkObjectContentListener {
        void onError(String strCode, String strMsg);

        void onComplete(String strCode, String strMsg, JSONObject json);

        void onCancel();
    }

    public interface NetworkBitmapListener {
        void onError(String strCode, String strMsg);

        /**
         * getBitmap passes the requested url as strMsg, not server text.
         */
        void onComplete(String strCode, String strMsg, Bitmap bitmap);

        void onCancel();
    }

    /*
     *	device
     */

    public void setDevice(String appKey, String secretKey, String token, NetworkDeviceListener listener) {
        // For example, appKey "a b" and token "t" post appkey=a+b&secretkey=...&token=t to baseURL
        // + "/push/device/register".
        request("/push/device/register", deviceAnswer(listener), "appkey", appKey, "secretkey", secretKey, "token", token);
    }

    public void chgDeviceToken(String appKey, String secretKey, String token, String idx, NetworkDeviceListener listener) {
        request("/push/device/token", deviceAnswer(listener), "appkey", appKey, "secretkey", secretKey, "token", token, "idx", idx);
    }

    public void setBePushApp(String appKey, String secretKey, String token, boolean enable, final NetworkDataListener listener) {
        // The flag travels as "Y" or "N".
        request("/push/device/enable", dataAnswer(listener), "appkey", appKey, "secretkey", secretKey, "token", token, "enable", enable ? "Y" : "N");
    }

    /*
     *	identity
     */

    public void setIdentity(String appKey, String secretKey, String idx, String identity, NetworkObjectListener listener) {
        request("/push/identity/set", objectAnswer(listener), "appkey", appKey, "secretkey", secretKey, "idx", idx, "identity", identity);
    }

    public void removeIdentity(String appKey, String secretKey, String idx, NetworkObjectListener listener) {
        request("/push/identity/remove", objectAnswer(listener), "appkey", appKey, "secretkey", secretKey, "idx", idx);
    }

    /*
     *	message
     */

    public void getPushContent(String appKey, String secretKey, String idx, String msgTag, String mode, final NetworkObjectContentListener listener) {
        // Works like objectAnswer but hands only the "data" object, with no page counts.
        request("/push/message/content", new Answer() {
            @Override
            public void onAnswer(Result result) {
                if (result.ok) {
                    listener.onComplete(result.code, result.msg, result.json.optJSONObject("data"));
                } else {
                    listener.onError(result.code, result.msg);
                }
            }
        }, "appkey", appKey, "secretkey", secretKey, "idx", idx, "msgtag", msgTag, "mode", mode);
    }

    public void checkPush(String appKey, String secretKey, String idx, String msgTag, String mode, NetworkDataListener listener) {
        request("/push/message/check", dataAnswer(listener), "appkey", appKey, "secretkey", secretKey, "idx", idx, "msgtag", msgTag, "mode", mode);
    }

    /**
     * Does not use request: it issues a plain GET to any url, not to baseURL, and reads no JSON.
     */
    public void getBitmap(final String url, final NetworkBitmapListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                String code = "-1";
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // The status is kept before the body is read, so a refused fetch still reports
                    // it; HttpURLConnection's getInputStream throws for statuses of 400 and up, so
                    // a 404 ends in onError with code "404".
                    code = String.valueOf(connection.getResponseCode());
                    InputStream in = connection.getInputStream();
                    // decodeStream returns null when the bytes are not an image, which also leads
                    // to onError, with the HTTP status as the code.
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    GCMConstants.showLog("getBitmap failed: " + e);
                }
                // Copied into final locals so the posted Runnable can read them.
                final Bitmap image = bitmap;
                final String strCode = code;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (image != null) {
                            listener.onComplete(strCode, url, image);
                        } else {
                            listener.onError(strCode, url);
                        }
                    }
                });
            }
        }).start();
    }

    /*
     *	request
     */

    private static class Result {
        /**
         * True only when the whole body parsed as JSON and the status was below 400.
         */
        boolean ok;
        /**
         * "-1" and an empty message stay in place when no response arrived at all.
         */
        String code = "-1";
        String msg = "";
        /**
         * Starts as an empty object, so the Answers' optString and optJSONObject calls never see a
         * null json, even after a failure.
         */
        JSONObject json = new JSONObject();
    }

    private interface Answer {
        void onAnswer(Result result);
    }

    private Answer deviceAnswer(final NetworkDeviceListener listener) {
        return new Answer() {
            @Override
            public void onAnswer(Result result) {
                if (result.ok) {
                    listener.onComplete(result.code, result.msg, result.json.optString("idx"));
                } else {
                    listener.onError(result.code, result.msg);
                }
            }
        };
    }

    private Answer dataAnswer(final NetworkDataListener listener) {
        return new Answer() {
            @Override
            public void onAnswer(Result result) {
                if (result.ok) {
                    listener.onComplete(result.code, result.msg, null, -1, -1);
                } else {
                    listener.onError(result.code, result.msg);
                }
            }
        };
    }

    private Answer objectAnswer(final NetworkObjectListener listener) {
        return new Answer() {
            @Override
            public void onAnswer(Result result) {
                if (result.ok) {
                    listener.onComplete(result.code, result.msg, result.json.optJSONObject("data"), -1, -1);
                } else {
                    listener.onError(result.code, result.msg);
                }
            }
        };
    }

    /**
     * Posts the name/value pairs as a form to baseURL + path and hands the answer to the main
     * thread.
     */
    private void request(final String path, final Answer answer, final String... params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Result result = new Result();
                try {
                    StringBuilder body = new StringBuilder();
                    // params alternate name and value, so an odd count indexes past the end; the
                    // exception is caught and the listener gets code "-1". A null value is sent as
                    // empty: ("idx", null) becomes idx=.
                    for (int i = 0; i < params.length; i += 2) {
                        body.append(i == 0 ? "" : "&").append(params[i]).append('=')
                                .append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(baseURL + path).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();

                    int status = connection.getResponseCode();
                    result.code = String.valueOf(status);
                    // A refused request is read from the error stream, so the server's JSON
                    // message still reaches onError; getErrorStream may return null, which the
                    // loop condition below covers.
                    InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // read returns -1 at end of stream, which ends the loop.
                    for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                    // The raw body is kept first, so if it is not valid JSON the catch block can
                    // still report it as the message.
                    result.msg = bytes.toString("UTF-8");
                    result.json = new JSONObject(result.msg);
                    // The server's own "code" field replaces the HTTP status; when it is missing,
                    // the status stays.
                    result.code = result.json.optString("code", result.code);
                    result.msg = result.json.optString("msg");
                    // Set last, so any exception above leaves ok false: a 200 with a body that is
                    // not JSON reaches onError with code "200" and the raw body.
                    result.ok = status < HttpURLConnection.HTTP_BAD_REQUEST;
                } catch (Exception e) {
                    // Prefers the body text already read; otherwise the exception text becomes the
                    // message.
                    result.msg = result.msg.length() > 0 ? result.msg : e.toString();
                }
                GCMConstants.showLog(path + " : " + result.code + " " + result.msg);
                // The Answer, and so the listener, runs on the main thread after the log line.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        answer.onAnswer(result);
                    }
                });
            }
        }).start();
    }
}
