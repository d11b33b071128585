/*
 * This login screen offers three choices: sign in, continue as a guest, or open a sign-up web
 * page. A login tap sends the typed ID and password through AuthAsyncTask. When the response
 * carries code 1, the user is stored in shared preferences, the push identity is swapped and an
 * analytics event is logged. The validity of owned contents is then refreshed against the server,
 * and a welcome dialog opens MainActivity. The login button is disabled while the request runs and
 * re-enabled on either failure path.
 */
package com.talnoria.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.talnoria.common.network.INetworkResponseListener;
import com.talnoria.memorizetraining.Define;
import com.talnoria.memorizetraining.MainActivity;
import com.talnoria.memorizetraining.R;
import com.talnoria.memorizetraining.db.DBPool;
import com.talnoria.memorizetraining.helper.SharedPreferenceHelper;
import com.talnoria.memorizetraining.network.Network;

import java.util.HashMap;
import java.util.Map;

import kr.co.belnovex.android.GCMBelnoVexManager;
import kr.co.belnovex.android.NetworkUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends Activity implements
        View.OnFocusChangeListener, View.OnClickListener {

    /**
     * These keys read the nested response data.login.code, and the value 1 marks a successful
     * login.
     */
    private static final String API_GET_TOKEN_LOGIN = "login";
    private static final String API_GET_TOKEN_CODE = "code";
    private static final int API_GET_TOKEN_CODE_SUCCESS = 1;

    private EditText edtID;
    private EditText edtPwd;
    private ImageView imgLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        edtID = (EditText) findViewById(R.id.edtID);
        edtPwd = (EditText) findViewById(R.id.edtPwd);

        edtID.setOnFocusChangeListener(AuthActivity.this);
        // This hint asks the keyboard to start in English mode, and the same hint is set on the
        // password field.
        edtID.setPrivateImeOptions("defaultInputmode=english;");

        edtPwd.setOnFocusChangeListener(AuthActivity.this);
        edtPwd.setPrivateImeOptions("defaultInputmode=english;");

        imgLogin = (ImageView) findViewById(R.id.imgLogin);

        imgLogin.setOnClickListener(AuthActivity.this);
        findViewById(R.id.imgJoin).setOnClickListener(AuthActivity.this);
        findViewById(R.id.imgGuest).setOnClickListener(AuthActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the field that gains focus changes the selected flags, and the focus-loss calls are
        // ignored. Exactly one of the two fields therefore ends up selected.
        switch (v.getId()) {
            case R.id.edtID:
                if (hasFocus) {
                    edtID.setSelected(true);
                    edtPwd.setSelected(false);
                }
                break;
            case R.id.edtPwd:
                if (hasFocus) {
                    edtID.setSelected(false);
                    edtPwd.setSelected(true);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // Both values are read on every click, although only the login branch uses them. ID is
        // final so the anonymous callbacks below can capture it.
        final String ID = getID();
        String password = getPassword();

        if (viewId == R.id.imgLogin) {
            if (ID != null && password != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(edtPwd.getWindowToken(), 0);

                // Disabling the button blocks repeated taps from starting another task. The
                // rejected-login and error paths turn it back on, while the success path leaves it
                // off until the screen finishes.
                imgLogin.setEnabled(false);
                AuthAsyncTask task = new AuthAsyncTask();
                task.execute(this, ID, password, new AuthAsyncTaskListener() {
                    @Override
                    public void onPostExecute(Map<String, Object> json) {
                        // The casts expect a response shaped as {data: {login: {code: Integer,
                        // name: ...}}}. The name is read later for preferences and the welcome
                        // text.
                        Map<String, Object> data = (Map<String, Object>) json.get(AuthAsyncTask.API_DATA);
                        Map<String, Object> login = (Map<String, Object>) data.get(API_GET_TOKEN_LOGIN);
                        int code = (Integer) login.get(API_GET_TOKEN_CODE);
                        if (code == API_GET_TOKEN_CODE_SUCCESS) {
                            // The shared database instance is disposed before the new user is
                            // saved. checkContentsEnabled below fetches it again with getInstance.
                            DBPool.disposeInstance();
                            SharedPreferenceHelper.setUserID(AuthActivity.this, ID);
                            SharedPreferenceHelper.setUserName(AuthActivity.this, login.get("name").toString());
                            SharedPreferenceHelper.setIsLogin(AuthActivity.this, true);

                            // drop the previous push identity, then register the new one
                            GCMBelnoVexManager.getInstance(getBaseContext()).removeIdentity(new NetworkUtility.NetworkObjectListener() {
                                // Both completion and error call setIdentity, so the new ID is
                                // registered even when removing the old identity fails. Cancel
                                // registers nothing.
                                @Override
                                public void onComplete(String code, String message, JSONObject jsonObject, Integer totalCount, Integer pageNo) {
                                    Log.v("BelnoVex", "removeIdentity - onComplete: " + code + "," + message);
                                    setIdentity(ID);
                                }

                                @Override
                                public void onError(String code, String message) {
                                    Log.e("BelnoVex", "removeIdentity - onError: " + code + "," + message);
                                    setIdentity(ID);
                                }

                                @Override
                                public void onCancel() {
                                }
                            });

                            // flurry
                            FlurryAgent.setUserId(ID);
                            HashMap<String, String> param = new HashMap<String, String>();
                            param.put("user_id", ID);
                            // The event name joins the simple class name and LoggedIn with a
                            // hyphen, for example AuthActivity-LoggedIn, and the user ID is
                            // attached as a parameter.
                            FlurryAgent.logEvent(String.format("%s-%s", getClass().getSimpleName(), "LoggedIn"), param);

                            // This call starts right after removeIdentity is issued and does not
                            // wait for the push callbacks to finish.
                            checkContentsEnabled(ID, login.get("name").toString());
                        } else {
                            // The server answered, but with a code other than 1. The button is
                            // re-enabled, and the token alert's only button just dismisses it.
                            imgLogin.setEnabled(true);
                            AlertDialog.Builder alert_confirm = new AlertDialog.Builder(AuthActivity.this);
                            alert_confirm.setMessage(R.string.auth_token_alert_msg).setTitle(R.string.auth_token_alert_title)
                                    .setNegativeButton(R.string.auth_alert_confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            AlertDialog alert = alert_confirm.create();
                            alert.show();
                        }
                    }

                    @Override
                    public void onPostError(Throwable error) {
                        // The request itself failed. This path uses a different message and title
                        // from the rejected-login alert, and it also re-enables the button.
                        imgLogin.setEnabled(true);
                        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(AuthActivity.this);
                        alert_confirm.setMessage(R.string.auth_alert_msg).setTitle(R.string.auth_alert_title)
                                .setNegativeButton(R.string.auth_alert_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        AlertDialog alert = alert_confirm.create();
                        alert.show();
                    }
                });
            } else {
                // This toast is shown when either field returned null text.
                Toast.makeText(this, R.string.auth_failed, Toast.LENGTH_SHORT).show();
            }
        } else if (viewId == R.id.imgJoin) {
            Intent intent = new Intent(this, AuthJoinWebActivity.class);
            startActivity(intent);
        } else if (viewId == R.id.imgGuest) {
            // Guest mode stores the default ID and name and clears the login flag. It then goes
            // straight to MainActivity and finishes this screen, with no network call.
            SharedPreferenceHelper.setUserID(this, Define.PREF_USER_ID_DEFAULT);
            SharedPreferenceHelper.setUserName(this, Define.PREF_USER_NAME_DEFAULT);
            SharedPreferenceHelper.setIsLogin(this, false);

            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            this.finish();
        }
    }

    /**
     * The ID is registered with the push manager, and both outcomes are only logged, so a failure
     * here never interrupts the login flow.
     */
    private void setIdentity(String ID) {
        GCMBelnoVexManager.getInstance(this).setIdentity(ID, new NetworkUtility.NetworkObjectListener() {
            @Override
            public void onComplete(String code, String message, JSONObject jsonObject, Integer totalCount, Integer pageNo) {
                Log.v("BelnoVex", "setIdentity - onComplete: " + code + "," + message);
            }

            @Override
            public void onError(String code, String message) {
                Log.e("BelnoVex", "setIdentity - onError: " + code + "," + message);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * The locally stored owned-content IDs are sent with the user ID, and each returned entry is
     * marked enabled or disabled. Both success and failure end in startNext, so a network or parse
     * error still lets the user in with the existing flags.
     */
    private void checkContentsEnabled(String userID, final String userName) {
        final DBPool dbPool = DBPool.getInstance(this);
        String ownsIDs = dbPool.getContentsOwnIds();
        final Network network = new Network();
        network.requestContentsOwnsByIDs(userID, ownsIDs, new INetworkResponseListener() {
            @Override
            public void success(int responseID, String result) {
                network.hideLoading();
                try {
                    JSONArray list = new JSONArray(result);
                    int total = list.length();
                    long serverTime = network.getResponseTime();
                    for (int i = 0; i < total; i++) {
                        JSONObject obj = list.getJSONObject(i);
                        // An entry is expired only when the server time is strictly past its
                        // end_time. For example, with serverTime 1000, end_time 900 stores 0,
                        // while end_time 1000 stores 1.
                        dbPool.updateContentsEnabled(obj.getString("contents_own_id"),
                                (serverTime > obj.getLong("end_time")) ? 0 : 1);
                    }
                } catch (JSONException e) {
                    // A parse error stops the remaining updates, but startNext still runs below.
                    e.printStackTrace();
                }
                startNext(userName);
            }

            @Override
            public void failure(int responseID, String errorString) {
                Log.e("checkContentsEnabled", "error: " + errorString);
                network.hideLoading();
                startNext(userName);
            }
        });
        // The loading indicator is shown after the request is issued. Both callbacks hide it
        // before continuing.
        network.showLoading(AuthActivity.this, getResources().getString(R.string.purchase_loading_message));
    }

    /**
     * The success message is formatted with userName. Only the dialog button opens MainActivity
     * and finishes this screen, so the user stays here until they confirm.
     */
    private void startNext(String userName) {
        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(AuthActivity.this);
        alert_confirm.setMessage(String.format(getResources().getString(R.string.auth_success_msg), userName)).setTitle(R.string.auth_success_title)
                .setNegativeButton(R.string.auth_alert_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(AuthActivity.this, MainActivity.class);
                        startActivity(intent);
                        AuthActivity.this.finish();
                    }
                });

        AlertDialog alert = alert_confirm.create();
        alert.show();
    }

    /**
     * This returns the field text, or null when getText returned null. An empty field yields an
     * empty string, not null, so it passes the null check in onClick.
     */
    private String getID() {
        if (edtID.getText() != null) {
            return edtID.getText().toString();
        } else {
            return null;
        }
    }

    private String getPassword() {
        if (edtPwd.getText() != null) {
            return edtPwd.getText().toString();
        } else {
            return null;
        }
    }
}
