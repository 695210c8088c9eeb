/*
 * Captures microphone PCM on its own thread for a VideoEncoder. It reads 2048-byte chunks from the
 * encoder's AudioRecord until the encoder's audioEnded flag is set. Each chunk is copied, stamped
 * with System.nanoTime and added to the encoder's audioFrames queue, which the audio encoding
 * thread started beside this task drains. When the encoder has a listener, it is used as a
 * RecorderBridge: while its recorder is detecting, the chunk's loudness drives the fragment's
 * WaveView and the VolumeDetector's finish and mute logic, and while it is recording audio the raw
 * bytes are appended to its PcmRecorder. On exit the AudioRecord is stopped and released, and the
 * encoder's field is cleared.
 */
package app.face.will.encode;

import app.face.will.audio.VoiceRecorder;
import app.face.will.audio.VoiceRecorder.RecorderBridge;
import app.face.will.audio.VoiceRecorder.VolumeChangeBridge;
import app.face.will.audio.VolumeDetector;
import app.face.will.audio.VolumeDetector.DetectListener;
import app.will.ui.FaceFragment;
import app.will.ui.HideMuteTipTask;
import app.will.ui.ShowMuteTipTask;

import com.tencent.cloud.huiyansdkface.facelight.common.CloudFaceCountDownTimer;
import com.tencent.cloud.huiyansdkface.normal.thread.ThreadOperate;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.ui.widget.WaveView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * AudioRecord实例，录制音频并获取音频帧，放到队列中
 */
public class AudioCaptureTask implements Runnable {

    /**
     * 音频缓存容器大小 2048
     */
    private static final int audioFrameBufferSize = 2048;

    /**
     * Shared with the encoding thread: this task reads audioRecord, audioEnded and listener from
     * it and adds to audioFrames.
     */
    private final VideoEncoder encoder;

    public AudioCaptureTask(VideoEncoder videoEncoder) {
        this.encoder = videoEncoder;
    }

    /**
     * 采集音频，放到队列，供编码线程取出使用；同时计算音量并写入 PCM 缓存
     */
    @Override
    public void run() {
        // One buffer is reused for every read, and each queued frame gets its own clone, so the
        // next read cannot change a frame still waiting in the queue.
        byte[] buffer = new byte[audioFrameBufferSize];
        WLogger.d("WillVideoEncoder", "start audio recording");
        // startAudioEncoding creates and checks audioRecord before it starts this task.
        this.encoder.audioRecord.startRecording();
        WLogger.d("WillVideoEncoder", "start audio recording end");
        while (true) {
            VideoEncoder videoEncoder = this.encoder;
            // audioEnded is checked once per pass, before the read, so at most the chunk already
            // in progress is handled after it is set.
            if (videoEncoder.audioEnded) {
                break;
            }
            // read returns the byte count or a negative error code; a zero or negative result only
            // skips this pass and the loop reads again.
            if (videoEncoder.audioRecord.read(buffer, 0, audioFrameBufferSize) > 0) {
                // The encoding thread subtracts the video's startTimestamp from this value to get
                // the presentation time, and it drops chunks stamped before that start.
                long nanoTime = System.nanoTime();
                VideoEncoder.AudioFrame audioFrame = videoEncoder.new AudioFrame(nanoTime, buffer.clone());
                videoEncoder.audioFrames.add(audioFrame);
                VideoEncoder.FrameListener frameListener = this.encoder.listener;
                if (frameListener != null) {
                    // The cast is unchecked, so any non-null listener must be a RecorderBridge.
                    RecorderBridge recorderBridge = (RecorderBridge) frameListener;
                    if (recorderBridge.recorder.detecting) {
                        double sum = 0.0D;
                        // Samples are 16-bit with the low byte first, giving 1024 per chunk. Bytes
                        // 0x10, 0x00 give 16. A negative sample such as -100 reads as 65436 and is
                        // folded to 99.
                        for (int i = 0; i < audioFrameBufferSize; i += 2) {
                            int sample = (buffer[i] & 255) + ((buffer[i + 1] & 255) << 8);
                            if (sample >= 32768) {
                                sample = 65535 - sample;
                            }
                            sum += Math.abs(sample);
                        }
                        // The +1 keeps a silent chunk (sum 0) at 0 instead of taking the log of
                        // zero. Example: a sum of 409600 gives 409600 / 2048 / 2 = 100, and
                        // log10(101) * 10 is about 20.04.
                        double volume = Math.log10(sum / audioFrameBufferSize / 2.0D + 1.0D) * 10.0D;
                        FaceFragment faceFragment = (FaceFragment) recorderBridge.recorder.listener;
                        WLogger.d("FaceWillFragment", "onVolume:" + volume);

                        WaveView waveView = faceFragment.waveView;
                        // The volume is truncated before scaling, so 20.04 becomes 20 and 20 / 28
                        // is about 0.71. Any volume of 28 or more clamps to 1 before the height
                        // pass reads level.
                        float level = ((float) ((int) volume)) / 28.0f;
                        waveView.level = level;
                        if (level > 1.0f) {
                            level = 1.0f;
                        }
                        waveView.level = level;
                        // The heights are rewritten while holding the view's monitor.
                        // postInvalidate then requests a redraw from this non-UI thread.
                        synchronized (waveView) {
                            int base = waveView.lowestBaseHeight;
                            // Example: lowest 10, highest 50 and level 0.5 give a threshold of 10
                            // + round(0.5 * 40) = 30. A base height of 20 then becomes 20 * 1.5 =
                            // 30, while a base of 40 stays 40.
                            int threshold = base + Math.round(waveView.level * (waveView.highestBaseHeight - base));
                            // The loop runs over heights but indexes baseHeights, so baseHeights
                            // must be at least as long.
                            for (int i = 0; i < waveView.heights.size(); i++) {
                                int height = waveView.baseHeights[i];
                                if (height < threshold) {
                                    height = (int) (height * (waveView.level + 1.0f));
                                }
                                waveView.heights.set(i, height);
                            }
                        }
                        waveView.postInvalidate();

                        VolumeDetector detector = recorderBridge.recorder.volumeDetector;
                        // Wall-clock milliseconds since detector.answerStartMs.
                        long elapsed = System.currentTimeMillis() - detector.answerStartMs;
                        long durationMs;
                        // Once durationMs has passed since the answer's start, detection finishes
                        // with code 1. A durationMs of zero or less never triggers this.
                        if (!detector.finished && (durationMs = detector.durationMs) > 0L && elapsed >= durationMs) {
                            detector.finishDetect(1);
                        } else {
                            // Phase cycles through 1, 2, 0. Phase 1 resets quietRounds, every quiet
                            // round adds one, and at phase 0 two or more quiet rounds count as
                            // mute.
                            for (int round = 0; round < 3 && !detector.finished; round++) {
                                // All three rounds of a chunk test the same volume, and the loop
                                // stops once finishDetect sets finished. A chunk whose rounds run
                                // through phases 1, 2 and 0 is therefore judged mute exactly when
                                // its volume is below volumeThreshold.
                                int phase = ++detector.phase % 3;
                                if (phase == 1) {
                                    detector.quietRounds = 0;
                                }
                                // A volume equal to the threshold counts as sound.
                                if (!(volume >= detector.volumeThreshold)) {
                                    detector.quietRounds++;
                                }
                                if (phase == 0) {
                                    if (detector.quietRounds >= 2) {
                                        WLogger.d("VolumeDetector", "isMute==true");
                                        // The first mute records when the silence began. Later
                                        // mutes measure its length and finish with code 2 once
                                        // a voice was heard and the silence exceeds silenceTimeoutMs.
                                        if (!detector.muted) {
                                            detector.silenceStartMs = System.currentTimeMillis();
                                        } else {
                                            if (detector.firstSilence) {
                                                detector.silenceStartMs = System.currentTimeMillis();
                                                detector.firstSilence = false;
                                            }
                                            long silenceMs = System.currentTimeMillis() - detector.silenceStartMs;
                                            if (detector.voiceHeard && silenceMs > detector.silenceTimeoutMs) {
                                                detector.finishDetect(2);
                                            }
                                        }
                                        detector.muted = true;
                                    } else {
                                        WLogger.d("VolumeDetector", "isMute==false");
                                        detector.muted = false;
                                        // voiceHeard is set only here, on sound, so the silence
                                        // timeout applies only after some sound was heard.
                                        detector.voiceHeard = true;
                                    }
                                    // muted is read after this round's update, so the listener
                                    // hears the current state on every phase-0 round, not only
                                    // when it changes.
                                    boolean muted = detector.muted;
                                    DetectListener detectListener = detector.listener;
                                    if (detectListener != null) {
                                        // Both casts are unchecked: the detector's listener must
                                        // be a VolumeChangeBridge whose recorder's listener is a
                                        // FaceFragment.
                                        FaceFragment faceFragment2 = (FaceFragment) ((VolumeChangeBridge) detectListener).recorder.listener;
                                        WLogger.d("FaceWillFragment", "onVolumeChanged:" + muted);
                                        if (muted) {
                                            if (!faceFragment2.muteTipShown) {
                                                // Both tip tasks run later on the UI thread. The
                                                // show task is posted only while muteTipShown is
                                                // false, and any non-mute round below sets
                                                // muteTipShown to true.
                                                ThreadOperate.runOnUiThread(new ShowMuteTipTask(faceFragment2));
                                            }
                                        } else {
                                            ThreadOperate.runOnUiThread(new HideMuteTipTask(faceFragment2));
                                            // Sound cancels and drops any pending mute countdown,
                                            // so that countdown cannot fire after a voice is
                                            // detected.
                                            CloudFaceCountDownTimer muteTimer = faceFragment2.pendingCountDownTimer;
                                            if (muteTimer != null) {
                                                muteTimer.cancel();
                                                faceFragment2.pendingCountDownTimer = null;
                                                WLogger.d("FaceWillFragment", "detect voice,cancel mute cdt!");
                                            }
                                            if (!faceFragment2.muteTipShown) {
                                                faceFragment2.muteTipShown = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // This PCM path runs for every chunk while recordingAudio is set, whether or
                    // not detection is on.
                    VoiceRecorder voiceRecorder = recorderBridge.recorder;
                    if (voiceRecorder.recordingAudio) {
                        PcmRecorder pcmRecorder = voiceRecorder.pcmRecorder;
                        // The stream is created on the first chunk that is recorded.
                        if (pcmRecorder.output == null) {
                            pcmRecorder.output = new ByteArrayOutputStream();
                        }
                        try {
                            // The whole 2048-byte buffer is appended for each chunk.
                            pcmRecorder.output.write(buffer);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        WLogger.d("WillVideoEncoder", "Audio push last buffer");
        // The record is stopped and released on this capture thread. Because the field is then
        // null, initAudioRecord must create a new record before audio can be captured again.
        this.encoder.audioRecord.stop();
        this.encoder.audioRecord.release();
        this.encoder.audioRecord = null;
    }

}
