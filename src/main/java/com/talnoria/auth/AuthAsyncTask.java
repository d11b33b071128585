/*
 * Sends a login request to an authentication server over HTTPS on a background thread and hands
 * the parsed JSON reply to a listener. execute builds the form parameters from the activity and
 * credentials, and repeat starts a fresh task with them. doInBackground stores the listener,
 * activity and parameter array, then parse posts the URL-encoded form, reads the reply and turns
 * the JSON into nested maps and lists. onPostExecute sends failures to onPostError; otherwise
 * onPostCommon checks response.status, so a non-negative status reaches the listener's
 * onPostExecute and a negative one shows a dialog instead. Some of those dialogs rerun the same
 * request from the saved parameters, always on a new task instance, because an AsyncTask runs only
 * once.
 */
package com.talnoria.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.talnoria.memorizetraining.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 네트워크 접속 비동기 태스크
 */
public class AuthAsyncTask extends AsyncTask<Object, Object, Object> {

    /**
     * Form field names sent in the POST body; getParams fills them and getParamsString encodes
     * them.
     */
    private static final String API_DEVICE_ID = "device_id";
    private static final String API_LOGIN_ID = "login_id";
    private static final String API_LOGIN_PASSWORD = "login_password";
    private static final String API_OS_TYPE = "os_type";
    private static final String API_OS_TYPE_ANDROID = "android";
    private static final String API_OS_VERSION = "os_version";
    private static final String API_CLIENT_ID = "client_id";
    private static final String API_CLIENT_VERSION = "client_version";
    private static final String API_CLIENT_API_VERSION = "client_api_version";
    public static final String API_KEY_CLIENT_API_VERSION_VALUE = "3.0.0";
    private static final String API_GET_TOKEN_DEVICE = "device";
    private static final String DEVICE_SEPARATOR = "/";
    /**
     * Keys read from the JSON reply: response.status decides the outcome, and data.client.link is
     * used for the update notice.
     */
    private static final String API_RESPONSE = "response";
    private static final String API_STATUS = "status";
    public static final String API_DATA = "data";
    private static final String API_LINK = "link";
    private static final String API_CLIENT = "client";
    /**
     * Appended to the key once per element when a parameter value is a List, so each element is
     * sent as its own pair.
     */
    private static final String API_KEY_ARRAY = "[]";

    /**
     * The request body is UTF-8 encoded; CONNECT_TIMEOUT is in milliseconds and covers connecting
     * and each wait for the response.
     */
    private static final String CONNECT_REQUEST_CHARSET = "UTF-8";
    public static final int CONNECT_TIMEOUT = 5000;
    private static final String CONNECT_METHOD = "POST";
    /**
     * parse sets this as a process-wide system property, so it applies to later connections in the
     * whole process, not only this task's.
     */
    private static final String CONNECT_KEEP_ALIVE = "http.keepAlive";
    private static final String CONNECT_KEEP_ALIVE_DEFAULT = "false";
    private static final boolean CONNECT_CACHES = false;

    /**
     * Listener and activity are held weakly, so get() returns null once either has been collected.
     */
    private WeakReference<AuthAsyncTaskListener> _listener;
    private WeakReference<Activity> _activity;
    /**
     * The full params array from doInBackground, kept so a dialog button can start the same
     * request again through repeat.
     */
    private Object[] _taskParams;

    /**
     * 태스크 구동
     */
    public void execute(final Activity activity, final String ID, final String password, final AuthAsyncTaskListener listener) {
        // The order is fixed: doInBackground reads the listener from index 0, the parameter map
        // from 1 and the activity from 2.
        final Object[] taskParams = {
            listener,
            getParams(activity, ID, password),
            activity,
        };

        // This instance is never run itself; repeat starts a new task, so the object that execute
        // is called on only serves as an entry point.
        repeat(taskParams);
    }

    /**
     * 반복 구동
     */
    protected static void repeat(final Object[] taskParams) {
        // A new instance is needed every time because an AsyncTask instance can be executed only
        // once; dialog retries also pass through here.
        final AuthAsyncTask newTask = new AuthAsyncTask();
        newTask.execute(taskParams);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 작업 함수들
    /////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground, which fills these fields again from params.
        this._activity = null;
        this._listener = null;
        this._taskParams = null;
    }

    @Override
    protected Object doInBackground(final Object... params) {
        Object result = null;

        try {
            // The fields are set here and read in onPostExecute, which AsyncTask runs only after
            // doInBackground returns.
            this._listener = new WeakReference<AuthAsyncTaskListener>((AuthAsyncTaskListener)params[0]);
            this._activity = new WeakReference<Activity>((Activity)params[2]);
            this._taskParams = params;

            result = parse((Map<String, Object>)params[1]);

        } catch (final Throwable e) {
            // The Throwable is returned instead of thrown, so onPostExecute can tell a failure
            // from a result map by its type.
            result = e;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        final AuthAsyncTaskListener listener = this._listener.get();
        final Activity activity = this._activity.get();

        try {
            // parse can also return null when the reply is an empty JSON object, because
            // convertMap turns that into null; onPostCommon then throws on json.get, and the catch
            // below reports that to onPostError.
            if (result instanceof Throwable) {
                listener.onPostError((Throwable)result);
            } else {
                final Map<String, Object> json = (Map<String, Object>)result; // 네트워크 응답 결과
                // onPostCommon returns false for any negative status after showing its own dialog,
                // so in that case the listener gets neither callback.
                if (this.onPostCommon(json, activity)) {
                    listener.onPostExecute(json);
                }
            }
        } catch (final Throwable e) {
            listener.onPostError(e);
        }
    }

    /**
     * 네트워크 응답 결과에 대한 파서
     */
    private Object parse(final Map<String, Object> params) throws IOException {
        Object result;

        try {
            // Persistent 접속 비활성화
            System.setProperty(CONNECT_KEEP_ALIVE, CONNECT_KEEP_ALIVE_DEFAULT);

            HttpsURLConnection connection = null;
            OutputStream output = null;
            BufferedWriter writer = null;
            BufferedReader reader = null;
            try {
                // 연결
                final URL url = new URL(System.getProperty("memorizetraining.auth.url", "https://auth.example") + "/mobile/get_token");
                connection = (HttpsURLConnection)url.openConnection();

                // 요청설정
                connection.setUseCaches(CONNECT_CACHES);
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(CONNECT_TIMEOUT);
                connection.setRequestMethod(CONNECT_METHOD);
                // setDoOutput(true) must come before getOutputStream, or the form can't be written
                // as the POST body.
                connection.setDoOutput(true);

                // 요청
                output = connection.getOutputStream();
                writer = new BufferedWriter(new OutputStreamWriter(output, CONNECT_REQUEST_CHARSET));

                // The body is key=value pairs joined by &, such as os_type=android&os_version=30;
                // the pair order follows HashMap iteration and so is unspecified.
                final String message = getParamsString(params).toString();

                writer.write(message);
                writer.flush();

                // 응답
                final InputStream input = connection.getInputStream();
                // No charset is given, so the reply is decoded with the platform default charset,
                // while the request is written as UTF-8.
                reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(input)));

                String line;
                final StringBuilder value = new StringBuilder();
                // readLine strips line breaks, so the lines are joined with no separator, which
                // does not change the meaning of JSON.
                while ((line = reader.readLine()) != null) {
                    value.append(line);
                }

                String json = value.toString().trim();

                // A reply that isn't a single JSON object throws JSONException here, which the
                // catch below logs and rethrows.
                final JSONObject jsonParse = new JSONObject(json);

                result = convertMap(jsonParse);

            } catch (final EOFException e) {
                // On EOFException the whole request is sent again by calling parse with the same
                // params, and the result of that call becomes this one's.
                result = parse(params);

            } catch (final Throwable e) {
                // Any other failure is passed on, so the listener's onPostError gets its cause.
                e.printStackTrace();

                throw e;

            } finally {
                // Each close has its own catch so that one failure doesn't skip the rest: writer,
                // then output stream, reader, and last the connection.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (final Throwable e) {
                    }
                }

                if (output != null) {
                    try {
                        output.close();
                    } catch (final Throwable e) {
                    }
                }

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final Throwable e) {
                    }
                }

                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (final Throwable e) {
                    }
                }
            }

        } catch (final Throwable e) {
            // Every failure, the inner handler's included, reaches the caller as an IOException.
            throw new IOException(e);
        }

        return result;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 매개변수 생성
     */
    protected static Map<String, Object> getParams(final Activity activity, final String loginID, final String password) {
        final Map<String, Object> result = new HashMap<String, Object>();

        // Every lookup runs before the first put, so any failure here, such as a null activity or
        // a missing package, is swallowed and leaves an empty map.
        try {
            final Application application = activity.getApplication();

            final String deviceID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

            final String clientVersion = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;

            // device
            final String device = Build.DEVICE + DEVICE_SEPARATOR + Build.MODEL;

            // 매개변수
            result.put(API_DEVICE_ID, deviceID);
            // Null credentials are left out of the map rather than sent as empty values.
            if (loginID != null) {
                result.put(API_LOGIN_ID, loginID);
            }
            if (password != null) {
                result.put(API_LOGIN_PASSWORD, password);
            }
            result.put(API_OS_TYPE, API_OS_TYPE_ANDROID);
            // SDK_INT is boxed to an Integer, which getParamsString writes with Integer.toString.
            result.put(API_OS_VERSION, Build.VERSION.SDK_INT);
            result.put(API_CLIENT_ID, "YOUR_CLIENT_ID");
            result.put(API_CLIENT_VERSION, clientVersion);
            result.put(API_CLIENT_API_VERSION, API_KEY_CLIENT_API_VERSION_VALUE);
            result.put(API_GET_TOKEN_DEVICE, device);

        } catch (final Throwable e) {
        }

        return result;
    }

    /**
     * 매개변수 문자열 생성
     */
    protected StringBuilder getParamsString(final Map<String, Object> params) throws Throwable {
        StringBuilder result;

        try {
            result = new StringBuilder();

            boolean first = true;

            // Only List, String, Integer and Long values are written; values of any other type,
            // and null values, are skipped with no error.
            for (final Map.Entry<String, Object> param : params.entrySet()) {
                final Object object = param.getValue();

                // Each element becomes its own pair with "[]" added to the key; for example, key
                // tags with ["a","b"] gives tags%5B%5D=a&tags%5B%5D=b once URL-encoded.
                if (object instanceof List<?>) {
                    final List<?> list = (List<?>)object;
                    for (final Object element : list) {
                        // 매개변수간을 연결하는 구분자
                        if (first) {
                            first = false;
                        } else {
                            result.append("&");
                        }

                        // 매개변수 이름 및 값을 추가
                        result.append(URLEncoder.encode(param.getKey() + API_KEY_ARRAY, CONNECT_REQUEST_CHARSET));
                        result.append("=");

                        String value;
                        if (element instanceof Integer) {
                            value = Integer.toString((Integer)element);

                        } else {
                            // Any element that is not an Integer is cast to String, so a Long or
                            // other type inside a list throws ClassCastException.
                            value = (String)element;
                        }
                        result.append(URLEncoder.encode(value, CONNECT_REQUEST_CHARSET));
                    }

                } else if (object instanceof String || object instanceof Integer || object instanceof Long) {
                    // 매개변수간을 연결하는 구분자
                    if (first) {
                        first = false;
                    } else {
                        result.append("&");
                    }

                    if (object instanceof String) {
                        // 매개변수 이름 및 값을 추가
                        result.append(URLEncoder.encode(param.getKey(), CONNECT_REQUEST_CHARSET));
                        result.append("=");
                        result.append(URLEncoder.encode((String)object, CONNECT_REQUEST_CHARSET));

                    } else if (object instanceof Integer) {
                        // 매개변수 이름 및 값을 추가
                        result.append(URLEncoder.encode(param.getKey(), CONNECT_REQUEST_CHARSET));
                        result.append("=");
                        result.append(URLEncoder.encode(Integer.toString((Integer)object), CONNECT_REQUEST_CHARSET));

                    } else if (object instanceof Long) {
                        // 매개변수 이름 및 값을 추가
                        result.append(URLEncoder.encode(param.getKey(), CONNECT_REQUEST_CHARSET));
                        result.append("=");
                        result.append(URLEncoder.encode(Long.toString((Long)object), CONNECT_REQUEST_CHARSET));
                    }
                }
            }

        } catch (final Throwable e) {
            throw e;
        }

        return result;
    }

    /**
     * JSONObject to Map<String, Object>
     */
    private static Map<String, Object> convertMap(final JSONObject params) {
        Map<String, Object> result;

        try {
            result = new HashMap<String, Object>();

            Object value;
            for (final Iterator<?> iterator = params.keys(); iterator.hasNext(); ) {
                final String key = (String)iterator.next();
                value = params.get(key);

                // Nested JSONArray and JSONObject values become lists and maps through mutual
                // recursion; other values are stored exactly as get returns them.
                if (value instanceof JSONArray) {
                    value = convertList((JSONArray)value);
                } else if (value instanceof JSONObject) {
                    value = convertMap((JSONObject)value);
                }

                // A null here comes from a nested conversion that was empty or failed, so that key
                // is dropped; for example, {"a":{},"b":1} yields a map holding only b.
                if (value != null) {
                    result.put(key, value);
                }
            }

            // An object with no kept keys becomes null rather than an empty map, and any exception
            // also gives null.
            if (result.size() <= 0) {
                result = null;
            }

        } catch (final Throwable e) {
            result = null;
        }

        return result;
    }

    /**
     * JSONArray to List<Object>
     */
    private static List<Object> convertList(final JSONArray params) {
        List<Object> result;

        try {
            result = new ArrayList<Object>();

            for (int i = 0, length = params.length(); i < length; i++) {
                Object value = params.get(i);

                if (value instanceof JSONArray) {
                    value = convertList((JSONArray)value);
                } else if (value instanceof JSONObject) {
                    value = convertMap((JSONObject)value);
                }

                // Same rule as convertMap: empty nested values are dropped, so [[],2] gives a list
                // holding only 2, and an array with nothing kept yields null.
                if (value != null) {
                    result.add(value);
                }
            }

            if (result.size() <= 0) {
                result = null;
            }

        } catch (final Throwable e) {
            result = null;
        }

        return result;
    }

    /**
     * 공통적인 응답처리
     */
    private boolean onPostCommon(final Map<String, Object> json, final Activity activity) {
        boolean result = true;

        // 응답상태 처리. 응답상태가 음수가 아니면 처리속행을 한다
        final Map<String, Object> response = (Map<String, Object>)json.get(API_RESPONSE);
        // Unboxes response.status as an Integer; a missing response or status, or a non-integer
        // status, throws, and onPostExecute passes that to onPostError.
        final int status = (Integer)response.get(API_STATUS);
        if (status < 0) {
            result = false;

            // -100 and -200 each get their own notice; every other negative status gets the
            // generic alert, whose button sends the request again.
            switch (status) {
                case -100:	// 공사중
                    onPostNoticeConstruction(json, activity);
                    break;

                case -200:	// 클라이언트 업데이트
                    onPostNoticeClientUpdate(json, activity);
                    break;

                default: // 후처리
                    final AlertDialog.Builder alert_confirm = new AlertDialog.Builder(activity);
                    alert_confirm.setMessage(R.string.auth_alert_msg).setTitle(R.string.auth_alert_title).setNegativeButton(R.string.auth_alert_confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // AuthAsyncTask.this is the task that just finished, whose
                                    // _taskParams still hold the listener, parameter map and
                                    // activity, so the retry sends an identical request.
                                    repeat(AuthAsyncTask.this._taskParams);
                                }
                            });
                    final AlertDialog alert = alert_confirm.create();
                    alert.show();
                    break;
            }
        }
        return result;
    }

    /**
     * 공사중에 따른 안내를 호출한다
     */
    private void onPostNoticeConstruction(final Map<String, Object> json, final Activity activity) {
        final AlertDialog.Builder alert_confirm = new AlertDialog.Builder(activity);
        alert_confirm.setMessage(R.string.auth_construction_msg).setTitle(R.string.auth_construction_title).setNegativeButton(R.string.auth_alert_confirm,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The retry starts as soon as the button is pressed, with the same saved
                        // parameters as the generic alert.
                        repeat(AuthAsyncTask.this._taskParams); // 즉시 반복구동을 한다
                    }
                });
        final AlertDialog alert = alert_confirm.create();
        alert.show();
    }

    /**
     * 클라이언트 업데이트에 따른 안내를 호출한다
     */
    private void onPostNoticeClientUpdate(final Map<String, Object> json, final Activity activity) {
        try {
            // Reads data.client.link from the reply; a missing level or a wrong type throws and is
            // swallowed, so no dialog appears, and since onPostCommon still returns false, the
            // listener hears nothing.
            final Map<String, Object> data = (Map<String, Object>)json.get(API_DATA);
            final Map<String, Object> client = (Map<String, Object>)data.get(API_CLIENT);

            final String link = (String)client.get(API_LINK);

            // 알림창
            final AlertDialog.Builder alert_confirm = new AlertDialog.Builder(activity);
            alert_confirm.setMessage(R.string.auth_client_update_msg).setTitle(R.string.auth_client_update_title).setNegativeButton(R.string.auth_alert_confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The button opens the link with ACTION_VIEW and starts no retry,
                            // unlike the other two dialogs.
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(link));
                            activity.startActivity(intent);
                        }
                    });
            final AlertDialog alert = alert_confirm.create();
            alert.show();

        } catch (final Throwable e) {
        }
    }
}
