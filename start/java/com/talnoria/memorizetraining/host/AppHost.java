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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

public final class AppHost {

    /** Quiet steps (100 ms of device time, 20 ms of real time each) that count as resting. */
    private static final int QUIET_STEPS = 60;

    public final StubServer server;
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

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
     * Lets device time and real time pass, bringing up each activity and running each service the
     * app starts, until nothing
     * new is started for a while. Returns the activity on top.
     */
    public Activity settle() throws ClassNotFoundException {
        Activity top = top();
        int quiet = 0;
        while( quiet < QUIET_STEPS ) {
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 100 ) );
            closeFinished();
            if( runServices() ) {
                quiet = 0;
                continue;
            }
            Intent next = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
            if( next != null && next.getComponent() != null ) {
                top = bringUp( next );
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

    /** Pauses, stops and destroys each activity that has finished, as Android does. */
    private void closeFinished() {
        for( ActivityController<? extends Activity> controller : controllers ) {
            if( controller.get().isFinishing() && !controller.get().isDestroyed() ) {
                controller.pause().stop().destroy();
            }
        }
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
