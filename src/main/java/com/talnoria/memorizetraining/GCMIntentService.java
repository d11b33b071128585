/*
 * Fills in the GCMBasicIntentService hooks for push notifications: the app name from string
 * resources, the small and large notification icons, and SplashActivity as the activity to open.
 */
package com.talnoria.memorizetraining;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talnoria.gcm.GCMBasicIntentService;

public class GCMIntentService extends GCMBasicIntentService {

    @Override
    protected String appName() {
        return getApplicationContext().getResources().getString(R.string.app_name);
    }

    @Override
    protected int appIconId() {
        return R.mipmap.ic_noti;
    }

    @Override
    protected Bitmap appLargeIcon() {
        // Decodes the launcher bitmap from resources on every call; nothing is cached.
        return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
    }

    @Override
    protected Class<? extends Activity> mainActivity() {
        return SplashActivity.class;
    }

}
