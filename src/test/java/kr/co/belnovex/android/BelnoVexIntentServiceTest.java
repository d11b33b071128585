/*
 * Checks that the push base service drops a message whose tag repeats the one just before it and
 * passes every other message to the app's listener. Each intent goes to a fresh TaggedService that
 * Robolectric builds, runs and destroys, and the static received list gathers what the listener
 * gets across those instances.
 */
package kr.co.belnovex.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.talnoria.memorizetraining.AppTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BelnoVexIntentServiceTest extends AppTestBase {

    /** An app's push service on the library's base service, keeping what it is handed. */
    public static class TaggedService extends BelnoVexIntentService {
        /**
         * Static so that it collects tags across the separate service instances built for each
         * intent.
         */
        static final List<String> received = new ArrayList<>();

        @Override
        protected void onMessage( Context context, Intent intent ) {
            // The listener given to the base class's onMessage records the tag of each message
            // passed on.
            onMessage( context, intent, new onMessageListener() {
                @Override
                public void onMessage( Context context, Intent intent ) {
                    received.add( intent.getStringExtra( "data.msgTag" ) );
                }
            } );
        }
    }

    @Test
    public void theSameTagTwiceInARowIsHandedOnOnce() throws Exception {
        startApp();
        // a message without a tag, and the next one after it, are handed on too
        for( String tag : new String[]{ "lib_a", "lib_a", "lib_b", "lib_a", "lib_a", null, "lib_c" } ) {
            Intent push = new Intent( "com.google.android.c2dm.intent.RECEIVE" ).putExtra( "data.msgTag", tag );
            Robolectric.buildIntentService( TaggedService.class, push ).create().handleIntent().destroy();
        }
        // Only the second lib_a of each adjacent pair is dropped; lib_a after lib_b, the null tag
        // and lib_c after it all pass.
        assertEquals( Arrays.asList( "lib_a", "lib_b", "lib_a", null, "lib_c" ), TaggedService.received );
    }
}
