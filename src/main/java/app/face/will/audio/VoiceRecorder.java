package app.face.will.audio;

import android.content.Context;

import app.face.will.encode.EncoderParams;
import app.face.will.encode.FrameSink;
import app.face.will.encode.PcmRecorder;
import app.face.will.encode.VideoEncoder;
import app.face.will.thread.ThreadPool;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbWillVideoEncodeFinishCallback;

import java.io.File;

/**
 * 音视频录制器: holds the encoder that captures the microphone (and, for the will video, the
 * camera), the answer's PCM and the voice detector, and joins them to the fragment.
 */
public class VoiceRecorder {
    public VideoEncoder videoEncoder;
    public EncoderParams params = new EncoderParams();
    public PcmRecorder pcmRecorder;
    public boolean recordingAudio;
    public boolean detecting;
    public VolumeDetector volumeDetector;
    public FrameSink listener;
    public RecorderBridge audioCallback = new RecorderBridge(this);
    public VolumeChangeBridge detectCallback = new VolumeChangeBridge(this);
    public boolean recordingVideo;
    public String outputPath;
    private long lastFrameNs;

    /**
     * Starts the will video on the video encode thread: camera frames and the microphone go into
     * one file in the app's files, which the callback gets when the answer ends.
     */
    public void startRecordVideo(Context context, WbWillVideoEncodeFinishCallback callback) {
        outputPath = new File(context.getFilesDir(), "wbcf_will_video.mp4").getAbsolutePath();
        videoEncoder = new VideoEncoder(callback, true);
        videoEncoder.encodeVideo = true;
        recordingVideo = true;
        ThreadPool.singleVideoEncodeExecutor.submit(new VideoEncodeTask(this));
    }

    /**
     * Passes a camera frame on to the video encoder, at most params.fps frames a second.
     */
    public void encodeFrame(byte[] frame) {
        long now = System.nanoTime();
        if (now - lastFrameNs < 1000000000L / params.fps) {
            return;
        }
        lastFrameNs = now;
        VideoEncoder encoder = videoEncoder;
        encoder.videoFrames.add(encoder.new VideoFrame(now, frame.clone()));
        ThreadPool.singleVideoEncodeExecutor.submit(encoder::encodeVideoFrame);
    }

    /**
     * Ends the capture thread, which then releases the AudioRecord, and closes a will video without
     * handing it on.
     */
    public void stop() {
        recordingAudio = false;
        detecting = false;
        VideoEncoder encoder = videoEncoder;
        if (encoder != null) {
            encoder.listener = null;
            encoder.audioEnded = true;
            if (recordingVideo) {
                recordingVideo = false;
                ThreadPool.singleVideoEncodeExecutor.submit(() -> encoder.stopEncoding(false));
            }
        }
    }

    /**
     * The encoder's frame listener: the capture thread reaches the recorder through it.
     */
    public static class RecorderBridge implements VideoEncoder.FrameListener {
        public final VoiceRecorder recorder;

        public RecorderBridge(VoiceRecorder recorder) {
            this.recorder = recorder;
        }
    }

    /**
     * The detector's listener: the detection reaches the recorder through it.
     */
    public static class VolumeChangeBridge implements VolumeDetector.DetectListener {
        public final VoiceRecorder recorder;

        public VolumeChangeBridge(VoiceRecorder recorder) {
            this.recorder = recorder;
        }
    }
}
