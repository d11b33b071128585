package com.talnoria.memorizetraining;

import android.app.Activity;

import com.talnoria.memorizetraining.db.DBPool;
import com.talnoria.memorizetraining.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Each test runs the app from its start against a fresh stand-in server. */
@RunWith( RobolectricTestRunner.class )
public abstract class AppTestBase {

    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        DBPool.disposeInstance();
        // every sound "plays" for 200 ms of device time
        ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 200, 0 ) );
        host = AppHost.start();
    }

    @After
    public void stopHost() {
        host.stop();
        // the next test's app starts as a new process would: without this test's database
        DBPool.disposeInstance();
    }

    /** Launches the app at its launcher activity and lets it rest. */
    protected Activity startApp() throws Exception {
        host.launch();
        return host.settle();
    }
}
