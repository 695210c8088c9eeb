/*
 * Switches the fragment from playing a question to taking the answer once playback ends. It
 * restores the volume, replaces the playing animation with a cleared wave view and starts the
 * answer timer. It then starts audio recording and volume detection on the fragment's
 * VoiceRecorder. The callback must be a PlayerFragmentCallback, whose fragment holds all the UI
 * and recorder state. If recording can't start, notifyAudioRecordError is called instead of
 * detection. The player is released last in both cases.
 */
package app.face.will.audio;

import android.graphics.drawable.Animatable;
import android.media.MediaPlayer;
import android.view.View;

import app.face.will.encode.PcmRecorder;
import app.face.will.encode.VideoEncoder;
import app.will.ui.FaceFragment;
import app.will.ui.PlayerFragmentCallback;
import app.will.ui.WillTimer;
import com.tencent.cloud.huiyansdkface.facelight.common.KycWaSDK;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.ui.widget.WaveView;

public class PlayCompletionListener implements MediaPlayer.OnCompletionListener {

    public final AudioPlayer player;
    public final AudioPlayer.PlayerCallback callback;

    public PlayCompletionListener(AudioPlayer audioPlayer, AudioPlayer.PlayerCallback playerCallback) {
        this.player = audioPlayer;
        this.callback = playerCallback;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        WLogger.d("WbAudioPlayer", "audioInfoPlayer play end!");
        // Throws ClassCastException if play() was given any other PlayerCallback.
        PlayerFragmentCallback playerCallback = (PlayerFragmentCallback) this.callback;
        WLogger.i("FaceWillFragment", "onPlayFinish");
        FaceFragment.setVolumeChecked(playerCallback.fragment, false);
        playerCallback.fragment.willTextView.setHorizontalScrollBarEnabled(true);
        FaceFragment fragment = playerCallback.fragment;
        // setVolume takes a fraction of the stream maximum, so playVolume is a value between 0.0
        // and 1.0.
        fragment.volumeObserver.setVolume(fragment.playVolume);
        WLogger.i("FaceWillFragment", "startDetectAnswerAndUpload");
        fragment.faceView.onUpdateTip(fragment.uiTips.kyc_will_answer_question);
        fragment.playingText.setText(fragment.uiTips.kyc_will_detecting);
        ((Animatable) fragment.playingAnim.getDrawable()).stop();
        fragment.playingAnim.setVisibility(View.GONE);
        fragment.waveView.setVisibility(View.VISIBLE);
        WaveView waveView = fragment.waveView;
        // Clearing the bars and resetting the heights are done under the view's lock, so they
        // apply together; postInvalidate can request the redraw from any thread.
        synchronized (waveView) {
            waveView.bars.clear();
            waveView.resetHeights(waveView.heights, waveView.baseHeights);
            waveView.postInvalidate();
        }
        // The timer is made only once, and a later completion keeps the one already running. The
        // second argument is half of muteTimeout, for example 10000 for 20000.
        if (fragment.pendingCountDownTimer == null) {
            long answerTime = fragment.muteTimeout;
            fragment.pendingCountDownTimer = new WillTimer(fragment, answerTime, answerTime / 2L).start();
        }
        VoiceRecorder recorder = fragment.recorder;
        WLogger.i("WbVideoAudioRecorder", "startAudioRecord");
        boolean started;
        // The labeled block lets a failed encoder start skip creating the PCM recorder and leave
        // started false. An encoder kept from an earlier answer is reused without starting it
        // again.
        startRecord: {
            if (recorder.videoEncoder == null) {
                VideoEncoder encoder = recorder.videoEncoder = new VideoEncoder(true);
                if (!encoder.startAudioEncoding(false, 16000, 16000, recorder.params.audioSource)) {
                    started = false;
                    break startRecord;
                }
            }
            if (recorder.pcmRecorder == null) {
                recorder.pcmRecorder = new PcmRecorder(true, recorder.params);
            }
            recorder.recordingAudio = true;
            started = true;
        }
        if (started) {
            KycWaSDK.getInstance().trackCustomKVEvent(fragment.appContext, "willservice_record_answer_start", null, null);
            VoiceRecorder detectRecorder = fragment.recorder;
            double threshold = fragment.muteThreshold;
            long answerTime = fragment.muteTimeout;
            long silenceTimeout = fragment.muteWaitTime;
            WLogger.i("WbVideoAudioRecorder", "startAudioDetected");
            // The fragment becomes the recorder's listener, and VolumeDetector.finishDetect later
            // casts it back to FaceFragment.
            detectRecorder.listener = fragment;
            VideoEncoder encoder = detectRecorder.videoEncoder;
            if (encoder != null) {
                encoder.listener = detectRecorder.audioCallback;
            }
            // A new detector is made for each answer, so no state carries over from the last one.
            // The fields below mark the start of listening with no voice heard yet.
            VolumeDetector detector = new VolumeDetector(threshold, answerTime, silenceTimeout, detectRecorder.detectCallback);
            detectRecorder.volumeDetector = detector;
            WLogger.d("VolumeDetector", "start");
            detector.answerStartMs = System.currentTimeMillis();
            detector.finished = false;
            detector.muted = true;
            detector.voiceHeard = false;
            detector.firstSilence = true;
            detectRecorder.detecting = true;
        } else {
            fragment.notifyAudioRecordError();
        }
        // Runs after either branch, so the player is released whether or not recording started.
        this.player.stop();
    }
}
