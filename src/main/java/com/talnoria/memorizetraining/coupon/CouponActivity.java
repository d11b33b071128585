/*
 * Collects a coupon code typed across four fields of at most four characters each and submits it
 * for the stored user through the shared Network instance. Each field's text watcher recomputes
 * the total length and marks the confirm button selected only when the sum equals
 * Define.AUTH_COUPON_CODE_LENGTH. The watchers on the first three fields also move focus onward
 * once that field is full. A confirm click goes to checkCoupon, which acts only when the button is
 * selected, joins the fields, checks the length again and sends the request with a loading
 * indicator. Each onResume checks connectivity and closes the activity through a non-cancelable
 * dialog when the network is unreachable.
 */
package com.talnoria.memorizetraining.coupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.talnoria.common.network.INetworkResponseListener;
import com.talnoria.memorizetraining.Define;
import com.talnoria.memorizetraining.R;
import com.talnoria.memorizetraining.helper.SharedPreferenceHelper;
import com.talnoria.memorizetraining.network.Network;

public class CouponActivity extends Activity implements
        View.OnFocusChangeListener,
        View.OnClickListener,
        View.OnKeyListener {
    /**
     * Obtained from Network.getInstance(); it sends the coupon request and owns the loading
     * indicator that the response callbacks hide.
     */
    private Network network;
    /**
     * The activity itself, kept so the anonymous listener classes can build dialogs without
     * writing CouponActivity.this.
     */
    private Context context;

    // --------------------------------------------------
    // Resources
    // --------------------------------------------------
    private EditText edit1;
    /**
     * edit2 to edit4 follow edit1 in typing order, and focus moves from each full field to the
     * next.
     */
    private EditText edit2;
    private EditText edit3;
    private EditText edit4;

    /**
     * Its selected state doubles as an enabled flag: checkCodeLength sets it, checkCoupon reads
     * it, and the wrong-length dialog clears it.
     */
    private ImageButton btnConfirm;

    /**
     * Read once in onCreate from shared preferences and sent with every coupon request made by
     * this activity.
     */
    private String userID;

    // --------------------------------------------------
    // Activity Override Methods
    // --------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        this.context = this;
        this.network = Network.getInstance();
        this.userID = SharedPreferenceHelper.getUserID(this);

        // One filter array is shared by all four fields: LengthFilter stops each field at four
        // characters, and AllCaps turns entered letters to upper case.
        InputFilter[] inputFilter = new InputFilter[2];
        inputFilter[0] = new InputFilter.LengthFilter(4);
        inputFilter[1] = new InputFilter.AllCaps();

        edit1 = findViewById(R.id.edit1);
        edit2 = findViewById(R.id.edit2);
        edit3 = findViewById(R.id.edit3);
        edit4 = findViewById(R.id.edit4);

        edit1.setFilters(inputFilter);
        edit1.setOnFocusChangeListener(this);
        edit1.setOnKeyListener(this);
        edit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, deletions included, so the confirm button loses its selected
                // state as soon as the total drops below the required length.
                CouponActivity.this.checkCodeLength();
                if(s.length() == 4) {
                    edit1.clearFocus();
                    edit2.requestFocus();
                }
            }
        });

        edit2.setFilters(inputFilter);
        edit2.setOnFocusChangeListener(this);
        edit2.setOnKeyListener(this);
        edit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                CouponActivity.this.checkCodeLength();
                if(s.length() == 4) {
                    edit2.clearFocus();
                    edit3.requestFocus();
                }
            }
        });

        edit3.setFilters(inputFilter);
        edit3.setOnFocusChangeListener(this);
        edit3.setOnKeyListener(this);
        edit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                CouponActivity.this.checkCodeLength();
                if(s.length() == 4) {
                    edit3.clearFocus();
                    edit4.requestFocus();
                }
            }
        });

        edit4.setFilters(inputFilter);
        edit4.setOnFocusChangeListener(this);
        edit4.setOnKeyListener(this);
        edit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // The last field has no field after it, so it only rechecks the total length.
                CouponActivity.this.checkCodeLength();
            }
        });

        btnConfirm = findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(this);
        // Starts unselected, so checkCoupon ignores clicks until the fields together reach the
        // required length.
        btnConfirm.setSelected(false);

        findViewById(R.id.imgBack).setOnClickListener(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so coming back to the activity while offline
        // also shows the closing dialog.
        checkNetwork();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // --------------------------------------------------
    // Activity Key Event Override Methods
    // --------------------------------------------------
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Calls super for every key, then returns false in both branches, so the key is reported as
     * not consumed even after Back triggers onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return false;
            default: break;
        }
        return false;
    }

    // --------------------------------------------------
    // Override
    // --------------------------------------------------
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Marks whichever of the first three fields gains focus as selected and clears the other
        // two; losing focus changes nothing.
        switch (v.getId()) {
            case R.id.edit1:
                if(hasFocus) {
                    edit1.setSelected(true);
                    edit2.setSelected(false);
                    edit3.setSelected(false);
                }
                break;
            case R.id.edit2:
                if(hasFocus) {
                    edit1.setSelected(false);
                    edit2.setSelected(true);
                    edit3.setSelected(false);
                }
                break;
            case R.id.edit3:
                if(hasFocus) {
                    edit1.setSelected(false);
                    edit2.setSelected(false);
                    edit3.setSelected(true);
                }
                break;
        }
    }
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Swallow the enter key in the code fields
        return keyCode == KeyEvent.KEYCODE_ENTER;
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.imgBack: onBackPressed(); break;
            case R.id.btnConfirm: checkCoupon(); break;
            default: break;
        }
    }

    // --------------------------------------------------
    // Methods
    // --------------------------------------------------
    private void checkNetwork() {
        // Only the unreachable case acts; the dialog cannot be cancelled, so its single button,
        // which dismisses it and finishes the activity, is the only way out.
        if(!network.reachable(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.auth_alert_title));
            builder.setMessage(getResources().getString(R.string.auth_alert_msg));
            builder.setPositiveButton(getResources().getString(R.string.dialog_done_button_text),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            builder.create().show();
        }
    }
    private void checkCoupon() {
        // Ignores the click unless checkCodeLength marked the button selected, that is, the fields
        // together held exactly Define.AUTH_COUPON_CODE_LENGTH characters at the last edit.
        if(btnConfirm.isSelected()) {
            String couponCode = getCouponCode();
            // Second length check on the joined string; on failure the dialog's button clears the
            // selected state, so further clicks are ignored until a text change recomputes it.
            if(couponCode.length() != Define.AUTH_COUPON_CODE_LENGTH) {
                AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
                alert_confirm.setMessage(R.string.coupon_failed_msg).setTitle(R.string.coupon_failed).setNegativeButton(R.string.auth_alert_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        btnConfirm.setSelected(false);
                    }
                });
                AlertDialog alert = alert_confirm.create();
                alert.show();
            } else {
                // Both callbacks hide the loading indicator shown just below. Success shows a
                // dialog whose button finishes the activity. Failure logs the error and shows a
                // dialog that leaves the fields as typed, so the user can edit and send again.
                network.requestCoupon(context, userID, couponCode, new INetworkResponseListener() {
                    @Override
                    public void success(int responseID, String result) {
                        network.hideLoading();
                        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(context);
                        alert_confirm.setMessage(R.string.coupon_success_msg).setTitle(R.string.coupon_success).setNegativeButton(R.string.auth_alert_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        AlertDialog alert = alert_confirm.create();
                        alert.show();
                    }

                    @Override
                    public void failure(int responseID, String errorString) {
                        Log.e("requestCoupon", "error: " + errorString);
                        network.hideLoading();
                        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(context);
                        alert_confirm.setMessage(R.string.coupon_failed_msg).setTitle(R.string.coupon_failed).setNegativeButton(R.string.auth_alert_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        AlertDialog alert = alert_confirm.create();
                        alert.show();
                    }
                });
                // Shown after the request call is issued; the success and failure callbacks above
                // are what hide it.
                network.showLoading(this, getResources().getString(R.string.purchase_loading_message));
            }
        }
    }
    private String getCouponCode() {
        // Upper-cases each field and joins them in order; for example, ABCD, EFGH, IJKL and MNOP
        // give ABCDEFGHIJKLMNOP.
        return edit1.getText().toString().toUpperCase() +
                edit2.getText().toString().toUpperCase() +
                edit3.getText().toString().toUpperCase() +
                edit4.getText().toString().toUpperCase();
    }
    private void checkCodeLength() {
        // Sums the four field lengths, e.g. 4+4+4+3 = 15, and selects the button only when the sum
        // equals Define.AUTH_COUPON_CODE_LENGTH exactly.
        int codeLength = edit1.length() + edit2.length() + edit3.length() + edit4.length();
        btnConfirm.setSelected(codeLength == Define.AUTH_COUPON_CODE_LENGTH);
    }
}
