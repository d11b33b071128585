package com.talnoria.memorizetraining.helper.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays one sound at a time, a raw resource or a file, with MediaPlayer. A new play stops the
 * sound still playing.
 */
public class SoundPlayer {
    /* fields ****************************************************************************************/

    private static SoundPlayer sharedInstance = null;

    private final MediaPlayer.OnCompletionListener onCompletionListener;
    private final MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer mediaPlayer = null;


    /* constructors **********************************************************************************/

    /**
     * Either listener may be null. Without an error listener, MediaPlayer reports a playback error
     * through the completion listener.
     */
    public SoundPlayer( MediaPlayer.OnCompletionListener onCompletionListener, MediaPlayer.OnErrorListener onErrorListener ) {
        this.onCompletionListener = onCompletionListener;
        this.onErrorListener = onErrorListener;
    }


    /* methods ***************************************************************************************/

    /**
     * The one player that the effect sounds share
     */
    public static synchronized SoundPlayer getSharedInstance() {
        if( sharedInstance == null ) {
            sharedInstance = new SoundPlayer( null, null );
        }
        return sharedInstance;
    }

    public void play( Context context, int rawResId ) {
        stop();
        MediaPlayer player = MediaPlayer.create( context, rawResId );
        if( player == null ) {
            Log.e( "stn", "sound not played, raw id: " + rawResId );
            return;
        }
        start( player );
    }

    public void play( String filePath ) {
        stop();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource( filePath );
            player.prepare();
        } catch( Exception e ) {
            Log.e( "stn", "sound not played: " + filePath + " - " + e.toString() );
            player.release();
            return;
        }
        start( player );
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void stop() {
        if( mediaPlayer != null ) {
            // release stops the sound in whatever state the player is
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void start( MediaPlayer player ) {
        mediaPlayer = player;
        mediaPlayer.setOnErrorListener( onErrorListener );
        mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion( MediaPlayer mp ) {
                // Released first: the listener may start the next sound on this player.
                if( mediaPlayer == mp ) {
                    mediaPlayer = null;
                }
                mp.release();
                if( onCompletionListener != null ) {
                    onCompletionListener.onCompletion( mp );
                }
            }
        } );
        mediaPlayer.start();
    }
}
