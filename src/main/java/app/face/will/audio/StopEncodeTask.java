/*
 * Stops the recorder's encoder, if it has one, from a task run on the single video-encode
 * executor, so the stop runs in order after work already queued there.
 */
package app.face.will.audio;

import app.face.will.encode.VideoEncoder;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

public class StopEncodeTask implements Runnable {
    public final VoiceRecorder recorder;

    @Override
    public void run() {
        WLogger.d("WbVideoAudioRecorder", "stopWork singleVideoEncodeThreadExecutor run");
        VideoEncoder videoEncoder = this.recorder.videoEncoder;
        if (null != videoEncoder) {
            videoEncoder.stopEncoding(true);
        } else {
            WLogger.d("WbVideoAudioRecorder", "stopWork video Encoder =null");
        }
    }

    public StopEncodeTask(VoiceRecorder recorder) {
        this.recorder = recorder;
    }
}
