/*
 * Shows the splash screen and picks the next screen. With no network, a dialog the user cannot
 * cancel resets the stored user to the guest defaults and opens AuthActivity. Otherwise every
 * banner slot is requested, and each reply that parses as a JSON object is stored. Once all
 * replies have arrived, successes and failures alike, the login check runs. A logged-in user's
 * owned contents are re-checked against the server response time before MainActivity opens; anyone
 * else goes to AuthActivity. startNext plays a slide-down animation and launches the chosen intent
 * after a delay.
 */
package com.talnoria.memorizetraining;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.talnoria.auth.AuthActivity;
import com.talnoria.common.network.INetworkResponseListener;
import com.talnoria.memorizetraining.db.DBPool;
import com.talnoria.memorizetraining.helper.SharedPreferenceHelper;
import com.talnoria.memorizetraining.network.Network;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    private Context   context;
    /**
     * The target screen, set by the dialog, checkContentsEnabled or its caller before startNext.
     * The delayed Runnable launches whatever this holds when it runs.
     */
    private Intent    intent;
    private Animation animationMoveDown;

    private Network network;
    private DBPool  dbPool;

    /**
     * Read once in onCreate and sent with the owned-contents request.
     */
    private String userID;

    /**
     * In milliseconds; shorter than the Define.TIME_MILLIS (1000 ms) hand-off delay, so the slide
     * finishes before the next activity starts.
     */
    private static final int SPLASH_ANIMATION_DURATION = 300;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // view setting
        setContentView( R.layout.activity_splash );
        context = this;

        dbPool = DBPool.getInstance( this );
        network = Network.getInstance();

        userID = SharedPreferenceHelper.getUserID( this );

        animationMoveDown = new Animation() {
            @Override
            protected void applyTransformation( float interpolatedTime, Transformation t ) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById( R.id.imgLayer ).getLayoutParams();
                // topMargin grows linearly from 0 to the rounded product of getDimension's value
                // and screen density. A value of 20 at density 2 ends at 40, and is 20 halfway
                // through.
                params.topMargin = (int) ( Math.round( getResources().getDimension( R.dimen.splash_band_move_unit_px ) * getResources().getDisplayMetrics().density ) * interpolatedTime );
                findViewById( R.id.imgLayer ).setLayoutParams( params );
            }
        };
        animationMoveDown.setDuration( SPLASH_ANIMATION_DURATION );

        checkNetwork();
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown( int keyCode, @NonNull KeyEvent event ) {
        super.onKeyDown( keyCode, event );
        switch( keyCode ) {
            case KeyEvent.KEYCODE_BACK:
                // Back reaches onBackPressed only while no request is loading; the method always
                // returns false.
                if( !network.isLoading() ) {
                    onBackPressed();
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void checkNetwork() {
        // Runs on both paths, before the reachability check.
        dbPool.resetEnable();

        if( !network.reachable( this ) ) {
            AlertDialog.Builder builder = new AlertDialog.Builder( context );
            // Not cancelable, so the button is the only way forward.
            builder.setCancelable( false );
            builder.setTitle( getString( R.string.auth_alert_title ) );
            builder.setMessage( getString( R.string.auth_alert_msg ) );
            builder.setPositiveButton( getString( R.string.dialog_done_button_text ), new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    dialog.dismiss();

                    // Disposes the DBPool singleton, then stores the guest id and name and a false
                    // login flag before heading to AuthActivity.
                    DBPool.disposeInstance();
                    SharedPreferenceHelper.setUserID( SplashActivity.this, Define.PREF_USER_ID_DEFAULT );
                    SharedPreferenceHelper.setUserName( SplashActivity.this, Define.PREF_USER_NAME_DEFAULT );
                    SharedPreferenceHelper.setIsLogin( SplashActivity.this, false );
                    intent = new Intent( SplashActivity.this, AuthActivity.class );
                    startNext();
                }
            } );
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            setBannerData();
        }
    }

    private void setBannerData() {
        final ArrayList<String> bannerResponses = new ArrayList<>();
        // banners 1 ~ 3 are requested; contents check starts once all have answered
        for( int idx = 1; idx <= MainActivity.BANNER_MAX_COUNT; idx++) {
            // Each slot is cleared before its request, so a banner whose request fails keeps an
            // empty string rather than an earlier launch's JSON.
            SharedPreferenceHelper.setBannerJSON( context, idx, "" );
            network.requestBannerList( idx, new INetworkResponseListener() {
                @Override
                public void success( int responseID, String result ) {
                    // Successes and failures share one list. The reply that brings it to
                    // BANNER_MAX_COUNT entries hides the loader and moves on, whatever order the
                    // replies come in.
                    bannerResponses.add( result );

                    try {
                        JSONObject resultObj = new JSONObject( result );
                        // Re-serializing the parsed object means a reply that isn't a JSON object
                        // throws here and leaves the slot empty, yet it still counts toward the
                        // total.
                        SharedPreferenceHelper.setBannerJSON( context, responseID, resultObj.toString() );
                    } catch( JSONException e ) {
                        e.printStackTrace();
                    }

                    if( bannerResponses.size() == MainActivity.BANNER_MAX_COUNT ) {
                        network.hideLoading();
                        checkContentsEnabled();
                    }
                }

                @Override
                public void failure( int responseID, String errorString ) {
                    Log.e( "setBannerData", "error: " + errorString );
                    bannerResponses.add( errorString );

                    if( bannerResponses.size() == MainActivity.BANNER_MAX_COUNT ) {
                        network.hideLoading();
                        checkContentsEnabled();
                    }
                }
            } );
        }
        // Shown after all requests are sent and hidden by the last reply.
        network.showLoading( this, getString( R.string.purchase_loading_message ) );
    }

    private void checkContentsEnabled() {
        if( SharedPreferenceHelper.getIsLogin( this ) ) {
            intent = new Intent( this, MainActivity.class );

            // The stored owned-content ids are sent as one value with the user id.
            String contentsOwnIDs = dbPool.getContentsOwnIds();

            network.requestContentsOwnsByIDs( userID, contentsOwnIDs, new INetworkResponseListener() {
                @Override
                public void success( int responseID, String result ) {
                    network.hideLoading();

                    try {
                        JSONArray list = new JSONArray( result );
                        int totalCount = list.length();
                        long responseTime = network.getResponseTime();
                        for( int idx = 0; idx < totalCount; idx++ ) {
                            JSONObject obj = list.getJSONObject( idx );
                            // A content stays enabled (1) unless the server response time is past
                            // its end_time: a response time of 1000 against an end_time of 900
                            // stores 0.
                            dbPool.updateContentsEnabled( obj.getString( "contents_own_id" ), ( responseTime > obj.getLong( "end_time" ) ) ? 0 : 1 );
                        }
                    } catch( JSONException e ) {
                        // A parse error stops the remaining updates, but MainActivity still opens
                        // below.
                        e.printStackTrace();
                    }

                    startNext();
                }

                @Override
                public void failure( int responseID, String errorString ) {
                    Log.e( "checkContentsEnabled", "error: " + errorString );
                    network.hideLoading();

                    // On failure no enablement is updated and MainActivity still opens.
                    startNext();
                }
            } );
            network.showLoading( this, getString( R.string.purchase_loading_message ) );
        } else {
            intent = new Intent( this, AuthActivity.class );
            startNext();
        }
    }

    private void startNext() {
        // After Define.TIME_MILLIS the Runnable launches the chosen screen and calls finish, so
        // Back from there does not return to the splash.
        findViewById( R.id.imgLayer ).startAnimation( animationMoveDown );
        new Handler().postDelayed( new Runnable() {
            @Override
            public void run() {
                startActivity( intent );
                finish();
            }
        }, Define.TIME_MILLIS );
    }

}
