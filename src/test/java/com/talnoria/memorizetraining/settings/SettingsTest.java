/*
 * Checks through the running app that the practice, test and listen settings screens keep each
 * choice, and that the test screen follows the sound and vibration choices. Screens are opened by
 * clicking a view and taking the activity that host.settle() returns. They are left by their back
 * image with close, which brings the screen below forward again. The second test gives MediaPlayer
 * a media info provider that records each data source, so played sounds can be matched by their
 * resource URI. Vibrations are read from the shadow Vibrator.
 */
package com.talnoria.memorizetraining.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.AdapterView;

import com.talnoria.memorizetraining.AppTestBase;
import com.talnoria.memorizetraining.MainActivity;
import com.talnoria.memorizetraining.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

public class SettingsTest extends AppTestBase {

    @Test
    public void eachChoiceIsStoredAndShownSelectedOnReturn() throws Exception {
        Activity settings = openSettings();

        Activity practice = open( settings, R.id.txtPractice );
        // Each id is clicked once and picks the non-default option in its group.
        click( practice, R.id.imgVoiceSoundOff, R.id.imgRepeat2, R.id.imgSoundOff, R.id.imgAutoEng, R.id.imgDelay3, R.id.imgEffectOff );
        close( practice, settings );
        practice = open( settings, R.id.txtPractice );
        // After reopening, each chosen option is selected and every other option of the same
        // groups is not.
        assertSelected( practice, new int[]{ R.id.imgVoiceSoundOff, R.id.imgRepeat2, R.id.imgSoundOff, R.id.imgAutoEng, R.id.imgDelay3, R.id.imgEffectOff },
                new int[]{ R.id.imgVoiceSoundOn, R.id.imgRepeat1, R.id.imgRepeat3, R.id.imgSoundOn, R.id.imgAutoBoth, R.id.imgDelay1, R.id.imgDelay2, R.id.imgEffectOn } );
        close( practice, settings );

        Activity test = open( settings, R.id.txtTest );
        click( test, R.id.imgSoundOff, R.id.imgVibrationOff );
        close( test, settings );
        test = open( settings, R.id.txtTest );
        assertSelected( test, new int[]{ R.id.imgSoundOff, R.id.imgVibrationOff }, new int[]{ R.id.imgSoundOn, R.id.imgVibrationOn } );
        close( test, settings );

        // the word alone can't be turned off; the meaning is added, then the word may go
        Activity listen = open( settings, R.id.txtListen );
        // With the meaning off, clicking the word does not deselect it, because at least one of
        // the two must stay on.
        click( listen, R.id.imgWord );
        assertSelected( listen, new int[]{ R.id.imgWord }, new int[]{ R.id.imgMeaning } );
        // The meaning is turned on first; only then does clicking the word turn it off.
        click( listen, R.id.imgMeaning, R.id.imgWord, R.id.imgRepeat2, R.id.imgDelay2 );
        close( listen, settings );
        listen = open( settings, R.id.txtListen );
        assertSelected( listen, new int[]{ R.id.imgMeaning, R.id.imgRepeat2, R.id.imgDelay2 },
                new int[]{ R.id.imgWord, R.id.imgRepeat1, R.id.imgRepeat3, R.id.imgDelay1, R.id.imgDelay3 } );
    }

    @Test
    public void testScreensFollowTheSoundAndVibrationChoices() throws Exception {
        List<String> played = new ArrayList<>();
        // Runs for every data source given to a MediaPlayer. MediaInfo(200, 0) reports a 200 ms
        // sound with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider( source -> {
            played.add( source.toString() );
            return new ShadowMediaPlayer.MediaInfo( 200, 0 );
        } );
        // The raw incorrect sound's data source, built as a string so it can be matched against
        // the recorded sources.
        String incorrect = DataSource.toDataSource( "android.resource://com.talnoria.memorizetraining/" + R.raw.incorrect ).toString();
        startApp().findViewById( R.id.imgGuest ).performClick();
        Activity main = host.settle();
        click( main, R.id.layoutTestTab );
        // Picks the first grid item on the main screen, then the first item on the screen it
        // opens, which reaches the test intro.
        Activity intro = pick( pick( main, R.id.gridView, 0 ), R.id.gridView, 0 );
        click( intro, R.id.imgSkip );
        // the countdown, then the first question, which times out: a wrong answer's sound and vibration
        Activity test = host.settle();
        ShadowVibrator vibrator = shadowOf( (Vibrator) test.getSystemService( Context.VIBRATOR_SERVICE ) );
        assertTrue( played.contains( incorrect ) );
        // A wrong answer vibrates for 100 ms while vibration is on.
        assertEquals( 100, vibrator.getMilliseconds() );

        Activity choices = open( test, R.id.imgSetting );
        click( choices, R.id.imgSoundOff, R.id.imgVibrationOff );
        close( choices, test );
        // The record is cleared so that only sounds played after the settings change count.
        played.clear();
        // the next question times out in silence
        boolean timedOut = false;
        // 300 steps of 20 ms give 6 s of looper time, and each step checks the vibrator so a short
        // vibration cannot slip between checks.
        for( int step = 0; step < 300; step++ ) {
            pass( 20 );
            assertFalse( vibrator.isVibrating() );
            // The answer text being shown marks the timeout; the OR keeps this true once it has
            // been seen.
            timedOut |= test.findViewById( R.id.txtAnswer ).isShown();
        }
        assertTrue( timedOut );
        assertFalse( played.contains( incorrect ) );
    }

    /* helpers ***************************************************************************************/

    /** From the app's start as a guest: main screen, then the drawer's settings. */
    private Activity openSettings() throws Exception {
        startApp().findViewById( R.id.imgGuest ).performClick();
        Activity main = host.settle();
        assertEquals( MainActivity.class, main.getClass() );
        return open( main, R.id.btnSetting );
    }

    private Activity open( Activity from, int id ) throws Exception {
        from.findViewById( id ).performClick();
        return host.settle();
    }

    /** Leaves a screen by its back image and returns to the one below. */
    private void close( Activity screen, Activity below ) throws Exception {
        screen.findViewById( R.id.imgBack ).performClick();
        host.settle();
        // The screen's activity finishes on the back image, and the given lower screen is brought
        // forward for the next step.
        host.returnTo( below );
    }

    private Activity pick( Activity from, int id, int position ) throws Exception {
        AdapterView<?> view = (AdapterView<?>) from.findViewById( id );
        // The position is passed as both the position and the item id.
        view.performItemClick( view.getChildAt( position ), position, position );
        return host.settle();
    }

    private static void click( Activity screen, int... ids ) {
        for( int id : ids ) {
            screen.findViewById( id ).performClick();
        }
    }

    private static void assertSelected( Activity screen, int[] selected, int[] unselected ) {
        for( int id : selected ) {
            // The view's resource entry name is the failure message, so a failed check names the
            // option.
            assertTrue( screen.getResources().getResourceEntryName( id ), screen.findViewById( id ).isSelected() );
        }
        for( int id : unselected ) {
            assertTrue( screen.getResources().getResourceEntryName( id ), !screen.findViewById( id ).isSelected() );
        }
    }

    private static void pass( long millis ) {
        // Moves the main looper's clock forward by millis and runs whatever falls due in that
        // time.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( millis ) );
    }
}
