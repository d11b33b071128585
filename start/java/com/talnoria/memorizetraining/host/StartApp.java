// The start command: runs the app as Android would, under Robolectric, until it rests on a screen.
package com.talnoria.memorizetraining.host;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs as a JUnit test under Robolectric; native graphics mode lets the screen be drawn as real
 * pixels, and the qualifiers fix a 360 by 640 dp screen.
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
@Config( qualifiers = "w360dp-h640dp" )
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = AppHost.start();
        try {
            host.launch();
            // The activity that settle returns is the one pictured and listed below.
            Activity screen = host.settle();
            File png = new File( "target/screen.png" );
            // Creates the target folder first, so that it exists before the picture is written.
            png.getParentFile().mkdirs();
            AppHost.savePng( screen, png );
            System.out.println( "screen: " + screen.getClass().getName() );
            for( String text : AppHost.texts( screen ) ) {
                System.out.println( "  " + text );
            }
            System.out.println( "picture: " + png.getAbsolutePath() );
        } finally {
            // Sits in finally, so the host is stopped even when launching, settling or saving
            // throws.
            host.stop();
        }
    }
}
