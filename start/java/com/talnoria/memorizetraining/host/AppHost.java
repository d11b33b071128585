// The host's part of a device under Robolectric: the stand-in server, the app's server settings,
// bringing up each started activity and letting time pass until the app rests on a screen.
package com.talnoria.memorizetraining.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

public final class AppHost {

    /** Quiet steps (100 ms of device time, 20 ms of real time each) that count as resting. */
    private static final int QUIET_STEPS = 60;

    public final StubServer server;
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /** Each activity started for a result, with the activity that waits for it and the request code. */
    private final Map<Activity, ShadowActivity.IntentForResult> resultTo = new HashMap<>();
    private final Map<Activity, Activity> callers = new HashMap<>();

    private AppHost( StubServer server ) {
        this.server = server;
    }

    /** Starts the stand-in server on a free local port and points the app's settings at it. */
    public static AppHost start() throws Exception {
        StubServer server = StubServer.start( 0, new File( "stubs/server-data.json" ) );
        HttpsURLConnection.setDefaultSSLSocketFactory( StubServer.trustedSocketFactory() );
        System.setProperty( "memorizetraining.api.url", server.getBaseUrl() );
        System.setProperty( "memorizetraining.auth.url", server.getBaseUrl() );
        System.setProperty( "belnovex.push.url", server.getBaseUrl() );
        return new AppHost( server );
    }

    public void stop() {
        for( ActivityController<? extends Activity> controller : controllers ) {
            try {
                controller.pause().stop().destroy();
            } catch( RuntimeException ignored ) {
                // already finished and destroyed by the app
            }
        }
        server.stop();
    }

    /** The activity that the manifest's launcher entry names. */
    public Activity launch() throws ClassNotFoundException {
        Intent main = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER )
                .setPackage( RuntimeEnvironment.getApplication().getPackageName() );
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities( main, 0 ).get( 0 ).activityInfo.name;
        return bringUp( new Intent( main ).setClassName( RuntimeEnvironment.getApplication(), name ) );
    }

    /** Creates, starts and shows the activity an intent names, as Android would. */
    public Activity bringUp( Intent intent ) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName( intent.getComponent().getClassName() ).asSubclass( Activity.class );
        ActivityController<? extends Activity> controller = Robolectric.buildActivity( type, intent ).setup();
        // the window shows, which Robolectric leaves untold: views that run only then (a flipper) start
        controller.get().getWindow().getDecorView().dispatchWindowVisibilityChanged( View.VISIBLE );
        controllers.add( controller );
        return controller.get();
    }

    /** Brings a screen to the front again after the screens over it closed: stop, restart, resume. */
    public Activity returnTo( Activity activity ) {
        for( ActivityController<? extends Activity> controller : controllers ) {
            if( controller.get() == activity ) {
                controller.pause().stop().restart().start().resume();
            }
        }
        return activity;
    }

    /**
     * Lets device time pass a frame (20 ms) at a time, the screen on top drawn after each as a
     * device's display does, so that view animations and drawer slides run to their end.
     */
    public void pass( long millis ) {
        for( long passed = 0; passed < millis; passed += 20 ) {
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( Math.min( 20, millis - passed ) ) );
            Activity top = top();
            View decor = top == null ? null : top.getWindow().peekDecorView();
            if( decor != null && decor.getWidth() > 0 && decor.getHeight() > 0 ) {
                // the frame's time, by which view animations run, as the window's own drawing sets it
                ReflectionHelpers.setField( ReflectionHelpers.getField( decor, "mAttachInfo" ), "mDrawingTime", SystemClock.uptimeMillis() );
                // a new frame each time: Robolectric's legacy canvas keeps a growing record per bitmap
                decor.draw( new Canvas( Bitmap.createBitmap( decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888 ) ) );
            }
        }
    }

    /**
     * Lets device time and real time pass, bringing up each activity and running each service the
     * app starts, until nothing new is started for a while. Returns the activity on top.
     */
    public Activity settle() throws ClassNotFoundException {
        Activity top = top();
        int quiet = 0;
        while( quiet < QUIET_STEPS ) {
            pass( 100 );
            closeFinished();
            if( runServices() ) {
                quiet = 0;
                continue;
            }
            Intent next = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
            if( next != null && next.getComponent() != null ) {
                Activity caller = top();
                top = bringUp( next );
                ShadowActivity.IntentForResult started = forResult( top, next );
                if( caller != null && started != null && started.requestCode >= 0 ) {
                    resultTo.put( top, started );
                    callers.put( top, caller );
                }
                quiet = 0;
                continue;
            }
            quiet++;
            try {
                Thread.sleep( 20 );
            } catch( InterruptedException e ) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return top;
    }

    /**
     * Pauses, stops and destroys each activity that has finished, as Android does, and hands its
     * result to the activity that started it for one.
     */
    private void closeFinished() {
        for( ActivityController<? extends Activity> controller : controllers ) {
            Activity activity = controller.get();
            if( activity.isFinishing() && !activity.isDestroyed() ) {
                controller.pause().stop().destroy();
                ShadowActivity.IntentForResult started = resultTo.remove( activity );
                if( started != null ) {
                    ShadowActivity finished = shadowOf( activity );
                    shadowOf( callers.remove( activity ) ).callOnActivityResult( started.requestCode, finished.getResultCode(), finished.getResultIntent() );
                }
            }
        }
    }

    /** How the app started an intent (its request code), read in step with getNextStartedActivity. */
    private static ShadowActivity.IntentForResult forResult( Activity any, Intent intent ) {
        ShadowActivity.IntentForResult started = shadowOf( any ).getNextStartedActivityForResult();
        // skips the intents that a test took from the started list itself
        while( started != null && started.intent != intent ) {
            started = shadowOf( any ).getNextStartedActivityForResult();
        }
        return started;
    }

    /** Runs each service the app has started, as Android would: an IntentService handles its intent. */
    public boolean runServices() throws ClassNotFoundException {
        boolean ran = false;
        Intent service;
        while( ( service = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService() ) != null ) {
            Class<? extends IntentService> type = Class.forName( service.getComponent().getClassName() ).asSubclass( IntentService.class );
            Robolectric.buildIntentService( type, service ).create().handleIntent().destroy();
            ran = true;
        }
        return ran;
    }

    /** The last activity brought up that is not finishing. */
    public Activity top() {
        for( int i = controllers.size() - 1; i >= 0; i-- ) {
            Activity activity = controllers.get( i ).get();
            if( !activity.isFinishing() && !activity.isDestroyed() ) {
                return activity;
            }
        }
        return null;
    }

    /** The dialog on top, if one shows. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts shown by the screen and by a dialog over it. */
    public static List<String> texts( Activity activity ) {
        List<String> texts = new ArrayList<>();
        collect( activity.getWindow().getDecorView(), texts );
        Dialog dialog = dialog();
        if( dialog != null ) {
            collect( dialog.getWindow().getDecorView(), texts );
        }
        return texts;
    }

    private static void collect( View view, List<String> texts ) {
        if( view.getVisibility() != View.VISIBLE ) {
            return;
        }
        if( view instanceof TextView && ( (TextView) view ).getText().length() > 0 ) {
            texts.add( ( (TextView) view ).getText().toString() );
        }
        if( view instanceof ViewGroup ) {
            for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ ) {
                collect( ( (ViewGroup) view ).getChildAt( i ), texts );
            }
        }
    }

    /** Draws the screen, and a dialog over it, into a PNG file. */
    public static void savePng( Activity activity, File file ) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap( decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( bitmap );
        decor.draw( canvas );
        Dialog dialog = dialog();
        if( dialog != null ) {
            View dialogDecor = dialog.getWindow().getDecorView();
            canvas.translate( ( decor.getWidth() - dialogDecor.getWidth() ) / 2f, ( decor.getHeight() - dialogDecor.getHeight() ) / 2f );
            dialogDecor.draw( canvas );
        }
        try( FileOutputStream out = new FileOutputStream( file ) ) {
            bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
        }
    }
}
