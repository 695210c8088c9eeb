/*
 * Drives the answer stage through the host activity with a faked microphone. Spoken audio must
 * come back as base64 WAV or plain PCM holding exactly the microphone's samples. Silence must end
 * as a timeout after the mute tip, and an empty or unstartable recording must become error 41101.
 * Leaving mid-answer must tear down the timers, player, recorder and audio routing. Each test
 * opens a fresh activity over static host settings, which setUp rebuilds and tearDown closes.
 */
package app.will.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.util.Base64;

import app.face.will.audio.VoiceRecorder;
import app.face.will.encode.PcmRecorder;
import app.face.will.encode.VideoEncoder;
import app.will.example.HostActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.function.IntUnaryOperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnswerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void setUp() {
        HostActivity.willParam = HostActivity.sampleParam();
        HostActivity.willParam.muteTimeout = 3000;
        HostActivity.questionAudio(500);
    }

    @After
    public void tearDown() throws InterruptedException {
        HostActivity.close();
    }

    /**
     * Opens the host, sets the microphone's voice function and waits, with a limit of 9000, until
     * the screen holds either audio data or an error.
     */
    private HostActivity answer(IntUnaryOperator voice) throws InterruptedException {
        HostActivity activity = HostActivity.open();
        HostActivity.voice = voice;
        HostActivity.passUntil(() -> activity.faceScreen.audioData != null || activity.faceScreen.error != null, 9000);
        return activity;
    }

    @Test
    public void speechThenSilenceHandsBackTheSpokenAnswerAsAWav() throws Exception {
        IntUnaryOperator voice = HostActivity.speech(8000, 16000);
        HostActivity activity = answer(voice);
        assertEquals(2, activity.faceScreen.will.recorder.volumeDetector.result);

        byte[] wav = Base64.decode(activity.faceScreen.audioData, Base64.DEFAULT);
        // Reads the 44-byte canonical WAV header in little-endian order. The RIFF size is the file
        // length minus 8. The format chunk is 16 bytes: PCM format 1, mono, 16000 Hz, byte rate
        // 32000 (16000 samples times 2 bytes), block align 2 and 16 bits. The data size is the
        // file length minus 44.
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        assertEquals(32000, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4));
        assertEquals(wav.length - 44, header.getInt(40));

        // slice() makes byte 44 index 0 but resets the byte order, so little-endian is set after
        // it and get(i) reads the i-th sample.
        ShortBuffer samples = ByteBuffer.wrap(wav, 44, wav.length - 44).slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int offset = assertIsTheVoice(samples, voice);
        // The recording must hold more than the remaining speech from where it began; with offset
        // 300 that is over 2 × 15700 bytes.
        assertTrue(wav.length - 44 > 2 * (16000 - offset));
    }

    /**
     * Checks that the samples are the microphone's voice; the first sample of speech (index 8000 of
     * the microphone) tells where the recording began, which is returned.
     */
    private static int assertIsTheVoice(ShortBuffer samples, IntUnaryOperator voice) {
        // The voice is zero before microphone sample 8000, so the first non-zero sample sits at
        // index 8000 minus offset. For example, a first non-zero sample at 7700 means the
        // recording began at microphone sample 300.
        int first = 0;
        while (samples.get(first) == 0) {
            first++;
        }
        int offset = 8000 - first;
        for (int i = 0; i < samples.limit(); i++) {
            assertEquals((short) voice.applyAsInt(offset + i), samples.get(i));
        }
        return offset;
    }

    @Test
    public void withoutAWavHeaderTheAnswerIsThePlainPcm() throws Exception {
        HostActivity activity = HostActivity.open();
        VoiceRecorder recorder = activity.faceScreen.will.recorder;
        // Swaps in a PCM writer built with false before any voice is set; its output is then read
        // as raw samples from byte 0, with no 44-byte header to skip.
        recorder.pcmRecorder = new PcmRecorder(false, recorder.params);
        IntUnaryOperator voice = HostActivity.voice = HostActivity.speech(8000, 16000);
        HostActivity.passUntil(() -> activity.faceScreen.audioData != null, 9000);

        byte[] pcm = Base64.decode(activity.faceScreen.audioData, Base64.DEFAULT);
        assertIsTheVoice(ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer(), voice);
    }

    @Test
    public void withoutSpeechTheAnswerTimesOutAfterTheMuteTip() throws Exception {
        // A silent voice never cancels the 3000 mute countdown. It runs out, detection ends with
        // result 1, the mute tip is shown and no error is raised.
        HostActivity activity = answer(sample -> 0);
        assertEquals(1, activity.faceScreen.will.recorder.volumeDetector.result);
        assertTrue(activity.faceScreen.events.contains("error tip: 请大声说话"));
        assertNull(activity.faceScreen.error);
    }

    @Test
    public void anEmptyRecordingIsANativeException() throws Exception {
        HostActivity.willParam.muteTimeout = 10;
        assertEquals("41101", answer(sample -> 0).faceScreen.error.code);
    }

    /**
     * Shadow for AudioRecord that returns a fixed minimum buffer size of 2048, so construction can
     * go ahead, and always reports STATE_UNINITIALIZED, so starting the recording fails.
     */
    @Implements(AudioRecord.class)
    public static class UninitializedAudioRecord {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            return 2048;
        }

        @Implementation
        protected int getState() {
            return AudioRecord.STATE_UNINITIALIZED;
        }
    }

    @Test
    @Config(shadows = UninitializedAudioRecord.class)
    public void aRecordingThatFailsToStartIsReported() throws Exception {
        HostActivity activity = answer(sample -> 0);
        assertEquals("41101", activity.faceScreen.error.code);
        assertEquals("音频录制启动错误", activity.faceScreen.error.desc);
    }

    @Test
    public void leavingDuringTheAnswerStopsEverythingAndRestoresTheDevice() throws Exception {
        // A wired headset is attached and the voice-call volume is set to 0 before opening, so the
        // checks after stopping can show the device state was put back.
        shadowOf(audioManager).addOutputDevice(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), true);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
        HostActivity activity = HostActivity.open();
        FaceFragment will = activity.faceScreen.will;
        HostActivity.passUntil(() -> will.pendingCountDownTimer != null, 6000);
        VideoEncoder encoder = will.recorder.videoEncoder;
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 4, 0);

        // Pausing alone must already unregister the volume observer and leave no receiver for the
        // volume-changed broadcast. Stopping then releases the timers, player, audio record and
        // detection, and pass(300) gives that teardown time to run.
        HostActivity.controller.pause();
        assertFalse(will.volumeObserver.registered);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("android.media.VOLUME_CHANGED_ACTION")).isEmpty());
        HostActivity.controller.stop();
        HostActivity.pass(300);

        assertNull(will.pendingCountDownTimer);
        assertNull(will.textTimer);
        assertNull(will.countDownTimer);
        assertFalse(audioManager.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertNull(will.audioMonitor.mediaPlayer);
        assertNull(encoder.audioRecord);
        assertFalse(will.recorder.detecting);
        assertNull(activity.faceScreen.audioData);
    }
}
