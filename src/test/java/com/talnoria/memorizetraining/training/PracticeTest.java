/*
 * Exercises the practice cards. Swipes move between words, the unknown mark is toggled per card,
 * and leaving records progress and unknown counts on the lecture grid. Other tests run the sound
 * button and auto play under changed practice settings, the result dialog after the last card, and
 * the dialog offered by a lecture that already has progress. The open, leave and settings helpers
 * move between the lecture list, practice and settings screens. sounds() from the base class
 * returns the sounds heard, and idle moves the looper clock.
 */
package com.talnoria.memorizetraining.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.talnoria.memorizetraining.R;
import com.talnoria.memorizetraining.host.AppHost;
import com.talnoria.memorizetraining.settings.SettingsPracticeActivity;
import com.talnoria.memorizetraining.training.practice.PracticeActivity;

import org.junit.Test;

public class PracticeTest extends TrainingTestBase {

    @Test
    public void swipesMoveCardsRecordProgressAndCountTheUnknownMarks() throws Exception {
        Activity training = lectures( R.id.layoutPracticeTab );
        // A lecture without progress offers no dialog, hence button 0.
        Activity practice = open( training, 0 );
        assertCard( practice, "01/20", "agenda" );

        // the first word has an explanation: the card turns to it and back
        practice.findViewById( R.id.imgMore ).performClick();
        // The card turn takes time, so a second passes before each side is checked.
        idle( 1000 );
        assertEquals( View.INVISIBLE, practice.findViewById( R.id.layoutCardFrontSide ).getVisibility() );
        assertEquals( View.VISIBLE, practice.findViewById( R.id.layoutCardRearSide ).getVisibility() );
        assertTrue( text( practice, R.id.txtBackWord ).startsWith( "agenda는" ) );
        practice.findViewById( R.id.imgReturn ).performClick();
        idle( 1000 );
        assertEquals( View.VISIBLE, practice.findViewById( R.id.layoutCardFrontSide ).getVisibility() );

        View card = practice.findViewById( R.id.layoutCard );
        swipe( card, true );
        assertCard( practice, "02/20", "attend" );
        // Only some words have an explanation; the second word's more image is hidden.
        assertEquals( View.INVISIBLE, practice.findViewById( R.id.imgMore ).getVisibility() );
        View unknown = practice.findViewById( R.id.imgUnKnown );
        unknown.performClick();
        swipe( card, true );
        assertCard( practice, "03/20", "available" );
        unknown.performClick();
        // Two clicks on available turn its mark on and then off again.
        unknown.performClick();
        assertFalse( unknown.isSelected() );
        swipe( card, false );
        assertCard( practice, "02/20", "attend" );
        // Going back to attend shows its earlier mark still set.
        assertTrue( unknown.isSelected() );

        leave( training, practice );
        View grid = training.findViewById( R.id.gridView );
        // Progress keeps the furthest card reached, 3, although practice was left on card 2.
        assertEquals( "03/20", text( grid, 0, R.id.txtProgress ) );
        assertEquals( "1", text( grid, 0, R.id.txtUnKnownCount ) );
        // The tab total, 03/40, counts over both lectures.
        assertEquals( "03/40", text( training, R.id.txtProgressCount ) );
    }

    @Test
    public void soundButtonAndAutoPlayRunTheWordAndMeaningChainWithThePracticeSettings() throws Exception {
        Activity practice = open( lectures( R.id.layoutPracticeTab ), 0 );
        // Opening the practice plays the first word and its meaning without any tap.
        idle( 2000 );
        assertEquals( list( "word_1_01", "mean_1_01" ), sounds() );

        settings( practice, R.id.imgRepeat2, R.id.imgDelay2 );
        practice.findViewById( R.id.imgSound ).performClick();
        idle( 3000 );
        assertEquals( list( "word_1_01", "mean_1_01", "word_1_01", "mean_1_01" ), sounds() );

        // English only, voice off: the sound button is silent, auto play still speaks
        settings( practice, R.id.imgAutoEng, R.id.imgVoiceSoundOff );
        practice.findViewById( R.id.imgSound ).performClick();
        idle( 1000 );
        assertEquals( list(), sounds() );
        practice.findViewById( R.id.btnAutoPlay ).performClick();
        idle( 2300 );
        assertCard( practice, "01/20", "agenda" );
        idle( 700 );
        assertCard( practice, "02/20", "attend" );
        // Auto play speaks the word twice per card even with the voice off, then the sound named
        // page, then the next card's word.
        assertEquals( list( "word_1_01", "word_1_01", "page", "word_1_02" ), sounds().subList( 0, 4 ) );
        // swipes wait while auto play drives the cards
        swipe( practice.findViewById( R.id.layoutCard ), true );
        // While auto play drives the cards, a swipe does not move them.
        assertCard( practice, "02/20", "attend" );
        // back during the delay after a word: the card waits for the dialog, continue goes on
        practice.findViewById( R.id.imgBack ).performClick();
        idle( 3000 );
        assertCard( practice, "02/20", "attend" );
        ( (AlertDialog) AppHost.dialog() ).getButton( AlertDialog.BUTTON_NEGATIVE ).performClick();
        idle( 3000 );
        assertCard( practice, "03/20", "available" );
    }

    @Test
    public void lastCardOffersToStartAgainToPractiseTheUnknownWordsOrTheList() throws Exception {
        Activity training = lectures( R.id.layoutPracticeTab );
        Activity practice = open( training, 0 );
        practice.findViewById( R.id.imgUnKnown ).performClick();
        // Only the first card is marked, so 20 swipes past the end give a total of 20 and 1
        // unknown.
        Dialog result = toTheEnd( practice, 20, "1" );
        result.findViewById( R.id.btnUnKnown ).performClick();

        practice = host.settle();
        // The unknown-only practice holds the single marked word, shown as 01/01.
        assertCard( practice, "01/01", "agenda" );
        result = toTheEnd( practice, 1, "1" );
        // leaving the app and coming back keeps the result up
        host.returnTo( practice );
        assertTrue( result.isShowing() );
        result.findViewById( R.id.btnFirst ).performClick();

        practice = host.settle();
        assertCard( practice, "01/20", "agenda" );
        // Starting again from the first card clears the unknown marks.
        assertFalse( practice.findViewById( R.id.imgUnKnown ).isSelected() );
        result = toTheEnd( practice, 20, "0" );
        // performClick returns false when no click listener is set, so with 0 unknown words that
        // button does nothing.
        assertFalse( result.findViewById( R.id.btnUnKnown ).performClick() );
        result.findViewById( R.id.btnList ).performClick();
        assertEquals( training, host.settle() );
        host.returnTo( training );
        // Reaching the end records the full 20/20 on the lecture card.
        assertEquals( "20/20", text( training.findViewById( R.id.gridView ), 0, R.id.txtProgress ) );
    }

    @Test
    public void lectureWithProgressOffersTheFirstWordToContinueOrTheUnknownWords() throws Exception {
        Activity training = lectures( R.id.layoutPracticeTab );
        Activity practice = open( training, 0 );
        // Five swipes reach card 6, department, which is then marked.
        for( int i = 0; i < 5; i++ ) {
            swipe( practice.findViewById( R.id.layoutCard ), true );
        }
        practice.findViewById( R.id.imgUnKnown ).performClick();
        leave( training, practice );

        // Continue resumes at the card where practice was left.
        practice = open( training, R.id.imgContinue );
        assertCard( practice, "06/20", "department" );
        leave( training, practice );
        practice = open( training, R.id.imgUnKnown );
        assertCard( practice, "01/01", "department" );
        leave( training, practice );
        practice = open( training, R.id.imgFirst );
        assertCard( practice, "01/20", "agenda" );
        leave( training, practice );
        // Starting from the first word cleared the lecture's unknown count.
        assertEquals( "0", text( training.findViewById( R.id.gridView ), 0, R.id.txtUnKnownCount ) );
    }

    /* helpers ***************************************************************************************/

    /** Taps the first lecture, and the button of the dialog offered on it (0: none is offered) */
    private Activity open( Activity training, int button ) throws Exception {
        click( training.findViewById( R.id.gridView ), 0 );
        // 0 means no dialog is expected on this lecture.
        if( button == 0 ) {
            assertNull( AppHost.dialog() );
        } else {
            AppHost.dialog().findViewById( button ).performClick();
        }
        Activity practice = host.settle();
        assertEquals( PracticeActivity.class, practice.getClass() );
        return practice;
    }

    /** Back, confirmed, to the lecture list */
    private void leave( Activity training, Activity practice ) throws Exception {
        practice.findViewById( R.id.imgBack ).performClick();
        ( (AlertDialog) AppHost.dialog() ).getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        host.settle();
        // Confirming back leaves the lecture list on top.
        assertEquals( training, host.top() );
        host.returnTo( training );
    }

    private void settings( Activity practice, int... choices ) throws Exception {
        practice.findViewById( R.id.imgSetting ).performClick();
        Activity settings = host.settle();
        assertEquals( SettingsPracticeActivity.class, settings.getClass() );
        for( int choice : choices ) {
            settings.findViewById( choice ).performClick();
        }
        settings.findViewById( R.id.imgBack ).performClick();
        host.settle();
        host.returnTo( practice );
        // 5 s lets any sound started on the return play out; sounds() is called only to take those
        // sounds, so later checks start from an empty record.
        idle( 5000 );
        sounds();
    }

    /** Swipes past the last of the cards; the result dialog shows their number and the unknown ones */
    private static Dialog toTheEnd( Activity practice, int cards, String unknown ) {
        for( int i = 0; i < cards; i++ ) {
            // No result dialog may appear before the last swipe.
            assertNull( AppHost.dialog() );
            swipe( practice.findViewById( R.id.layoutCard ), true );
        }
        Dialog result = AppHost.dialog();
        assertEquals( String.valueOf( cards ), ( (TextView) result.findViewById( R.id.txtTotal ) ).getText().toString() );
        assertEquals( unknown, ( (TextView) result.findViewById( R.id.txtUnKnownCount ) ).getText().toString() );
        return result;
    }

    private static void assertCard( Activity practice, String progress, String word ) {
        assertEquals( progress, text( practice, R.id.txtProgressCount ) );
        assertEquals( word, text( practice, R.id.txtWord ) );
    }
}
