/*
 * Tests the app's server-backed work against the stub under host.server: start-up without a
 * network, login, the purchase list, course download and unzipping, and coupons. Tests reach
 * screens by tapping views, then call rest, which keeps settling while a ProgressDialog shows.
 * They read on-screen text through AppHost.texts and answer dialogs with press. The users,
 * purchases and courses asserted here are the stub's data, so counts and names depend on it.
 * mainAsTest1 writes the login state straight into preferences instead of logging in through the
 * screen.
 */
package com.talnoria.memorizetraining.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.talnoria.auth.AuthActivity;
import com.talnoria.common.network.NetworkHandler;
import com.talnoria.common.network.UnzipListener;
import com.talnoria.memorizetraining.AppTestBase;
import com.talnoria.memorizetraining.MainActivity;
import com.talnoria.memorizetraining.R;
import com.talnoria.memorizetraining.data.Contents;
import com.talnoria.memorizetraining.helper.SharedPreferenceHelper;
import com.talnoria.memorizetraining.host.AppHost;
import com.talnoria.memorizetraining.purchase.PurchaseActivity;
import com.talnoria.memorizetraining.purchase.PurchaseContentsActivity;
import com.talnoria.memorizetraining.training.TrainingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The jobs that talk to the server: start, log in, purchases and their download, coupons. */
public class NetworkJobsTest extends AppTestBase {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /* start */

    @Test
    public void withoutANetworkTheSplashTurnsTheUserIntoTheGuest() throws Exception {
        logIn();
        // With no active network the splash cannot reach the server, shows auth_alert_msg, and
        // after confirmation falls back to the guest id, not logged in.
        shadowOf( (ConnectivityManager) app().getSystemService( Context.CONNECTIVITY_SERVICE ) ).setActiveNetworkInfo( null );

        Activity splash = startApp();
        assertTrue( AppHost.texts( splash ).contains( app().getString( R.string.auth_alert_msg ) ) );
        press( AlertDialog.BUTTON_POSITIVE );

        assertEquals( AuthActivity.class, host.settle().getClass() );
        assertEquals( "mt_guest", SharedPreferenceHelper.getUserID( app() ) );
        assertFalse( SharedPreferenceHelper.getIsLogin( app() ) );
    }

    @Test
    public void anExpiredPurchaseLeavesTheMainScreenAtTheNextStart() throws Exception {
        // purchase 7003 of test1 ended 35 days ago; its course 2101 has no sound archive
        Activity contents = clickRow( drawer( mainAsTest1(), R.id.btnPurchase ), 2 );
        assertEquals( "공무원 영어 핵심 어휘", rowText( contents, 0, R.id.txtContentsName ) );
        download( contents, 0 );
        assertEquals( View.VISIBLE, row( contents, 0 ).findViewById( R.id.txtDownloaded ).getVisibility() );

        host.launch();
        // host.launch starts the app again; rest waits out any loading dialog before the main
        // screen is read.
        Activity main = rest( false );

        assertEquals( MainActivity.class, main.getClass() );
        // Banner type 3 is still stored, and the expired course is absent from the grid, so
        // mainItem returns null.
        assertFalse( SharedPreferenceHelper.getBannerJSON( main, 3 ).isEmpty() );
        assertNull( mainItem( main, "공무원 영어 핵심 어휘" ) );
    }

    /* log in */

    @Test
    public void theRightPasswordWelcomesTheUserByName() throws Exception {
        // submit waits until a result dialog appears. The welcome text includes the stored user
        // name.
        Activity auth = submit( start(), "test1", "pass1" );
        assertTrue( AppHost.texts( auth ).contains( "김민수님, 환영합니다!" ) );
        press( AlertDialog.BUTTON_NEGATIVE );

        Activity main = host.settle();
        assertEquals( MainActivity.class, main.getClass() );
        assertEquals( "test1", SharedPreferenceHelper.getUserID( main ) );
        // While logged in, the drawer's txtLogin reads as the logout label.
        assertEquals( app().getString( R.string.drawer_logout ), ( (TextView) main.findViewById( R.id.txtLogin ) ).getText().toString() );
    }

    @Test
    public void aWrongPasswordOrADownServerIsRefusedAndTheButtonWorksAgain() throws Exception {
        Activity auth = submit( start(), "test1", "pass2" );
        // A wrong password gets the token message, and the login button is enabled again for
        // another try.
        assertTrue( AppHost.texts( auth ).contains( app().getString( R.string.auth_token_alert_msg ) ) );
        assertTrue( auth.findViewById( R.id.imgLogin ).isEnabled() );
        press( AlertDialog.BUTTON_NEGATIVE );

        host.server.stop();
        submit( auth, "test1", "pass1" );
        // With the server stopped, the same form gets the generic auth_alert_msg instead, and no
        // login state is stored.
        assertTrue( AppHost.texts( auth ).contains( app().getString( R.string.auth_alert_msg ) ) );
        assertTrue( auth.findViewById( R.id.imgLogin ).isEnabled() );
        assertFalse( SharedPreferenceHelper.getIsLogin( auth ) );
    }

    /* purchases */

    @Test
    public void aDownloadedCourseIsOnTheMainScreenWithItsLecturesAndWords() throws Exception {
        Activity purchases = drawer( mainAsTest1(), R.id.btnPurchase );
        AdapterView<?> list = purchases.findViewById( R.id.listView );
        // The stub gives test1 three purchases; the second, index 1, is the cancelled one.
        assertEquals( 3, list.getAdapter().getCount() );
        // the rows as the list lays them out: only the cancelled purchase's is covered, wholly
        assertEquals( View.INVISIBLE, list.getChildAt( 0 ).findViewById( R.id.viewDisabled ).getVisibility() );
        assertEquals( View.INVISIBLE, list.getChildAt( 2 ).findViewById( R.id.viewDisabled ).getVisibility() );
        View cancelled = list.getChildAt( 1 );
        assertEquals( View.VISIBLE, cancelled.findViewById( R.id.viewDisabled ).getVisibility() );
        assertTrue( cancelled.getHeight() > 0 );
        // The cover's height equals its row's height, so the cover spans the whole row.
        assertEquals( cancelled.getHeight(), cancelled.findViewById( R.id.viewDisabled ).getHeight() );

        Activity contents = clickRow( purchases, 0 );
        assertEquals( PurchaseContentsActivity.class, contents.getClass() );
        // The validity period is the purchase's start and end dates in LocalDate's ISO form joined
        // by " ~ ", here 20 days back to 60 days ahead.
        assertEquals( LocalDate.now().minusDays( 20 ) + " ~ " + LocalDate.now().plusDays( 60 ),
                ( (TextView) contents.findViewById( R.id.txtEnableDate ) ).getText().toString() );
        assertEquals( "필수 영단어 기초", rowText( contents, 0, R.id.txtContentsName ) );
        assertEquals( "비즈니스 빈출 어휘", rowText( contents, 1, R.id.txtContentsName ) );

        download( contents, 0 );
        assertTrue( AppHost.texts( contents ).contains( app().getString( R.string.purchase_download_finish_message ) ) );
        assertEquals( View.VISIBLE, row( contents, 0 ).findViewById( R.id.txtDownloaded ).getVisibility() );
        // Downloaded files land under the user id, then the purchase, then the course.
        assertTrue( new File( app().getFilesDir(), "test1/7001/1101/110101_01_word.wav" ).isFile() );

        host.launch();
        Activity main = rest( false );
        Integer position = mainItem( main, "필수 영단어 기초" );
        AdapterView<?> grid = main.findViewById( R.id.gridView );
        // The grid position doubles as the item id. A null position would fail here on unboxing.
        grid.performItemClick( null, position, position );
        Activity training = host.settle();

        assertEquals( TrainingActivity.class, training.getClass() );
        List<String> texts = AppHost.texts( training );
        // The training screen lists the course's days and a 00/20 counter; the whole text list is
        // printed on failure.
        assertTrue( texts.toString(), texts.contains( "Day 01" ) && texts.contains( "Day 02" ) && texts.contains( "00/20" ) );
    }

    @Test
    public void aFailedDownloadShowsTheFailureAndLeavesNothingBehind() throws Exception {
        Activity contents = clickRow( drawer( mainAsTest1(), R.id.btnPurchase ), 0 );
        // Stopping the server after the contents screen loads makes only the download fail.
        host.server.stop();
        download( contents, 0 );

        assertTrue( AppHost.texts( contents ).contains( app().getString( R.string.purchase_download_failure_message ) ) );
        assertEquals( View.INVISIBLE, row( contents, 0 ).findViewById( R.id.txtDownloaded ).getVisibility() );
        // Neither the partly extracted folder nor the downloaded archive may remain.
        assertFalse( new File( app().getFilesDir(), "test1/7001" ).exists() );
        assertFalse( new File( app().getFilesDir(), "7001_1101.zip" ).exists() );
        press( AlertDialog.BUTTON_POSITIVE );
        // the download is over, so the back button closes the screen again
        contents.findViewById( R.id.imgBack ).performClick();
        assertTrue( contents.isFinishing() );
    }

    @Test
    public void anArchiveUnzipsWithItsFolderEntriesAndAMissingOneOnlyFails() throws Exception {
        // The archive holds a folder entry and a 3-byte file inside that folder; extraction must
        // create the folder rather than fail on it.
        File archive = new File( app().getFilesDir(), "7001_1101.zip" );
        try( ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( archive ) ) ) {
            zip.putNextEntry( new ZipEntry( "1101/" ) );
            zip.putNextEntry( new ZipEntry( "1101/110101_01_word.wav" ) );
            zip.write( new byte[]{ 1, 2, 3 } );
        }
        File to = new File( app().getFilesDir(), "test1/7001" );
        assertEquals( "success", unzip( archive, to ) );
        assertEquals( 3, new File( to, "1101/110101_01_word.wav" ).length() );
        // The exact string proves a missing archive reports failure once and success never, since
        // every callback appends to the same buffer.
        assertEquals( "failure", unzip( new File( app().getFilesDir(), "none.zip" ), to ) );
    }

    /* coupons */

    @Test
    public void aCouponAddsItsPurchaseOnce() throws Exception {
        Activity main = mainAsTest1();
        // The four parts go into edit1 to edit4; a valid unused code shows the success message,
        // and the dialog's negative button closes the coupon screen.
        Activity coupon = enterCoupon( drawer( main, R.id.btnCoupon ), "MEMO", "2024", "TRNA", "5678" );
        assertTrue( AppHost.texts( coupon ).contains( app().getString( R.string.coupon_success_msg ) ) );
        press( AlertDialog.BUTTON_NEGATIVE );
        assertTrue( coupon.isFinishing() );

        coupon = enterCoupon( drawer( main, R.id.btnCoupon ), "MEMO", "2024", "TRNA", "5678" );
        // The same code a second time is refused, and no second purchase is added.
        assertTrue( AppHost.texts( coupon ).contains( app().getString( R.string.coupon_failed_msg ) ) );
        press( AlertDialog.BUTTON_NEGATIVE );
        coupon.findViewById( R.id.imgBack ).performClick();

        Activity purchases = drawer( main, R.id.btnPurchase );
        assertEquals( PurchaseActivity.class, purchases.getClass() );
        // The coupon's purchase appears as a fourth row, not disabled.
        assertEquals( 4, ( (AdapterView<?>) purchases.findViewById( R.id.listView ) ).getAdapter().getCount() );
        assertEquals( "[샘플학당 프리패스]", rowText( purchases, 3, R.id.txtType ) );
        assertEquals( "공무원 영어 어휘", rowText( purchases, 3, R.id.txtContentsName ) );
        assertEquals( View.INVISIBLE, row( purchases, 3 ).findViewById( R.id.viewDisabled ).getVisibility() );
    }

    @Test
    public void aShortCodeDoesNothingAndAnUnknownOneFails() throws Exception {
        Activity coupon = enterCoupon( drawer( mainAsTest1(), R.id.btnCoupon ), "WORD", "7788", "STUD", "Y99" );
        // With a three-character last part no dialog ever appears, so the confirm tap sent
        // nothing.
        assertNull( AppHost.dialog() );

        ( (EditText) coupon.findViewById( R.id.edit4 ) ).setText( "Y989" );
        coupon.findViewById( R.id.btnConfirm ).performClick();
        rest( false );
        assertTrue( AppHost.texts( coupon ).contains( app().getString( R.string.coupon_failed_msg ) ) );
        press( AlertDialog.BUTTON_NEGATIVE );
        // After the failure the entered code stays in its field.
        assertEquals( "Y989", ( (EditText) coupon.findViewById( R.id.edit4 ) ).getText().toString() );
    }

    /* helpers */

    private static void logIn() {
        // Writes the login state straight into preferences; no request reaches the server.
        SharedPreferenceHelper.setUserID( app(), "test1" );
        SharedPreferenceHelper.setUserName( app(), "김민수" );
        SharedPreferenceHelper.setIsLogin( app(), true );
    }

    private Activity start() throws Exception {
        startApp();
        return rest( false );
    }

    /** Lets the app rest, longer while a slow server keeps a loading dialog up or a due dialog away. */
    private Activity rest( boolean dialogDue ) throws Exception {
        Activity top = host.settle();
        // Up to 30 more settles. Settling continues while a ProgressDialog shows, or while a
        // dialog is due and none has appeared yet. Because && binds tighter than ||, dialogDue
        // applies only to the second test. The last settled activity is returned.
        for( int i = 0; i < 30 && ( AppHost.dialog() instanceof ProgressDialog || dialogDue && AppHost.dialog() == null ); i++ ) {
            top = host.settle();
        }
        return top;
    }

    private Activity mainAsTest1() throws Exception {
        logIn();
        Activity main = start();
        assertEquals( MainActivity.class, main.getClass() );
        return main;
    }

    private Activity submit( Activity auth, String id, String password ) throws Exception {
        ( (EditText) auth.findViewById( R.id.edtID ) ).setText( id );
        ( (EditText) auth.findViewById( R.id.edtPwd ) ).setText( password );
        auth.findViewById( R.id.imgLogin ).performClick();
        // A login always ends in a result dialog, so rest waits for one to appear.
        rest( true );
        return auth;
    }

    /** Opens the drawer and taps one of its items. */
    private Activity drawer( Activity main, int item ) throws Exception {
        main.findViewById( R.id.imgDrawer ).performClick();
        main.findViewById( item ).performClick();
        return rest( false );
    }

    private Activity enterCoupon( Activity coupon, String... parts ) throws Exception {
        // parts needs at least four values, one per field, or the loop throws
        // ArrayIndexOutOfBoundsException.
        int[] fields = { R.id.edit1, R.id.edit2, R.id.edit3, R.id.edit4 };
        for( int i = 0; i < fields.length; i++ ) {
            ( (EditText) coupon.findViewById( fields[i] ) ).setText( parts[i] );
        }
        coupon.findViewById( R.id.btnConfirm ).performClick();
        rest( false );
        return coupon;
    }

    /** The row a list shows at a position, drawn by its adapter. */
    private static View row( Activity screen, int position ) {
        AdapterView<?> list = screen.findViewById( R.id.listView );
        // A null convertView makes the adapter build a fresh row, so reading it does not depend on
        // what the list has laid out.
        return list.getAdapter().getView( position, null, (ViewGroup) list );
    }

    private static String rowText( Activity screen, int position, int id ) {
        return ( (TextView) row( screen, position ).findViewById( id ) ).getText().toString();
    }

    private Activity clickRow( Activity screen, int position ) throws Exception {
        AdapterView<?> list = screen.findViewById( R.id.listView );
        // The position is passed as the item id too, and the fresh row stands in for the clicked
        // view.
        list.performItemClick( row( screen, position ), position, position );
        return rest( false );
    }

    /** Taps a course of a purchase and agrees to download it. */
    private void download( Activity contents, int position ) throws Exception {
        clickRow( contents, position );
        // Tapping a course first asks whether to download it; the positive button agrees.
        assertTrue( AppHost.texts( contents ).contains( app().getString( R.string.purchase_download_start_message ) ) );
        press( AlertDialog.BUTTON_POSITIVE );
        rest( false );
    }

    /** The outcomes that unzipping reports */
    private String unzip( File archive, File to ) throws Exception {
        final StringBuffer outcomes = new StringBuffer();
        // Every callback appends its name, so the result shows each outcome that was reported, in
        // order; progress is ignored.
        new NetworkHandler().unZipFile( archive.getPath(), to.getPath(), new UnzipListener() {
            @Override
            public void onProgress( int current, int total ) {
            }

            @Override
            public void success() {
                outcomes.append( "success" );
            }

            @Override
            public void failure() {
                outcomes.append( "failure" );
            }
        } );
        // Settling lets any callbacks posted to the main looper run before the buffer is read.
        host.settle();
        return outcomes.toString();
    }

    private static void press( int button ) {
        ( (AlertDialog) AppHost.dialog() ).getButton( button ).performClick();
        // Idling the main looper runs work the click posted, but unlike rest it does not wait for
        // a ProgressDialog to go.
        shadowOf( Looper.getMainLooper() ).idle();
    }

    /** The position of the main screen's item with that name, or null. */
    private static Integer mainItem( Activity main, String name ) {
        AdapterView<?> grid = main.findViewById( R.id.gridView );
        for( int i = 0; i < grid.getAdapter().getCount(); i++ ) {
            // Each grid item is cast to Contents and matched on its exact name; the first match
            // wins.
            if( ( (Contents) grid.getAdapter().getItem( i ) ).getContentsName().equals( name ) ) {
                return i;
            }
        }
        return null;
    }
}
