/*
 * Drives the app from its launcher through Robolectric: entering as a guest, signing in and out,
 * opening the join page, and deleting a downloaded course. The login and download helpers chain
 * real screen taps against the host's test server. host.settle lets pending work run and returns
 * the activity now in front, and AppHost.dialog gives the dialog currently showing. Each step's
 * assertions therefore see the screen that the previous tap produced.
 */
package com.talnoria.memorizetraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.talnoria.auth.AuthActivity;
import com.talnoria.auth.AuthJoinWebActivity;
import com.talnoria.memorizetraining.db.DBPool;
import com.talnoria.memorizetraining.helper.SharedPreferenceHelper;
import com.talnoria.memorizetraining.host.AppHost;
import com.talnoria.memorizetraining.purchase.PurchaseActivity;
import com.talnoria.memorizetraining.purchase.PurchaseContentsActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;

public class GuestAndAccountTest extends AppTestBase {

    @Test
    public void guestImageOpensMainWithTheFourSamples() throws Exception {
        // AppTestBase disposes the database before each test, so the app starts with no login and
        // opens on the sign-in screen.
        Activity auth = startApp();
        assertEquals( AuthActivity.class, auth.getClass() );
        auth.findViewById( R.id.imgGuest ).performClick();
        Activity main = host.settle();
        assertEquals( MainActivity.class, main.getClass() );
        GridView grid = (GridView) main.findViewById( R.id.gridView );
        assertEquals( 4, grid.getAdapter().getCount() );
    }

    @Test
    public void longPressAndConfirmDeletesDownloadedContents() throws Exception {
        // Signs in, downloads the first course of the first purchase, and is back on the main
        // grid.
        Activity main = download( login(), 0, 0 );
        GridView grid = (GridView) main.findViewById( R.id.gridView );
        assertEquals( 5, grid.getAdapter().getCount() );
        // The download's folder is named by the user id and the two ids later passed to
        // isContentsDownloaded.
        File dir = new File( main.getFilesDir(), "test1/7001/1101" );
        assertTrue( new File( dir, "contents.sqlite" ).exists() );

        longPress( grid, 0 );
        // Only the long-pressed cell shows its delete button.
        for( int i = 0; i < grid.getChildCount(); i++ ) {
            View delete = grid.getChildAt( i ).findViewById( R.id.imgDelete );
            assertEquals( i == 0, delete.getVisibility() == View.VISIBLE );
        }
        // a tap only leaves delete mode, and "no" keeps the contents
        clickItem( grid, 1 );
        // Lets the tap run; in delete mode it only leaves that mode, so no training screen is
        // started.
        host.pass( 100 );
        assertEquals( View.GONE, grid.getChildAt( 0 ).findViewById( R.id.imgDelete ).getVisibility() );
        assertNull( shadowOf( main.getApplication() ).getNextStartedActivity() );
        longPress( grid, 0 );
        grid.getChildAt( 0 ).findViewById( R.id.imgDelete ).performClick();
        ( (AlertDialog) AppHost.dialog() ).getButton( AlertDialog.BUTTON_NEGATIVE ).performClick();
        // The negative answer leaves the grid at five cells.
        assertEquals( 5, grid.getAdapter().getCount() );

        // No second long press: the test relies on delete mode staying on after a negative answer.
        grid.getChildAt( 0 ).findViewById( R.id.imgDelete ).performClick();
        ( (AlertDialog) AppHost.dialog() ).getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        // Lets the deletion finish before the database and file checks.
        host.settle();

        assertEquals( 4, grid.getAdapter().getCount() );
        assertFalse( DBPool.getInstance( main ).isContentsDownloaded( "7001", "1101" ) );
        // Deletion removes the database row and the whole folder.
        assertFalse( dir.exists() );
    }

    @Test
    public void loginItemOfALoggedInUserConfirmsAndReturnsToAuthAsGuest() throws Exception {
        Activity main = login();
        main.findViewById( R.id.imgDrawer ).performClick();
        TextView item = (TextView) main.findViewById( R.id.txtLogin );
        assertEquals( main.getString( R.string.drawer_logout ), item.getText().toString() );

        // The first attempt is declined, so the user stays signed in and main stays open.
        item.performClick();
        ( (AlertDialog) AppHost.dialog() ).getButton( AlertDialog.BUTTON_NEGATIVE ).performClick();
        assertTrue( SharedPreferenceHelper.getIsLogin( main ) );
        assertFalse( main.isFinishing() );

        item.performClick();
        AlertDialog ask = (AlertDialog) AppHost.dialog();
        assertEquals( main.getString( R.string.main_logout_message ), ( (TextView) ask.findViewById( android.R.id.message ) ).getText().toString() );
        ask.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        // Confirming sign-out finishes main, opens the sign-in screen and resets the stored user
        // to "mt_guest".
        assertEquals( AuthActivity.class, host.settle().getClass() );
        assertTrue( main.isFinishing() );
        assertFalse( SharedPreferenceHelper.getIsLogin( main ) );
        assertEquals( "mt_guest", SharedPreferenceHelper.getUserID( main ) );
    }

    @Test
    public void joinImageOpensTheSignUpPage() throws Exception {
        startApp().findViewById( R.id.imgJoin ).performClick();
        Activity join = host.settle();
        assertEquals( AuthJoinWebActivity.class, join.getClass() );
        // The web page is the only view set as the activity's content, so it is child 0 of
        // android.R.id.content.
        WebView page = (WebView) ( (ViewGroup) join.findViewById( android.R.id.content ) ).getChildAt( 0 );
        assertEquals( host.server.getBaseUrl() + "/mobile/join", shadowOf( page ).getLastLoadedUrl() );
    }

    /* helpers ***************************************************************************************/

    /** Signs in as test1 from the app's start and returns the main screen. */
    private Activity login() throws Exception {
        Activity auth = startApp();
        ( (EditText) auth.findViewById( R.id.edtID ) ).setText( "test1" );
        ( (EditText) auth.findViewById( R.id.edtPwd ) ).setText( "pass1" );
        auth.findViewById( R.id.imgLogin ).performClick();
        // A dialog follows sign-in; answering it with its negative button lets main appear.
        host.settle();
        ( (AlertDialog) AppHost.dialog() ).getButton( AlertDialog.BUTTON_NEGATIVE ).performClick();
        Activity main = host.settle();
        assertEquals( MainActivity.class, main.getClass() );
        return main;
    }

    /** Downloads one course of one purchase through the drawer's purchase screens, back on main. */
    private Activity download( Activity main, int purchase, int course ) throws Exception {
        main.findViewById( R.id.imgDrawer ).performClick();
        main.findViewById( R.id.btnPurchase ).performClick();
        Activity purchases = host.settle();
        assertEquals( PurchaseActivity.class, purchases.getClass() );
        clickItem( (AdapterView<?>) purchases.findViewById( R.id.listView ), purchase );
        Activity courses = host.settle();
        assertEquals( PurchaseContentsActivity.class, courses.getClass() );
        // The first positive answer starts the download; settle lets it run until the second
        // dialog shows, which is also answered positively.
        clickItem( (AdapterView<?>) courses.findViewById( R.id.listView ), course );
        ( (AlertDialog) AppHost.dialog() ).getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        host.settle();
        ( (AlertDialog) AppHost.dialog() ).getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        // Backs out of both purchase screens, then brings main to the front again and returns it.
        courses.findViewById( R.id.imgBack ).performClick();
        purchases.findViewById( R.id.imgBack ).performClick();
        host.settle();
        host.returnTo( main );
        return host.settle();
    }

    private static void clickItem( AdapterView<?> list, int position ) {
        // getChildAt counts only visible rows, so the child index is position minus the first
        // visible position: with row 3 first on screen, position 5 is child 2. The item must be on
        // screen.
        list.performItemClick( list.getChildAt( position - list.getFirstVisiblePosition() ), position, list.getItemIdAtPosition( position ) );
    }

    /** Holds a finger on an item past the long-press time. */
    private static void longPress( AdapterView<?> list, int position ) {
        View item = list.getChildAt( position - list.getFirstVisiblePosition() );
        // Item bounds are in the list's coordinates, which is where the events are dispatched, so
        // the touch lands at the item's centre.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent( MotionEvent.obtain( down, down, MotionEvent.ACTION_DOWN, x, y, 0 ) );
        // Holding for one second of looper time goes past the long-press timeout before the finger
        // lifts.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
        list.dispatchTouchEvent( MotionEvent.obtain( down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0 ) );
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 100 ) );
    }
}
