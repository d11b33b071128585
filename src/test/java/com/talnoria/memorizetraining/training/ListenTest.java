/*
 * Exercises the listen tab's lecture grid and its player. Choosing lectures builds a play list,
 * shown as "n of total" with the current word, and Random and All change that list. The player's
 * play, previous and next buttons walk the words and record progress on the lecture cards.
 * TrainingTestBase supplies opening the tab, clicking grid items, moving the looper clock and
 * reading back the sounds played. As the assertions show, sounds are named by kind, lecture and
 * word, as in word_1_01 with agenda.
 */
package com.talnoria.memorizetraining.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.talnoria.memorizetraining.R;
import com.talnoria.memorizetraining.settings.SettingsListenActivity;

import org.junit.Test;

public class ListenTest extends TrainingTestBase {

    @Test
    public void choosingLecturesOrAllBuildsThePlayListAndRandomShufflesIt() throws Exception {
        Activity training = lectures( R.id.layoutListenTab );
        View grid = training.findViewById( R.id.gridView );
        assertEquals( View.GONE, training.findViewById( R.id.layoutPlayer ).getVisibility() );
        // Lecture 1 alone gives 20 words, and its first word is agenda.
        click( grid, 0 );
        assertPlayer( training, "1 of 20", "agenda" );
        assertTrue( checked( grid, 0 ) );
        click( grid, 1 );
        // Adding lecture 2 makes 40 words, still starting from lecture 1.
        assertPlayer( training, "1 of 40", "agenda" );
        click( grid, 0 );
        assertFalse( checked( grid, 0 ) );
        // Unchecking lecture 1 leaves lecture 2, whose first word is affordable.
        assertPlayer( training, "1 of 20", "affordable" );
        click( grid, 1 );
        // With no lecture chosen, the player is hidden again.
        assertEquals( View.GONE, training.findViewById( R.id.layoutPlayer ).getVisibility() );

        // All after a single lecture plays from the first lecture on
        click( grid, 1 );
        assertPlayer( training, "1 of 20", "affordable" );
        View all = training.findViewById( R.id.btnAll );
        all.performClick();
        // All does part of its work through posted tasks, so 16 ms of looper time passes before
        // the check.
        idle( 16 );
        assertTrue( all.isSelected() && checked( grid, 0 ) && checked( grid, 1 ) );
        assertPlayer( training, "1 of 40", "agenda" );
        // Random reshuffles the lectures and their words each time it is turned on
        String first = "agenda";
        // Random may put agenda first by chance, so it is tried up to ten times. Each time it is
        // turned off, the ordered list must come back.
        for( int i = 0; i < 10 && first.equals( "agenda" ); i++ ) {
            training.findViewById( R.id.btnRandom ).performClick();
            first = text( training, R.id.txtPlayerWord );
            assertEquals( "1 of 40", text( training, R.id.txtPlayerProgress ) );
            training.findViewById( R.id.btnRandom ).performClick();
            assertPlayer( training, "1 of 40", "agenda" );
        }
        assertNotEquals( "agenda", first );
        // Turning All off clears every lecture, which hides the player.
        all.performClick();
        assertEquals( View.GONE, training.findViewById( R.id.layoutPlayer ).getVisibility() );
    }

    @Test
    public void playPreviousAndNextWalkTheWordsWithTheListenSettingsAndRecordProgress() throws Exception {
        Activity training = lectures( R.id.layoutListenTab );
        training.findViewById( R.id.imgSetting ).performClick();
        Activity settings = host.settle();
        assertEquals( SettingsListenActivity.class, settings.getClass() );
        // Meaning on and repeat 2, so each word plays as word, meaning, word, meaning.
        settings.findViewById( R.id.imgMeaning ).performClick();
        settings.findViewById( R.id.imgRepeat2 ).performClick();
        settings.findViewById( R.id.imgBack ).performClick();
        host.settle();
        host.returnTo( training );

        View grid = training.findViewById( R.id.gridView );
        click( grid, 0 );
        View previous = training.findViewById( R.id.btnPrev );
        training.findViewById( R.id.btnPlay ).performClick();
        // Starting play does not leave the previous button selected.
        assertFalse( previous.isSelected() );
        idle( 750 );
        assertEquals( list( "word_1_01", "mean_1_01", "word_1_01", "mean_1_01" ), sounds() );
        assertPlayer( training, "1 of 20", "agenda" );
        // the delay (1 s) after the repeats passes on the device's clock, the screen answering
        idle( 100 );
        assertPlayer( training, "1 of 20", "agenda" );
        idle( 1000 );
        assertPlayer( training, "2 of 20", "attend" );
        // Moving on to word 2 records 02/20 on the lecture card.
        assertEquals( "02/20", text( grid, 0, R.id.txtProgress ) );

        training.findViewById( R.id.btnNext ).performClick();
        assertPlayer( training, "3 of 20", "available" );
        idle( 100 );
        previous.performClick();
        assertPlayer( training, "2 of 20", "attend" );
        idle( 100 );
        // Next and previous play only the word, not the meaning, although the meaning is on.
        assertEquals( list( "word_1_02", "word_1_03", "word_1_02" ), sounds() );
        // A second press of play stops the player: for 2 s no sound plays and the word stays put.
        training.findViewById( R.id.btnPlay ).performClick();
        assertFalse( previous.isSelected() );
        idle( 2000 );
        assertEquals( list(), sounds() );
        assertPlayer( training, "2 of 20", "attend" );
        // The card keeps 03/20 although the player is back at word 2.
        assertEquals( "03/20", text( grid, 0, R.id.txtProgress ) );
    }

    /* helpers ***************************************************************************************/

    private static void assertPlayer( Activity training, String progress, String word ) {
        assertEquals( View.VISIBLE, training.findViewById( R.id.layoutPlayer ).getVisibility() );
        assertEquals( progress, text( training, R.id.txtPlayerProgress ) );
        assertEquals( word, text( training, R.id.txtPlayerWord ) );
    }

    private static boolean checked( View grid, int position ) {
        return ( (AdapterView<?>) grid ).getChildAt( position ).findViewById( R.id.imgCheck ).isSelected();
    }
}
