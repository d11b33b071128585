package com.talnoria.memorizetraining.training;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnoria.memorizetraining.AppTestBase;
import com.talnoria.memorizetraining.MainActivity;
import com.talnoria.memorizetraining.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Study screens, each reached from the app's start as a guest; records the sounds played by name. */
public abstract class TrainingTestBase extends AppTestBase {

    /** The raw sounds in the order they were played */
    protected final List<String> played = new ArrayList<>();

    @Before
    public void recordSounds() {
        // frames come at their time as on a device: a spinning view must not run the clock ahead
        ShadowChoreographer.setPaused( true );
        ShadowMediaPlayer.setMediaInfoProvider( source -> {
            played.add( name( source ) );
            return new ShadowMediaPlayer.MediaInfo( 200, 0 );
        } );
    }

    /** The guest's lecture list of the first sample on a main screen tab (R.id.layout...Tab) */
    protected Activity lectures( int tab ) throws Exception {
        startApp().findViewById( R.id.imgGuest ).performClick();
        Activity main = host.settle();
        assertEquals( MainActivity.class, main.getClass() );
        main.findViewById( tab ).performClick();
        click( main.findViewById( R.id.gridView ), 0 );
        Activity training = host.settle();
        assertEquals( TrainingActivity.class, training.getClass() );
        return training;
    }

    protected static void click( View list, int position ) {
        AdapterView<?> adapterView = (AdapterView<?>) list;
        adapterView.performItemClick( adapterView.getChildAt( position - adapterView.getFirstVisiblePosition() ), position, position );
        // the next frame shows the change
        idle( 16 );
    }

    protected static String text( Activity activity, int id ) {
        return ( (TextView) activity.findViewById( id ) ).getText().toString();
    }

    /** The text of a row of a list */
    protected static String text( View list, int position, int id ) {
        return ( (TextView) ( (AdapterView<?>) list ).getChildAt( position ).findViewById( id ) ).getText().toString();
    }

    /** Lets device time pass a frame (16 ms) at a time, as a display draws */
    protected static void idle( long ms ) {
        for( long passed = 0; passed < ms; passed += 16 ) {
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( Math.min( 16, ms - passed ) ) );
        }
    }

    /** A quick horizontal fling over a view, then a second for its animations */
    protected static void swipe( View view, boolean left ) {
        float from = left ? 600 : 100, to = left ? 100 : 600;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent( MotionEvent.obtain( t, t, MotionEvent.ACTION_DOWN, from, 300, 0 ) );
        for( int i = 1; i <= 3; i++ ) {
            view.dispatchTouchEvent( MotionEvent.obtain( t, t + 10 * i, MotionEvent.ACTION_MOVE, from + ( to - from ) * i / 4, 300, 0 ) );
        }
        view.dispatchTouchEvent( MotionEvent.obtain( t, t + 40, MotionEvent.ACTION_UP, to, 300, 0 ) );
        idle( 1000 );
    }

    /** Takes the sounds played so far */
    protected List<String> sounds() {
        List<String> sounds = new ArrayList<>( played );
        played.clear();
        return sounds;
    }

    protected static List<String> list( String... names ) {
        return Arrays.asList( names );
    }

    private static String name( DataSource source ) {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        for( Field field : R.raw.class.getFields() ) {
            try {
                if( source.equals( DataSource.toDataSource( "android.resource://" + app + "/" + field.getInt( null ) ) ) ) {
                    return field.getName();
                }
            } catch( IllegalAccessException e ) {
                throw new AssertionError( e );
            }
        }
        return String.valueOf( source );
    }
}
