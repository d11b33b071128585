package com.talnoria.memorizetraining.helper.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a list of sounds in order with MediaPlayer: raw resource ids (T = Integer) or file paths
 * (T = String). The listener hears of each sound before and after it plays, of each one that
 * fails (it is skipped), and of the end of the list.
 */
public class MultipleSoundPlayer<T> {
    /* interfaces ************************************************************************************/

    public interface MultipleSoundPlayerListener<T> {
        void soundWillBePlayed( T sound );

        void soundPlayFinished( T sound );

        /**
         * finishedSuccessfully is true when the list was played to its end, false when
         * stopAllSounds stopped it.
         */
        void allSoundPlaysFinished( boolean finishedSuccessfully );

        void soundPlayFailed( T sound );
    }


    /* fields ****************************************************************************************/

    private final Context context;
    private final MultipleSoundPlayerListener<T> listener;
    private final Handler handler = new Handler( Looper.getMainLooper() );

    private List<T> sounds = new ArrayList<>();
    private int index = 0;
    private int delay = 0;
    private boolean loop = false;
    private boolean playing = false;
    private MediaPlayer mediaPlayer = null;

    private final Runnable playNext = new Runnable() {
        @Override
        public void run() {
            playNextSound();
        }
    };


    /* constructors **********************************************************************************/

    public MultipleSoundPlayer( Context context, MultipleSoundPlayerListener<T> listener ) {
        this.context = context;
        this.listener = listener;
    }


    /* methods ***************************************************************************************/

    /**
     * Plays sounds from startIndex on, waiting delay ms after each sound. With loop the list
     * starts over at its end instead of finishing. A list still playing is dropped silently.
     */
    public void playSounds( List<T> sounds, int startIndex, int delay, boolean loop ) {
        release();
        this.sounds = new ArrayList<>( sounds );
        this.index = startIndex;
        this.delay = delay;
        this.loop = loop;
        this.playing = true;
        handler.post( playNext );
    }

    /**
     * True from playSounds until the list ends or is stopped, pauses between sounds included
     */
    public boolean isPlaying() {
        return playing;
    }

    public void stopAllSounds() {
        release();
        if( playing ) {
            playing = false;
            listener.allSoundPlaysFinished( false );
        }
    }

    private void release() {
        handler.removeCallbacks( playNext );
        if( mediaPlayer != null ) {
            // release stops the sound in whatever state the player is
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void playNextSound() {
        if( index >= sounds.size() ) {
            if( loop && !sounds.isEmpty() ) {
                index = 0;
            } else {
                playing = false;
                listener.allSoundPlaysFinished( true );
                return;
            }
        }

        final T sound = sounds.get( index++ );
        listener.soundWillBePlayed( sound );

        MediaPlayer player = create( sound );
        if( player == null ) {
            listener.soundPlayFailed( sound );
            handler.post( playNext );
            return;
        }

        mediaPlayer = player;
        mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion( MediaPlayer mp ) {
                release();
                listener.soundPlayFinished( sound );
                handler.postDelayed( playNext, delay );
            }
        } );
        mediaPlayer.setOnErrorListener( new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError( MediaPlayer mp, int what, int extra ) {
                release();
                listener.soundPlayFailed( sound );
                handler.post( playNext );
                return true;
            }
        } );
        mediaPlayer.start();
    }

    /**
     * A prepared player for the sound, or null when it cannot be opened
     */
    private MediaPlayer create( T sound ) {
        if( sound instanceof Integer ) {
            return MediaPlayer.create( context, (Integer)sound );
        }

        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource( String.valueOf( sound ) );
            player.prepare();
            return player;
        } catch( Exception e ) {
            Log.e( "stn", "sound not played: " + sound + " - " + e.toString() );
            player.release();
            return null;
        }
    }
}
