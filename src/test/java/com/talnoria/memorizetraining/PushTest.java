/*
 * Robolectric tests that drive the app's push registration, settings and message delivery against
 * a stub push server reached through host.server. Each test starts the app, acts through views,
 * dialogs or GCM-shaped broadcasts, and lets queued work run with host.settle. It then checks
 * three things: the routes the stub recorded, the stub's stored device record, and the default
 * shared preferences. Registration takes two starts. The first only obtains a GCM token. The
 * second registers the device and stores IDX, TOKEN and APPKEY. RecordingService subclasses the
 * app's push service so that one instance can capture several messages in turn.
 */
package com.talnoria.memorizetraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.talnoria.auth.AuthActivity;
import com.talnoria.gcm.OpenURLActivity;
import com.talnoria.memorizetraining.host.AppHost;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kr.co.belnovex.android.GCMBelnoVexManager;
import kr.co.belnovex.android.GCMConstants;
import kr.co.belnovex.android.NetworkUtility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.PushService;

public class PushTest extends AppTestBase {

    /**
     * The app key the tests expect the app to report. It is compared with the APPKEY preference
     * and names the XML file under files/belnovex.
     */
    private static final String APP_KEY = "mtmel7z1r4n9m06n0";

    @Test
    public void firstStartGetsAGcmIdAndTheNextRegistersTheDevice() throws Exception {
        startApp();
        String token = GCMConstants.getProjectToken( app() );
        assertFalse( token.isEmpty() );
        assertEquals( "", pref( "IDX" ) );
        assertTrue( push().routes().isEmpty() );

        restart();
        String idx = pref( "IDX" );
        assertEquals( token, push().device( idx ).getString( "token" ) );
        assertEquals( token, pref( "TOKEN" ) );
        assertEquals( APP_KEY, pref( "APPKEY" ) );
        // The registration also writes an XML file named after the app key. The assertion needs
        // APP, IDX and TOKEN adjacent and in that order, and it prints the whole file if they are
        // not.
        String xml = new String( Files.readAllBytes( new File( app().getFilesDir(), "belnovex/" + APP_KEY + ".xml" ).toPath() ), StandardCharsets.UTF_8 );
        assertTrue( xml, xml.contains( "<APP>" + APP_KEY + "</APP><IDX>" + idx + "</IDX><TOKEN>" + token + "</TOKEN>" ) );
    }

    @Test
    public void aKnownTokenSendsNothingAndANewGcmIdChangesTheTokenOfTheSameDevice() throws Exception {
        registeredStart();
        String idx = pref( "IDX" );
        restart();
        // The only recorded route is still the second start's registration, so the third start
        // with an unchanged token sent nothing.
        assertEquals( Collections.singletonList( "device/register" ), push().routes() );

        // GCM hands the app a new registration id
        app().sendBroadcast( gcm( "com.google.android.c2dm.intent.REGISTRATION" ).putExtra( "registration_id", "renewed-id" ) );
        // Settling before the restart lets the broadcast be handled before the next start reads
        // the token.
        host.settle();
        restart();
        // The new id is sent as a token update, not as a second registration, and the device keeps
        // its IDX.
        assertEquals( Arrays.asList( "device/register", "device/token" ), push().routes() );
        assertEquals( idx, pref( "IDX" ) );
        assertEquals( "renewed-id", push().device( idx ).getString( "token" ) );
        assertEquals( "renewed-id", pref( "TOKEN" ) );
    }

    @Test
    public void aMissingAppKeyReportsItsCodeAndSendsNothing() throws Exception {
        startApp();
        // The package's meta-data is changed in place after the first start, so the later
        // setDevice call finds no app key.
        shadowOf( app().getPackageManager() ).getInternalMutablePackageInfo( app().getPackageName() )
                .applicationInfo.metaData.remove( GCMBelnoVexManager.META_APP_KEY );
        // Both onError and onComplete add to the same list, so the single-element assertion proves
        // exactly one callback of either kind, carrying code 904.
        final List<String> codes = new ArrayList<>();
        GCMBelnoVexManager.getInstance( app() ).setDevice( new NetworkUtility.NetworkDataListener() {
            @Override
            public void onError( String code, String message ) {
                codes.add( code );
            }

            @Override
            public void onComplete( String code, String message, ArrayList<?> list, Integer total, Integer page ) {
                codes.add( code );
            }

            @Override
            public void onCancel() {
            }
        } );
        host.settle();
        assertEquals( Collections.singletonList( "904" ), codes );
        assertTrue( push().routes().isEmpty() );
    }

    @Test
    public void loggingInBindsTheDeviceToTheUserAndLoggingOutDropsIt() throws Exception {
        Activity auth = registeredStart();
        String idx = pref( "IDX" );
        ( (EditText) auth.findViewById( R.id.edtID ) ).setText( "test1" );
        ( (EditText) auth.findViewById( R.id.edtPwd ) ).setText( "pass1" );
        auth.findViewById( R.id.imgLogin ).performClick();
        host.settle();
        // Once the welcome dialog is up, its negative button is the one that moves on to
        // MainActivity.
        button( DialogInterface.BUTTON_NEGATIVE );
        Activity main = host.settle();
        assertEquals( MainActivity.class, main.getClass() );
        assertEquals( "test1", push().device( idx ).getString( "identity" ) );

        // While logged in, txtLogin logs out; the positive button confirms, and the stub's device
        // loses its identity.
        main.findViewById( R.id.txtLogin ).performClick();
        button( DialogInterface.BUTTON_POSITIVE );
        assertEquals( AuthActivity.class, host.settle().getClass() );
        assertFalse( push().device( idx ).has( "identity" ) );
    }

    @Test
    public void choosingPushOffOrOnReachesTheServerOncePerChange() throws Exception {
        // Entering as the guest skips login; btnSetting on the next screen opens the settings
        // screen.
        registeredStart().findViewById( R.id.imgGuest ).performClick();
        host.settle().findViewById( R.id.btnSetting ).performClick();
        Activity settings = host.settle();
        String idx = pref( "IDX" );
        // the stored choice (on) is sent once after registration
        assertEquals( 1, enableRequests() );

        settings.findViewById( R.id.imgPushOff ).performClick();
        host.settle();
        assertEquals( 2, enableRequests() );
        assertFalse( push().device( idx ).getBoolean( "enabled" ) );

        // Tapping the option that is already chosen sends no request, so the count stays at 2.
        settings.findViewById( R.id.imgPushOff ).performClick();
        host.settle();
        assertEquals( 2, enableRequests() );

        settings.findViewById( R.id.imgPushOn ).performClick();
        host.settle();
        assertEquals( 3, enableRequests() );
        assertTrue( push().device( idx ).getBoolean( "enabled" ) );
    }

    @Test
    public void aPushShowsTheMessageWithItsPictureAndItsTapOpensTheCheckedLink() throws Exception {
        registeredStart();
        Notification notification = receive( "event_0602", "새 강좌 할인 이벤트가 시작되었습니다.", "push_event_0602" );
        assertEquals( app().getString( R.string.app_name ), notification.extras.getCharSequence( Notification.EXTRA_TITLE ).toString() );
        // A message with an img value is shown in the big picture style.
        assertEquals( Notification.BigPictureStyle.class.getName(), notification.extras.getString( Notification.EXTRA_TEMPLATE ) );

        // bringUp starts the intent saved in the notification's PendingIntent, as a tap would.
        Activity open = host.bringUp( shadowOf( notification.contentIntent ).getSavedIntent() );
        assertEquals( OpenURLActivity.class, open.getClass() );
        // The view intent is started later than the activity itself, so nextStarted polls for it.
        Intent browser = nextStarted();
        assertEquals( Intent.ACTION_VIEW, browser.getAction() );
        assertEquals( "http://eng.training-site.example/promotion/memorize/event", browser.getDataString() );
        // Opening the link also reports the message to the stub on the message/check route.
        assertTrue( push().routes().contains( "message/check" ) );
        assertTrue( open.isFinishing() );
    }

    @Test
    public void aPushWithoutLinkOpensTheSplashAndARefusedCheckOpensNothing() throws Exception {
        registeredStart();
        Notification plain = receive( "notice_0601", "오늘의 단어 학습을 시작해 보세요.", "" );
        // An empty img gives the big text style instead, and the tap opens SplashActivity
        // directly.
        assertEquals( Notification.BigTextStyle.class.getName(), plain.extras.getString( Notification.EXTRA_TEMPLATE ) );
        assertEquals( SplashActivity.class.getName(), shadowOf( plain.contentIntent ).getSavedIntent().getComponent().getClassName() );

        // the user turns push off (as settings does); a link then stays closed
        GCMBelnoVexManager.getInstance( app() ).setPush( false, null );
        host.settle();
        Notification linked = receive( "notice_0603", "시험 모드가 새로워졌습니다.", "" );
        Activity open = host.bringUp( shadowOf( linked.contentIntent ).getSavedIntent() );
        assertEquals( OpenURLActivity.class, open.getClass() );
        // OpenURLActivity still sends message/check and finishes, but starts nothing within
        // nextStarted's wait.
        assertNull( nextStarted() );
        assertTrue( push().routes().contains( "message/check" ) );
        assertTrue( open.isFinishing() );
    }

    @Test
    public void twoPushesInARowEachShowTheirOwnMessage() throws Exception {
        registeredStart();
        // Building the service through Robolectric runs its create step; the tests then feed it
        // intents by hand.
        RecordingService service = Robolectric.buildIntentService( RecordingService.class ).create().get();
        service.receive( push( "event_0602", "새 강좌 할인 이벤트가 시작되었습니다.", "push_event_0602" ) );
        service.receive( push( "notice_0601", "오늘의 단어 학습을 시작해 보세요.", "" ) );
        host.settle();
        // Sorting makes the check independent of the order in which the service posts the two
        // messages.
        Collections.sort( service.shown );
        assertEquals( Arrays.asList( "event_0602 새 강좌 할인 이벤트가 시작되었습니다.", "notice_0601 오늘의 단어 학습을 시작해 보세요." ), service.shown );
    }

    /** The app's push service, keeping the notifications that it posts. */
    public static class RecordingService extends GCMIntentService {
        /**
         * Each entry is the message tag, a space, and the message text as the service passes it
         * on. The URL-encoded text is expected back decoded.
         */
        final List<String> shown = new ArrayList<>();

        /**
         * Calls the protected onHandleIntent directly, so each push is handled on the caller's
         * thread without the service's own queue.
         */
        void receive( Intent push ) {
            onHandleIntent( push );
        }

        @Override
        protected void showNotification( Context context, String message, String url, Bitmap bitmap, String msgTag, String mode ) {
            shown.add( msgTag + " " + message );
        }
    }

    /* helpers */

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private PushService push() {
        return host.server.getPush();
    }

    private static String pref( String key ) {
        // A missing key reads as the empty string, which the tests use to mean "not stored".
        return PreferenceManager.getDefaultSharedPreferences( app() ).getString( key, "" );
    }

    private int enableRequests() {
        // Counts every device/enable entry among the recorded routes, repeats included.
        return Collections.frequency( push().routes(), "device/enable" );
    }

    /** The process starts again: the application's start, then the launcher. */
    private Activity restart() throws Exception {
        // Reruns start-up on the same Application object. Preferences and files kept by the first
        // run stay in place.
        app().onCreate();
        return startApp();
    }

    /** The first start gets a GCM id, the next registers the device; rests on the sign-in screen. */
    private Activity registeredStart() throws Exception {
        startApp();
        Activity auth = restart();
        // Fails early if the second start did not register, before a test relies on IDX.
        assertNotEquals( "", pref( "IDX" ) );
        return auth;
    }

    /** An intent from GCM to this app. */
    private static Intent gcm( String action ) {
        // The package name restricts delivery to this app. The same name as a category matches how
        // GCM addresses its intents.
        return new Intent( action ).setPackage( app().getPackageName() ).addCategory( app().getPackageName() );
    }

    /** GCM delivers a push; returns the notification it leaves. */
    private Notification receive( String tag, String message, String img ) throws Exception {
        app().sendBroadcast( push( tag, message, img ) );
        host.settle();
        NotificationManager manager = (NotificationManager) app().getSystemService( Context.NOTIFICATION_SERVICE );
        // Reads the notification posted with id 0; cancelAll afterwards ensures the next receive
        // cannot return this one again.
        Notification notification = shadowOf( manager ).getNotification( 0 );
        assertEquals( message, notification.extras.getCharSequence( Notification.EXTRA_TEXT ).toString() );
        manager.cancelAll();
        return notification;
    }

    private static Intent push( String tag, String message, String img ) throws Exception {
        // The data.* extras form a GCM data payload. The message is URL-encoded as UTF-8, and an
        // empty img means no picture.
        return gcm( "com.google.android.c2dm.intent.RECEIVE" ).putExtra( "data.code", "{\"PT\":\"N\"}" )
                .putExtra( "data.message", URLEncoder.encode( message, "UTF-8" ) ).putExtra( "data.msgTag", tag ).putExtra( "data.img", img );
    }

    /**
     * Clicks a button of the dialog AppHost reports; the cast fails if that dialog is not an
     * AlertDialog.
     */
    private static void button( int which ) {
        ( (AlertDialog) AppHost.dialog() ).getButton( which ).performClick();
    }

    /** The next activity the app starts within a few seconds, or null. */
    private static Intent nextStarted() throws InterruptedException {
        // Up to 40 rounds. Each advances the main looper clock by 100 ms and then sleeps 25 ms of
        // real time for background threads: about 4 s simulated and at least 1 s real.
        // getNextStartedActivity consumes the intent it returns.
        for( int step = 0; step < 40; step++ ) {
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 100 ) );
            Intent next = shadowOf( app() ).getNextStartedActivity();
            if( next != null ) {
                return next;
            }
            Thread.sleep( 25 );
        }
        return null;
    }
}
