/*
 * Wraps a GestureDetector whose callbacks turn touch events into three overridable hooks. A mostly
 * horizontal fling past both thresholds calls onSwipeLeft or onSwipeRight by its direction, and a
 * tap calls onSingleTap. onTouch feeds every event to the detector and returns its answer, which
 * keeps the gesture coming to this listener. Subclasses override the empty hooks.
 */
package com.talnoria.memorizetraining.helper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns horizontal flings into onSwipeLeft / onSwipeRight and a tap into onSingleTap.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    /* constants *************************************************************************************/

    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    /**
     * Both thresholds are in raw pixels, the velocity in pixels per second, so a swipe needs the
     * same pixel travel on every screen density.
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;


    /* fields ****************************************************************************************/

    private final GestureDetector gestureDetector;


    /* constructors **********************************************************************************/

    public OnSwipeTouchListener( Context context ) {
        gestureDetector = new GestureDetector( context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown( MotionEvent e ) {
                // true so that the rest of the gesture comes to this listener
                return true;
            }

            // Called when the finger lifts from a tap, without waiting to rule out a double tap.
            @Override
            public boolean onSingleTapUp( MotionEvent e ) {
                onSingleTap();
                return true;
            }

            @Override
            public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
                // The first event can be missing, and with no start point no direction can be
                // measured.
                if( e1 == null ) {
                    return false;
                }
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // For example, a fling 150 px right and 40 px down at 800 px/s passes all three
                // checks and calls onSwipeRight. One only 80 px right fails the distance check and
                // returns false.
                if( Math.abs( diffX ) > Math.abs( diffY ) && Math.abs( diffX ) > SWIPE_DISTANCE_THRESHOLD
                        && Math.abs( velocityX ) > SWIPE_VELOCITY_THRESHOLD ) {
                    if( diffX > 0 ) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
                return false;
            }
        } );
    }


    /* overrides *************************************************************************************/

    /**
     * Returns true from the first touch on, so the view receives the whole gesture
     */
    @Override
    public boolean onTouch( View v, MotionEvent event ) {
        return gestureDetector.onTouchEvent( event );
    }


    /* methods ***************************************************************************************/

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onSingleTap() {
    }
}
