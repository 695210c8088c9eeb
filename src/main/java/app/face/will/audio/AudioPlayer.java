package app.face.will.audio;

import android.media.MediaPlayer;

import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

public class AudioPlayer {
    public MediaPlayer mediaPlayer;

    public AudioPlayer() {
    }

    /**
     * Clears the field after release, so repeated calls do nothing.
     */
    public void stop() {
        if (null != this.mediaPlayer) {
            WLogger.d("WbAudioPlayer", "stopPlay");
            try {
                this.mediaPlayer.stop();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface PlayerCallback {
    }
}
