/*
 * Checks the main screen's grid cells under each tab, the banner flipper, and the side drawer.
 * seedTest1 stores login preferences, registers a coupon with the host's server and fills the
 * database before launch. It then disposes the pool so that the app opens its own. The helpers
 * fake touch by dispatching MotionEvent sequences to views and advance device time through
 * host.pass. This lets animations, auto-flips and drawer slides finish before the checks run.
 */
package com.talnoria.memorizetraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talnoria.auth.AuthActivity;
import com.talnoria.memorizetraining.data.Contents;
import com.talnoria.memorizetraining.db.DBPool;
import com.talnoria.memorizetraining.help.HelpActivity;
import com.talnoria.memorizetraining.helper.SharedPreferenceHelper;
import com.talnoria.memorizetraining.host.AppHost;
import com.talnoria.memorizetraining.settings.SettingsActivity;
import com.talnoria.memorizetraining.training.TrainingActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

    /**
     * Link of banner 0; APPS_LINK belongs to banner 1 and also to the drawer's "more" item.
     */
    private static final String PROMOTION_LINK = "http://eng.training-site.example/promotion/memorize/practice";
    private static final String APPS_LINK = "https://mapi.training-portal.example/redirect/apps/android";

    @Test
    public void eachTabListsTheContentsWithItsProgressAndDday() throws Exception {
        // Seeding must come before startApp so the app opens already signed in, with the two
        // contents in its database.
        seedTest1();
        Activity main = startApp();
        assertEquals( MainActivity.class, main.getClass() );
        GridView grid = (GridView) main.findViewById( R.id.gridView );
        assertEquals( 6, grid.getAdapter().getCount() );

        // practice: gauge of 1 of 4 lectures, and the days left
        tab( main, R.id.layoutTestTab );
        tab( main, R.id.layoutPracticeTab );
        View words = cell( grid, "필수 영단어 기초" );
        View gauge = words.findViewById( R.id.imgPracticeGage );
        // 1 of 4 lectures practised fills a quarter of the track: a 200 px parent gives a 50 px
        // gauge, by integer division.
        assertEquals( ( (View) gauge.getParent() ).getWidth() / 4, gauge.getLayoutParams().width );
        assertEquals( "01/04", text( words, R.id.txtProgressContents ) );
        // The seeded end is 10 days and 12 hours away; the extra half day keeps the count at 10
        // while the test runs.
        assertEquals( "D-10", text( words, R.id.txtEnableDate ) );
        assertEquals( "D-365+", text( cell( grid, "[맛보기] 토익단기학교 시작반" ), R.id.txtEnableDate ) );

        // test: 2 of 4 lectures light 5 of the 10 stars
        tab( main, R.id.layoutTestTab );
        words = cell( grid, "필수 영단어 기초" );
        assertEquals( View.VISIBLE, words.findViewById( R.id.progressTest ).getVisibility() );
        // 2 of 4 lectures tested lights 10 * 2 / 4 = 5 stars. The star views are found by the
        // names imgStar1 to imgStar10.
        for( int star = 1; star <= 10; star++ ) {
            View view = words.findViewById( main.getResources().getIdentifier( "imgStar" + star, "id", main.getPackageName() ) );
            assertEquals( star <= 5, view.isSelected() );
        }
        assertEquals( "02/04", text( words, R.id.txtProgressContents ) );

        // listen: the point of a finished contents at the right end; no mp3 dims and refuses
        tab( main, R.id.layoutListenTab );
        words = cell( grid, "필수 영단어 기초" );
        View bar = words.findViewById( R.id.progressListen );
        View point = words.findViewById( R.id.imgListenProgressPoint );
        // All 4 lectures listened puts the point's centre on the bar's right end: left margin =
        // bar width minus half the point's width.
        assertEquals( bar.getWidth() - point.getWidth() / 2, ( (RelativeLayout.LayoutParams) point.getLayoutParams() ).leftMargin );
        View plain = cell( grid, "공무원 영어 핵심 어휘" );
        // The contents seeded with "N" is drawn at half alpha; the one with "Y" is fully opaque.
        assertEquals( 0.5f, plain.getAlpha(), 0.01f );
        assertEquals( 1f, words.getAlpha(), 0.01f );

        // The dimmed cell only shows a toast and starts nothing; the other one starts training
        // with type 3 and its contents id.
        clickCell( grid, plain );
        assertEquals( main.getString( R.string.not_support_mp3_message ), ShadowToast.getTextOfLatestToast() );
        assertNull( shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity() );
        clickCell( grid, words );
        Intent training = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
        assertEquals( TrainingActivity.class.getName(), training.getComponent().getClassName() );
        assertEquals( 3, training.getIntExtra( "type", 0 ) );
        assertEquals( "1101", training.getStringExtra( "contents_id" ) );
    }

    @Test
    public void practiceBannersFlipSwipeAndOpenTheShownLink() throws Exception {
        Activity main = guest();
        ViewFlipper flipper = (ViewFlipper) main.findViewById( R.id.viewFlipperBanner );
        // The practice tab has two banners.
        assertEquals( 2, flipper.getChildCount() );

        // flips by itself every 3 s; the swipes follow a flip, well before the next
        int shown = flipper.getDisplayedChild();
        // Waits up to 3.1 s in 100 ms steps for the automatic flip; with two banners, the new
        // index is 1 - shown.
        for( int waited = 0; waited < 3100 && flipper.getDisplayedChild() == shown; waited += 100 ) {
            idle( 100 );
        }
        assertEquals( 1 - shown, flipper.getDisplayedChild() );
        tapOpensShownLink( main, flipper );

        // With two banners, a swipe in either direction toggles the shown one.
        swipe( main, flipper, 0.8f, 0.1f, 0.5f );
        assertEquals( shown, flipper.getDisplayedChild() );
        tapOpensShownLink( main, flipper );

        swipe( main, flipper, 0.1f, 0.8f, 0.5f );
        assertEquals( 1 - shown, flipper.getDisplayedChild() );
        tapOpensShownLink( main, flipper );

        // the test tab's single banner stays still, swiped or not
        tab( main, R.id.layoutTestTab );
        // Under the test tab there is only one banner, and it does not auto-flip.
        assertEquals( 1, flipper.getChildCount() );
        assertFalse( flipper.isFlipping() );
        swipe( main, flipper, 0.8f, 0.1f, 0.5f );
        tapOpensShownLink( main, flipper );
    }

    /**
     * The fixed screen size gives the drawer and window swipes below known widths to work on.
     */
    @Test
    @Config( qualifiers = "w360dp-h800dp" )
    public void drawerOpensByImageAndSwipeAndItsItemsAct() throws Exception {
        Activity main = guest();
        // each return to the screen keeps one menu in the drawer
        host.returnTo( main );
        host.returnTo( main );
        idle( 100 );
        assertEquals( 1, ( (ViewGroup) main.findViewById( R.id.fragmentDrawer ) ).getChildCount() );
        DrawerLayout drawer = (DrawerLayout) main.findViewById( R.id.drawer );
        View root = main.getWindow().getDecorView();

        main.findViewById( R.id.imgDrawer ).performClick();
        idle( 500 );
        assertTrue( drawer.isDrawerOpen( Gravity.START ) );
        assertEquals( "로그인", text( main.findViewById( R.id.fragmentDrawer ), R.id.txtLogin ) );
        // Dragging from near the right edge leftwards closes the open drawer.
        swipe( main, root, 0.95f, 0.4f, 0.5f );
        idle( 500 );
        assertFalse( drawer.isDrawerOpen( Gravity.START ) );
        // A drag that starts at a tenth of the width from the left and runs right reopens it.
        swipe( main, root, 0.1f, 0.7f, 0.97f );
        idle( 500 );
        assertTrue( drawer.isDrawerOpen( Gravity.START ) );

        // drawerItem reopens the drawer for each item, since tapping an item may close it.
        assertEquals( SettingsActivity.class.getName(), drawerItem( main, R.id.btnSetting ).getComponent().getClassName() );
        assertEquals( HelpActivity.class.getName(), drawerItem( main, R.id.btnHelp ).getComponent().getClassName() );
        assertEquals( APPS_LINK, drawerItem( main, R.id.btnMore ).getDataString() );
        assertEquals( "http://member.training-site.example/member/popup_info/private_agree", drawerItem( main, R.id.btnPrivate ).getDataString() );

        // purchases and coupon ask a guest to log in first
        assertNull( drawerItem( main, R.id.btnPurchase ) );
        AlertDialog ask = (AlertDialog) AppHost.dialog();
        assertEquals( main.getString( R.string.main_login_message ), ( (TextView) ask.findViewById( android.R.id.message ) ).getText().toString() );
        ask.getButton( AlertDialog.BUTTON_NEGATIVE ).performClick();
        assertNull( drawerItem( main, R.id.btnCoupon ) );
        ( (AlertDialog) AppHost.dialog() ).getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        assertEquals( AuthActivity.class, host.settle().getClass() );
        assertTrue( main.isFinishing() );
    }

    /* helpers ***************************************************************************************/

    private Activity guest() throws Exception {
        startApp().findViewById( R.id.imgGuest ).performClick();
        return host.settle();
    }

    /**
     * test1 logged in, holding sale 502 by coupon too, with two downloaded contents: 1101 (mp3,
     * 4 lectures, 1 practised, 2 tested, 4 listened, 10 days left) and 2101 (no mp3).
     */
    private void seedTest1() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferenceHelper.setUserID( app, "test1" );
        SharedPreferenceHelper.setUserName( app, "김민수" );
        SharedPreferenceHelper.setIsLogin( app, true );
        // The coupon answer's contents_own_id becomes the own id of the second seeded contents.
        String own = post( "/api/coupon/register", "user_id=test1&coupon_code=MEMO2024TRNA5678" ).getString( "contents_own_id" );

        // End of use, written below as a millisecond string.
        long end = System.currentTimeMillis() + TimeUnit.DAYS.toMillis( 10 ) + TimeUnit.HOURS.toMillis( 12 );
        DBPool pool = DBPool.getInstance( app );
        Contents words = new Contents( 0, "test1", "7001", "1101", "필수 영단어 기초", "윤도경", null, 4, 0, 0, 1, "" + end, "2", "0", 0, "MEMORIZE", "Y", "1" );
        pool.insertContents( words );
        pool.insertContents( new Contents( 0, "test1", own, "2101", "공무원 영어 핵심 어휘", "윤도경", null, 2, 0, 0, 1, "" + end, "1", "0", 0, "TRAINING", "N", "1" ) );
        pool.createContentsDB( "7001", "1101", new HashMap<>() );
        pool.setContentsDB( words );
        // Each pair is (lecture, mode): one mark in mode 1, two in mode 2 and four in mode 3,
        // which gives the 1 practised, 2 tested and 4 listened of the doc comment.
        int[][] marks = { { 1, 1 }, { 1, 2 }, { 2, 2 }, { 1, 3 }, { 2, 3 }, { 3, 3 }, { 4, 3 } };
        for( int[] mark : marks ) {
            pool.checkContentsProgress( mark[ 0 ], mark[ 1 ] );
        }
        // The app's own getInstance then opens a new pool over the seeded database.
        DBPool.disposeInstance();
    }

    private JSONObject post( String path, String form ) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST. The "\\A" delimiter makes the Scanner
        // read the whole body as one token.
        HttpURLConnection connection = (HttpURLConnection) new URL( host.server.getBaseUrl() + path ).openConnection();
        connection.setDoOutput( true );
        try( OutputStream out = connection.getOutputStream() ) {
            out.write( form.getBytes( "UTF-8" ) );
        }
        try( InputStream in = connection.getInputStream() ) {
            return new JSONObject( new Scanner( in, "UTF-8" ).useDelimiter( "\\A" ).next() );
        }
    }

    private void tab( Activity main, int id ) {
        main.findViewById( id ).performClick();
        // Gives the tab switch 200 ms to redraw the grid.
        idle( 200 );
    }

    private static View cell( GridView grid, String name ) {
        // Searches only the cells currently on screen and fails the test when none has that name.
        for( int i = 0; i < grid.getChildCount(); i++ ) {
            if( text( grid.getChildAt( i ), R.id.txtContentsName ).equals( name ) ) {
                return grid.getChildAt( i );
            }
        }
        throw new AssertionError( "no cell " + name );
    }

    private static void clickCell( GridView grid, View cell ) {
        // The adapter position is the cell's child index plus the first visible position.
        int position = grid.getFirstVisiblePosition() + grid.indexOfChild( cell );
        grid.performItemClick( cell, position, grid.getItemIdAtPosition( position ) );
    }

    private static String text( View parent, int id ) {
        return ( (TextView) parent.findViewById( id ) ).getText().toString();
    }

    /** Opens the drawer by its image and taps an item; the screen or link it started, if any. */
    private Intent drawerItem( Activity main, int id ) {
        main.findViewById( R.id.imgDrawer ).performClick();
        idle( 500 );
        main.findViewById( id ).performClick();
        idle( 500 );
        return shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
    }

    /** Once the banners rest, a tap opens the link of the one shown. */
    private void tapOpensShownLink( Activity main, ViewFlipper flipper ) {
        boolean moving = true;
        // Waits until no banner still has an animation attached; a flip must be over before the
        // tap.
        while( moving ) {
            idle( 20 );
            moving = false;
            for( int i = 0; i < flipper.getChildCount(); i++ ) {
                moving |= flipper.getChildAt( i ).getAnimation() != null;
            }
        }
        // A swipe with equal start and end acts as a tap at the flipper's centre.
        swipe( main, flipper, 0.5f, 0.5f, 0.5f );
        Intent intent = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, intent.getAction() );
        assertEquals( flipper.getDisplayedChild() == 0 ? PROMOTION_LINK : APPS_LINK, intent.getDataString() );
    }

    private void idle( long millis ) {
        host.pass( millis );
    }

    /** A finger drawn across the window over a view, from and to fractions of its width, at a fraction of its height. */
    private static void swipe( Activity activity, View over, float from, float to, float height ) {
        // Window coordinates come from getLocationInWindow, and the events go to the decor view so
        // normal dispatch picks the target.
        int[] at = new int[ 2 ];
        over.getLocationInWindow( at );
        float y = at[ 1 ] + over.getHeight() * height;
        View root = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // Sends six events 10 ms apart: a down, four moves and an up. x moves evenly from start to
        // end: with from 0.8, to 0.1 and a 300 px view, step 2 is at 0.52 of the width, 156 px
        // from the view's left.
        for( int step = 0; step <= 5; step++ ) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float x = at[ 0 ] + over.getWidth() * ( from + ( to - from ) * step / 5 );
            root.dispatchTouchEvent( MotionEvent.obtain( down, down + 10 * step, action, x, y, 0 ) );
        }
    }
}
