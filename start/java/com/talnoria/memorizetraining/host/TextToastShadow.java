// The host's toast: one made from text keeps its text view, as on a device for an app that targets
// SDK 25 (Robolectric's own toast has a view only once setView was called).
package com.talnoria.memorizetraining.host;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements( Toast.class )
public class TextToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText( Context context, CharSequence text, int duration ) {
        Toast toast = ShadowToast.makeText( context, text, duration );
        TextView view = new TextView( context );
        view.setText( text );
        toast.setView( view );
        return toast;
    }
}
