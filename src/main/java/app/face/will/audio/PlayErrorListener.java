/*
 * Reports a playback failure to the fragment callback, with the what and extra codes joined by a
 * comma, then releases the player.
 */
package app.face.will.audio;

import android.media.MediaPlayer;

import app.will.ui.PlayerFragmentCallback;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

public class PlayErrorListener implements MediaPlayer.OnErrorListener {

    public final AudioPlayer player;
    public final AudioPlayer.PlayerCallback callback;

    public PlayErrorListener(AudioPlayer audioPlayer, AudioPlayer.PlayerCallback playerCallback) {
        this.player = audioPlayer;
        this.callback = playerCallback;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        WLogger.e("WbAudioPlayer", "audioInfoPlayer error:" + what + "," + extra);
        ((PlayerFragmentCallback) this.callback).onPlayError("play error", what + "," + extra);
        this.player.stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }
}
