/*
 * Draws one dot per child on top of the flipper's own drawing, centred in a row near the bottom
 * edge. The dot of getDisplayedChild is white and the rest are grey. Sizes are given in dp and
 * turned into pixels by the display density on each draw.
 */
package com.talnoria.memorizetraining.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * A ViewFlipper that draws a row of dots at its bottom, the dot of the child showing filled.
 */
public class ViewFlipperIndicator extends ViewFlipper {
    /* constants *************************************************************************************/

    private static final float DOT_RADIUS_DP = 3;
    private static final float DOT_SPACING_DP = 12;
    private static final float DOT_BOTTOM_DP = 10;


    /* fields ****************************************************************************************/

    private final Paint paintOn = new Paint( Paint.ANTI_ALIAS_FLAG );
    private final Paint paintOff = new Paint( Paint.ANTI_ALIAS_FLAG );


    /* constructors **********************************************************************************/

    public ViewFlipperIndicator( Context context ) {
        // Both constructors call init, so the dot colours are set whichever one inflation uses.
        super( context );
        init();
    }

    public ViewFlipperIndicator( Context context, AttributeSet attrs ) {
        super( context, attrs );
        init();
    }


    /* overrides *************************************************************************************/

    @Override
    protected void dispatchDraw( Canvas canvas ) {
        // Children draw first, so the dots stay above them.
        super.dispatchDraw( canvas );

        int count = getChildCount();
        float density = getResources().getDisplayMetrics().density;
        float radius = DOT_RADIUS_DP * density;
        float spacing = DOT_SPACING_DP * density;
        // Centres the row. With width 1080, density 3 and four children, spacing is 36 and the row
        // spans 108, so the first dot sits at 486 and the last at 594.
        float x = ( getWidth() - spacing * ( count - 1 ) ) / 2;
        float y = getHeight() - DOT_BOTTOM_DP * density;
        for( int i = 0; i < count; i++ ) {
            canvas.drawCircle( x + i * spacing, y, radius, i == getDisplayedChild() ? paintOn : paintOff );
        }
    }


    /* methods ***************************************************************************************/

    private void init() {
        paintOn.setColor( Color.WHITE );
        paintOff.setColor( Color.GRAY );
    }
}
