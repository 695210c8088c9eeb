/*
 * Plays one Base64 audio clip through a MediaPlayer held in a public field, and releases that
 * player in stop(). The clip is first written to a fixed cache file. Both listeners end by calling
 * stop() on this same instance.
 */
package app.face.will.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Base64;

import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

import java.io.File;
import java.io.FileOutputStream;

public class AudioPlayer {
    public MediaPlayer mediaPlayer;

    public AudioPlayer() {
    }

    /**
     * Plays the Base64 audio on the given stream; completion and errors go to the callback through
     * PlayCompletionListener and PlayErrorListener. Returns the audio's length in ms, or -1 when it
     * can't be played, which is reported as a play error.
     */
    public int play(Context context, String base64Audio, int streamType, PlayerCallback callback) {
        WLogger.d("WbAudioPlayer", "startPlay");
        try {
            File file = new File(context.getCacheDir(), "wbcf_will_question_audio");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(Base64.decode(base64Audio, Base64.DEFAULT));
            }
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setAudioStreamType(streamType);
            this.mediaPlayer.setDataSource(file.getAbsolutePath());
            this.mediaPlayer.setOnCompletionListener(new PlayCompletionListener(this, callback));
            this.mediaPlayer.setOnErrorListener(new PlayErrorListener(this, callback));
            // prepare() is synchronous, so the duration is already known once start() returns.
            this.mediaPlayer.prepare();
            this.mediaPlayer.start();
            return this.mediaPlayer.getDuration();
        } catch (Exception e) {
            WLogger.e("WbAudioPlayer", "startPlay failed:" + e.toString());
            // If the failure came before a new player was made, the field still holds the previous
            // player or null. The stop() call inside the listener releases whatever is there.
            new PlayErrorListener(this, callback).onError(this.mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return -1;
        }
    }

    public void stop() {
        // Only the first of several stop() calls releases the player; later calls find null and do
        // nothing.
        if (null != this.mediaPlayer) {
            WLogger.d("WbAudioPlayer", "stopPlay");
            // stop() throws IllegalStateException when the player never got prepared; release()
            // below still runs.
            try {
                this.mediaPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    public interface PlayerCallback {
    }
}
