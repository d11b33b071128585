/*
 * Tests the help screen, reached as the guest through btnHelp. Tapping a section's header toggles
 * its panel between VISIBLE and GONE, with the title bold while open. SECTIONS holds the three ids
 * per section in screen order. assertOpen checks that exactly one run of consecutive sections is
 * open. The test also checks that the customer service address starts a mail view intent, and that
 * every panel is closed on return from it.
 */
package com.talnoria.memorizetraining.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.talnoria.memorizetraining.AppTestBase;
import com.talnoria.memorizetraining.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HelpTest extends AppTestBase {

    /** Each section: its header, its panel, its title */
    private static final int[][] SECTIONS = {
            { R.id.layoutPractice, R.id.layoutPracticeMore, R.id.txtPractice },
            { R.id.layoutTest, R.id.layoutTestMore, R.id.txtTest },
            { R.id.layoutListen, R.id.layoutListenMore, R.id.txtListen },
            { R.id.layoutPurchase, R.id.layoutPurchaseMore, R.id.txtPurchase },
            { R.id.layoutSettings, R.id.layoutSettingsMore, R.id.txtSettings },
            { R.id.layoutVersion, R.id.layoutVersionMore, R.id.txtVersion },
            { R.id.layoutCoupon, R.id.layoutCouponMore, R.id.txtCoupon },
            { R.id.layoutMore, R.id.layoutMoreMore, R.id.txtMore },
            { R.id.layoutGuide, R.id.layoutGuideMore, R.id.txtGuide } };

    @Test
    public void eachSectionOpensAndClosesOnItsOwnAndTheAddressOpensMail() throws Exception {
        startApp().findViewById( R.id.imgGuest ).performClick();
        host.settle().findViewById( R.id.btnHelp ).performClick();
        Activity help = host.settle();
        assertEquals( HelpActivity.class, help.getClass() );
        // A fresh help screen shows no section open: the range from 0 to 0 is empty.
        assertOpen( help, 0, 0 );

        // opened one after another, the earlier ones stay open; then closed in turn
        for( int i = 0; i < SECTIONS.length; i++ ) {
            help.findViewById( SECTIONS[i][0] ).performClick();
            // After tapping section i, sections 0 through i are open. For example, after the third
            // tap sections 0, 1 and 2 are open and 3 to 8 are closed.
            assertOpen( help, 0, i + 1 );
        }
        for( int i = 0; i < SECTIONS.length; i++ ) {
            help.findViewById( SECTIONS[i][0] ).performClick();
            // Closing section i leaves i+1 through the last open. After closing section 0,
            // sections 1 to 8 remain open.
            assertOpen( help, i + 1, SECTIONS.length );
        }

        // the customer service address, in the last but one section, opens a mail to it
        help.findViewById( R.id.layoutMore ).performClick();
        help.findViewById( R.id.txtCSEmail ).performClick();
        Intent mail = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, mail.getAction() );
        // The whole mailto URI is compared, so the address must sit in the to query parameter, not
        // in the path.
        assertEquals( Uri.parse( "mailto:?to=cs@example.com" ), mail.getData() );

        // back from the mail app, every section is closed again
        host.returnTo( help );
        for( int[] section : SECTIONS ) {
            assertEquals( View.GONE, help.findViewById( section[1] ).getVisibility() );
        }
    }

    /** Sections from (inclusive) to to (exclusive) are open, with bold titles; the others closed. */
    private static void assertOpen( Activity help, int from, int to ) {
        for( int i = 0; i < SECTIONS.length; i++ ) {
            boolean open = from <= i && i < to;
            assertEquals( "section " + i, open ? View.VISIBLE : View.GONE, help.findViewById( SECTIONS[i][1] ).getVisibility() );
            TextView title = (TextView) help.findViewById( SECTIONS[i][2] );
            // && binds tighter than ||, so a title counts as bold when its typeface has the BOLD
            // style, or when its paint draws fake bold.
            boolean bold = title.getTypeface() != null && ( title.getTypeface().getStyle() & Typeface.BOLD ) != 0 || title.getPaint().isFakeBoldText();
            assertEquals( "title " + i, open, bold );
        }
    }
}
