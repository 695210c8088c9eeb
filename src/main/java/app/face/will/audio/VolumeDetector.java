/*
 * Holds the voice-detection state for one answer. finishDetect ends the answer: it resets the
 * detector, stops video and audio recording, wraps the captured PCM as WAV and then Base64, and
 * passes the text to the fragment on the UI thread. If nothing was captured, it reports a
 * recording error instead. The finished flag makes this ending run only once per detector.
 */
package app.face.will.audio;

import android.text.TextUtils;
import android.util.Base64;

import app.face.will.encode.PcmRecorder;
import app.face.will.encode.VideoEncoder;
import app.face.will.thread.ThreadPool;
import app.will.ui.FaceFragment;
import app.will.ui.UiUpdateTask;
import com.tencent.cloud.huiyansdkface.facelight.common.KycWaSDK;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbFaceInnerError;
import com.tencent.cloud.huiyansdkface.normal.thread.ThreadOperate;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

import java.io.ByteArrayOutputStream;

public class VolumeDetector {

    /**
     * Taken from the fragment's muteThreshold.
     */
    public double volumeThreshold;

    /**
     * Answer time limit in ms, taken from muteTimeout.
     */
    public long durationMs;

    /**
     * Silence wait in ms, taken from muteWaitTime.
     */
    public long silenceTimeoutMs;

    public long answerStartMs;
    public long silenceStartMs;
    public boolean muted = true;

    public boolean firstSilence = true;

    public DetectListener listener;

    public int quietRounds;
    public boolean voiceHeard = false;
    public int phase;

    public boolean finished = false;
    /**
     * Last result code; a result of 1 is tracked as an answer timeout.
     */
    public int result = 0;

    public VolumeDetector(double volumeThreshold, long durationMs, long silenceTimeoutMs, DetectListener listener) {
        this.volumeThreshold = volumeThreshold;
        this.durationMs = durationMs;
        this.silenceTimeoutMs = silenceTimeoutMs;
        this.listener = listener;
    }

    public void finishDetect(int result) {
        // A second call only logs a warning, so the stop and upload below happen once per
        // detector.
        if (!this.finished) {
            WLogger.i("VolumeDetector", "detect finish:" + result);
            this.finished = true;
            this.result = result;
            DetectListener listener = this.listener;
            if (listener != null) {
                // The listener must be a VoiceRecorder.VolumeChangeBridge, or this cast throws.
                VoiceRecorder recorder = ((VoiceRecorder.VolumeChangeBridge) listener).recorder;
                // The reset goes through recorder.volumeDetector rather than this object, so it
                // acts on whichever detector the recorder holds now.
                VolumeDetector detector = recorder.volumeDetector;
                detector.finished = true;
                detector.phase = 0;
                detector.muted = true;
                detector.quietRounds = 0;
                FaceFragment fragment = (FaceFragment) recorder.listener;
                WLogger.d("FaceWillFragment", "onVadFinished:" + result);
                if (1 == result) {
                    KycWaSDK.getInstance().trackCustomKVEvent(fragment.appContext, "willservice_answer_timeout", null, null);
                }
                // Stopping on the single video-encode executor puts the stop after any encode work
                // already queued there.
                if (fragment.recordWillVideo) {
                    VoiceRecorder videoRecorder = fragment.recorder;
                    WLogger.i("WbVideoAudioRecorder", "stopRecordVideo");
                    videoRecorder.recordingVideo = false;
                    StopEncodeTask stopTask = new StopEncodeTask(videoRecorder);
                    ThreadPool.singleVideoEncodeExecutor.submit(stopTask);
                }
                VoiceRecorder audioRecorder = fragment.recorder;
                audioRecorder.recordingAudio = false;
                audioRecorder.detecting = false;
                VideoEncoder encoder = audioRecorder.videoEncoder;
                if (encoder != null) {
                    WLogger.i("WillVideoEncoder", "stopAudioRecord");
                    // Removing the listener detaches the recorder's audio callback, which was
                    // attached when detection started.
                    encoder.listener = null;
                    encoder.audioEnded = true;
                }
                PcmRecorder pcmRecorder = audioRecorder.pcmRecorder;
                String audio = "";
                encode: {
                    if (pcmRecorder != null) {
                        ByteArrayOutputStream stream = pcmRecorder.output;
                        // A null stream leaves audio empty, which leads to the 41101 error below.
                        if (stream == null) {
                            WLogger.e("PcmAudioDataCallback", "fos already finished!");
                        } else {
                            byte[] pcm = stream.toByteArray();
                            int length = pcm.length;
                            // 44 bytes reserved for the WAV header
                            int totalLength = length + 44;
                            byte[] wav = new byte[totalLength];
                            if (pcmRecorder.addWavHeader) {
                                try {
                                    // The header describes 16000 Hz mono at 32000 bytes per
                                    // second, that is 16-bit samples. One second of speech is
                                    // 32000 PCM bytes, so totalLength is 32044.
                                    byte[] header = pcmRecorder.createWavHeader(length, totalLength, 16000, 1, 32000);
                                    System.arraycopy(header, 0, wav, 0, header.length);
                                    System.arraycopy(pcm, 0, wav, header.length, pcm.length);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A header failure breaks out with audio still empty, which is
                                    // then reported as a recording error.
                                    break encode;
                                }
                            } else {
                                // Without a header the raw PCM is sent, and the larger array made
                                // above is dropped.
                                wav = pcm;
                            }
                            // NO_WRAP keeps the Base64 text on one line.
                            audio = Base64.encodeToString(wav, Base64.NO_WRAP);
                        }
                    }
                }
                // With no header, an empty PCM buffer also gives an empty string, so zero captured
                // bytes count as a failure. With a header, the 44 header bytes alone pass.
                if (TextUtils.isEmpty(audio)) {
                    WLogger.e("FaceWillFragment", "record failed!");
                    if (fragment.finishCallback != null) {
                        WbFaceInnerError innerError = new WbFaceInnerError();
                        innerError.domain = "WBFaceErrorDomainNativeProcess";
                        innerError.code = "41101";
                        innerError.desc = "音频录制中出错";
                        innerError.reason = "音频录制中出错";
                        fragment.finishCallback.onNativeException(innerError);
                    }
                } else {
                    WLogger.d("FaceWillFragment", "audio len=" + audio.length());
                    // UiUpdateTask gets the fragment and the Base64 audio and runs on the UI
                    // thread.
                    ThreadOperate.runOnUiThread(new UiUpdateTask(fragment, audio));
                }
                // A later call that gets past the finished check no longer stops recording or
                // uploads.
                this.listener = null;
            }
        } else {
            WLogger.w("VolumeDetector", "already finish detect!");
        }
    }

    public interface DetectListener {
    }
}
