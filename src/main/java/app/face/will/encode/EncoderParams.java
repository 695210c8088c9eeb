package app.face.will.encode;

import android.media.MediaRecorder;

/**
 * 摄像头输出的图像参数和录音参数。The fragment replaces the default size with the host's camera size
 * when the host gives one.
 */
public class EncoderParams {
    public int width = 640;
    public int height = 480;
    public int rotation = 0;
    public int fps = 25;
    /**
     * Handed to AudioRecord as its audio source.
     */
    public int audioSource = MediaRecorder.AudioSource.MIC;
}
