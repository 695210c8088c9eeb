package app.face.will.audio;

import app.face.will.encode.EncoderParams;
import app.face.will.encode.FrameSink;
import app.face.will.encode.PcmRecorder;
import app.face.will.encode.VideoEncoder;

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

    /**
     * Ends the capture thread, which then releases the AudioRecord.
     */
    public void stop() {
        recordingAudio = false;
        detecting = false;
        if (videoEncoder != null) {
            videoEncoder.listener = null;
            videoEncoder.audioEnded = true;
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
