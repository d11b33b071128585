/*
 * Drives the test tab's quiz flow under Robolectric: each run taps the first lecture of the
 * training screen, passes the intro countdown, answers twenty five-second questions, then checks
 * the result dialog and the stars or progress the row keeps. start and next bring up each started
 * activity through the shared host, answer picks a button from the intent's word list and the
 * question counter, and idle advances the main looper so timers fire in step. The looping tests
 * keep starting the same row until four different test activity classes have opened. The last test
 * calls the database pool directly on its own thread.
 */
package com.talnoria.memorizetraining.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnoria.memorizetraining.R;
import com.talnoria.memorizetraining.data.Lecture;
import com.talnoria.memorizetraining.data.WordParcelable;
import com.talnoria.memorizetraining.db.DBPool;
import com.talnoria.memorizetraining.helper.SharedPreferenceHelper;
import com.talnoria.memorizetraining.host.AppHost;
import com.talnoria.memorizetraining.training.test.Test2Activity;
import com.talnoria.memorizetraining.training.test.Test3Activity;
import com.talnoria.memorizetraining.training.test.TestIntroActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TestFlowTest extends TrainingTestBase {

    @Test
    public void everyTestTypeAsksTwentyTimedQuestionsAndTheBestScoreIsKept() throws Exception {
        Activity training = lectures( R.id.layoutTestTab );
        View grid = training.findViewById( R.id.gridView );
        Set<Class<?>> types = new HashSet<>();
        // Runs repeat until four distinct test activity classes have opened; the 60-run cap ends
        // the loop if one never shows, and the final assertion then fails.
        for( int run = 0; types.size() < 4 && run < 60; run++ ) {
            Activity test = start( training, run == 0 );
            types.add( test.getClass() );
            // the second run does best; the others score 10 of 20
            int right = run == 1 ? 18 : 10;
            // Question 0 always times out, so only questions 1 to right are answered rightly: run
            // 1 gets 18 correct, every other run 10.
            for( int question = 0; question < 20; question++ ) {
                assertEquals( String.format( "%02d/20", question + 1 ), text( test, R.id.txtProgressCount ) );
                assertEquals( "5", text( test, R.id.txtTimer ) );
                if( question == 0 ) {
                    // a timeout (after 5 s, or at the tick after) counts as wrong
                    idle( 4900 );
                    // At 4.9 s the answer is still hidden; the loop then waits in 100 ms steps, at
                    // most 1.2 s more, until the timeout shows it.
                    assertEquals( View.INVISIBLE, test.findViewById( R.id.txtAnswer ).getVisibility() );
                    for( int wait = 0; wait < 12 && !test.findViewById( R.id.txtAnswer ).isShown(); wait++ ) {
                        idle( 100 );
                    }
                } else {
                    answer( test, question <= right );
                }
                assertEquals( View.VISIBLE, test.findViewById( R.id.txtAnswer ).getVisibility() );
                boolean correct = question > 0 && question <= right;
                assertEquals( test.getString( correct ? R.string.test_correct : R.string.test_incorrect ), text( test, R.id.txtAnswer ) );
                // Each answer plays exactly one sound; sounds() also empties the record, so the
                // next question is checked against its own sound alone.
                assertEquals( list( correct ? "correct" : "incorrect" ), sounds() );
                idle( 1000 );
            }
            // After the twentieth answer the result dialog is the one showing.
            Dialog result = AppHost.dialog();
            assertEquals( String.format( "%02d/20", right ), text( result, R.id.txtProgress ) );
            assertEquals( "00:05", text( result, R.id.txtTime ) );
            // Stars are half the score: 10 right gives 5, 18 gives 9.
            assertEquals( right / 2, stars( result.getWindow().getDecorView() ) );
            result.findViewById( R.id.imgList ).performClick();
            host.settle();
            host.returnTo( training );
            idle( 16 );
            // The row keeps the best run's stars: 5 after run 0, then 9 from run 1 on, although
            // later runs score only 10 again.
            assertEquals( run == 0 ? 5 : 9, stars( ( (AdapterView<?>) grid ).getChildAt( 0 ) ) );
        }
        assertEquals( 4, types.size() );
    }

    @Test
    public void backPausesTheClockUntilCancelAndDoneLeavesWithoutAScore() throws Exception {
        Activity training = lectures( R.id.layoutTestTab );
        Activity test = start( training, true );
        // A right first answer moves the flow on to question two.
        answer( test, true );
        // the second question, two seconds in
        idle( 1000 + 2000 );
        // One second of answer display, then 2 s of the 5 s clock, leaves 3.
        assertEquals( "3", text( test, R.id.txtTimer ) );
        test.findViewById( R.id.imgBack ).performClick();
        // Ten seconds with the back dialog open leave both the timer and the question number
        // unchanged.
        idle( 10000 );
        assertEquals( "3", text( test, R.id.txtTimer ) );
        assertEquals( "02/20", text( test, R.id.txtProgressCount ) );
        ( (AlertDialog) AppHost.dialog() ).getButton( AlertDialog.BUTTON_NEGATIVE ).performClick();
        idle( 1000 );
        // After cancel the clock runs again: one more second takes 3 to 2.
        assertEquals( "2", text( test, R.id.txtTimer ) );

        test.findViewById( R.id.imgBack ).performClick();
        ( (AlertDialog) AppHost.dialog() ).getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        host.settle();
        // Confirming the back dialog closes the test without a result dialog, leaving the training
        // screen on top.
        assertEquals( training, host.top() );
        host.returnTo( training );
        idle( 16 );
        // The row still shows 00/20, so quitting mid-test records no score.
        assertEquals( "00/20", text( training.findViewById( R.id.gridView ), 0, R.id.txtProgress ) );
    }

    @Test
    public void backStopsTheCountdownAndAnAnsweredQuestionWaitsForTheBackDialog() throws Exception {
        Activity training = lectures( R.id.layoutTestTab );
        click( training.findViewById( R.id.gridView ), 0 );
        Activity intro = next();
        intro.findViewById( R.id.imgSkip ).performClick();
        idle( 1000 );
        // Back one second into the countdown: five more seconds, well past the go image, start no
        // test activity.
        intro.onBackPressed();
        idle( 5000 );
        assertNull( shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity() );
        host.settle();

        Set<Class<?>> types = new HashSet<>();
        for( int run = 0; types.size() < 4 && run < 60; run++ ) {
            // first is false because the tutorial was skipped above, so start expects it hidden.
            Activity test = start( training, false );
            types.add( test.getClass() );
            answer( test, true );
            // back while the answer shows: the next question waits, and cancel brings it
            idle( 500 );
            test.findViewById( R.id.imgBack ).performClick();
            idle( 10000 );
            // Ten seconds after back, the counter still shows the first question although its
            // answer display would have ended.
            assertEquals( "01/20", text( test, R.id.txtProgressCount ) );
            ( (AlertDialog) AppHost.dialog() ).getButton( AlertDialog.BUTTON_NEGATIVE ).performClick();
            idle( 16 );
            // Cancel brings the second question within one frame, its clock starting fresh at 5.
            assertEquals( "02/20", text( test, R.id.txtProgressCount ) );
            assertEquals( "5", text( test, R.id.txtTimer ) );

            test.findViewById( R.id.imgBack ).performClick();
            ( (AlertDialog) AppHost.dialog() ).getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
            // Each run leaves through the confirm button so the next one starts from the training
            // screen.
            host.settle();
            host.returnTo( training );
        }
        assertEquals( 4, types.size() );
    }

    @Test
    public void theSecondTypeFindsNoPairInALectureOfTwoWordsWithoutHanging() throws Exception {
        SharedPreferenceHelper.setUserID( RuntimeEnvironment.getApplication(), "test1" );
        final DBPool pool = DBPool.getInstance( RuntimeEnvironment.getApplication() );
        ArrayList<WordParcelable> words = new ArrayList<>();
        for( String word : new String[]{ "agenda", "attend" } ) {
            words.add( new WordParcelable( 0, 1, word, word, "", "", "", "", "", "", 1, "" ) );
        }
        // The contents database gets one lecture holding only the two words built above.
        pool.createContentsDB( "7001", "1101", Collections.singletonMap( new Lecture( 1, "Day 01", "Y", "N" ), words ) );
        // The query runs on a daemon thread: if it never returns, get's 10 s timeout throws and
        // fails the test, and the thread does not keep the JVM from exiting.
        FutureTask<ArrayList<String>> problem = new FutureTask<>( () -> pool.getTest2Problem( 1, 1 ) );
        Thread thread = new Thread( problem );
        thread.setDaemon( true );
        thread.start();
        assertEquals( new ArrayList<String>(), problem.get( 10, TimeUnit.SECONDS ) );
    }

    /* helpers ***************************************************************************************/

    /** Taps the first lecture: the tutorial the first time, then the countdown, then the test */
    private Activity start( Activity training, boolean first ) throws Exception {
        // Row 0 is the first lecture; next() brings up the activity the click started.
        click( training.findViewById( R.id.gridView ), 0 );
        Activity intro = next();
        assertEquals( TestIntroActivity.class, intro.getClass() );
        // The tutorial shows only on the first start; later starts go straight to the countdown.
        assertEquals( first ? View.VISIBLE : View.GONE, intro.findViewById( R.id.layoutTutorial ).getVisibility() );
        if( first ) {
            idle( 100 );
            swipe( intro.findViewById( R.id.viewFlipperTutorial ), true );
            // A left swipe moves the tutorial flipper to its second page, whose indicator becomes
            // selected.
            assertTrue( intro.findViewById( R.id.imgPage2 ).isSelected() );
            intro.findViewById( R.id.imgSkip ).performClick();
        }
        // The count images must appear in this order: 3 within one frame, then 2, 1 and go a
        // second apart.
        int[] counts = { R.drawable.count_3, R.drawable.count_2, R.drawable.count_1, R.drawable.go };
        for( int count : counts ) {
            idle( count == R.drawable.count_3 ? 16 : 1000 );
            ImageView image = (ImageView) intro.findViewById( R.id.imgCount );
            assertEquals( count, shadowOf( image.getDrawable() ).getCreatedFromResId() );
        }
        idle( 1000 );
        // One more second ends the countdown; sounds() drops the countdown's sounds so the first
        // question's check sees only its own.
        sounds();
        return next();
    }

    private Activity next() throws Exception {
        // Takes the next intent the app started, in order, and has the host create and show its
        // activity.
        return host.bringUp( shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity() );
    }

    /** Answers the question shown, rightly or not, as its type asks */
    private static void answer( Activity test, boolean right ) {
        ArrayList<WordParcelable> words = test.getIntent().getParcelableArrayListExtra( "word_list" );
        // The counter's first two digits minus one give the index into the intent's word list:
        // 03/20 reads word 2.
        WordParcelable word = words.get( Integer.parseInt( text( test, R.id.txtProgressCount ).substring( 0, 2 ) ) - 1 );
        if( test instanceof Test3Activity ) {
            boolean shown = text( test, R.id.txtMeaning ).equals( word.getMeaning() );
            // Test3Activity shows one meaning to judge: O when it matches and a right answer is
            // wanted, or when it does not and a wrong one is; X otherwise.
            test.findViewById( shown == right ? R.id.imgO : R.id.imgX ).performClick();
            return;
        }
        List<View> buttons = new ArrayList<>();
        for( int id : new int[]{ R.id.btnAnswer1, R.id.btnAnswer2, R.id.btnAnswer3, R.id.btnAnswer4 } ) {
            buttons.add( test.findViewById( id ) );
        }
        if( test instanceof Test2Activity ) {
            // a word, then a meaning
            for( View button : buttons.subList( 0, 2 ) ) {
                if( text( button ).equals( word.getWord() ) ) {
                    button.performClick();
                }
            }
            buttons = buttons.subList( 2, 4 );
        }
        for( View button : buttons ) {
            String text = text( button );
            // A button is correct when it shows the meaning alone or the word and meaning on two
            // lines; the first button whose correctness equals right is clicked, so a wrong answer
            // takes the first non-matching one.
            if( ( text.equals( word.getMeaning() ) || text.equals( word.getWord() + "\n" + word.getMeaning() ) ) == right ) {
                button.performClick();
                return;
            }
        }
    }

    private static String text( View view ) {
        return ( (TextView) view ).getText().toString();
    }

    private static String text( Dialog dialog, int id ) {
        return text( dialog.findViewById( id ) );
    }

    private static int stars( View view ) {
        int stars = 0;
        // Looks up imgStar1 to imgStar10 by resource name inside the given view, so one count
        // serves both the result dialog and a grid row.
        for( int i = 1; i <= 10; i++ ) {
            int id = view.getResources().getIdentifier( "imgStar" + i, "id", view.getContext().getPackageName() );
            stars += view.findViewById( id ).isSelected() ? 1 : 0;
        }
        return stars;
    }
}
