package com.talnoria.memorizetraining;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ImageView;

import com.talnoria.memorizetraining.host.AppHost;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class ScratchMainTest extends AppTestBase {
    @Test
    @GraphicsMode( GraphicsMode.Mode.NATIVE )
    public void look() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        for( String t : new String[]{ "GenericRequest", "EngineRunnable", "DecodeJob", "Engine", "Glide", "HttpUrlFetcher", "Downsampler", "LocalUriFetcher" } ) org.robolectric.shadows.ShadowLog.setLoggable( t, android.util.Log.VERBOSE );
        Activity auth = startApp();
        auth.findViewById( R.id.imgGuest ).performClick();
        Activity main = host.settle();
        GridView grid = (GridView) main.findViewById( R.id.gridView );
        for( int i = 0; i < grid.getChildCount(); i++ ) {
            ImageView img = (ImageView) grid.getChildAt( i ).findViewById( R.id.imgTeacher );
            System.out.println( "IMG " + i + " " + img.getDrawable() + " " + img.getWidth() );
        }
        ImageView banner = (ImageView) ( (android.view.ViewGroup) main.findViewById( R.id.viewFlipperBanner ) ).getChildAt( 0 ).findViewById( R.id.imgBanner );
        System.out.println( "BANNER " + banner.getDrawable() );
        AppHost.savePng( main, new File( "/tmp/build-main/main.png" ) );
    }
}
