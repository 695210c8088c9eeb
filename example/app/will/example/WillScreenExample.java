/*
 * Runs one full will session under Robolectric and prints each stage. It first sets up the device
 * (encoders, question audio length, stream volume), then goes through the 3-2-1 countdown, the
 * question's playback with its text highlighting and screenshot, and the spoken answer with its
 * volume detection. It ends with the recorded WAV and video. Each stage waits on a fragment field
 * that the previous stage clears or fills, using HostActivity's pass helpers so the timer threads
 * and the main looper move in step.
 */
package app.will.example;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.util.Base64;
import android.text.Editable;
import android.text.style.StyleSpan;

import app.will.ui.FaceFragment;
import com.tencent.cloud.huiyansdkface.facelight.net.model.Param;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The start: the host opens the will screen under Robolectric and prints what the fragment does.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class WillScreenExample {

    @Test
    public void run() throws Exception {
        HostActivity.print = true;
        HostActivity.willParam = HostActivity.sampleParam();
        // Makes startQuestion start the video recorder when the countdown ends; encoders()
        // supplies the codecs that recording needs.
        HostActivity.willParam.recordWillVideo = true;
        HostActivity.encoders();
        Param.setRolateInfo("90");
        // startQuestion divides this length by the text length to pace the highlight. A
        // 100-character question would get one character every 40 ms, and with screenshotTime 1
        // the screenshot index becomes 1000 / 40 = 25.
        HostActivity.questionAudio(4000);
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        HostActivity activity = HostActivity.open();
        FaceFragment will = activity.faceScreen.will;
        // Set only after open, so the camera thread, which skips a null frame, starts feeding
        // frames from here on. The luma of 150 is what countSamples looks for to tell video
        // samples from PCM.
        HostActivity.cameraFrame = HostActivity.plainFrame(150, 44, 21);
        System.out.println("device: volume " + will.volumeObserver.getCurrentVolume());
        System.out.println("screen: question shown: " + will.willTextView.getText());
        boolean[] screenshotSeen = {false};
        will.willTextView.addTextChangedListener(new HostActivity.Watcher() {
            @Override
            public void afterTextChanged(Editable text) {
                StyleSpan[] spans = text.getSpans(0, text.length(), StyleSpan.class);
                // The end of the first StyleSpan is how many characters are highlighted; it is 0
                // before any span exists.
                int highlighted = spans.length == 0 ? 0 : text.getSpanEnd(spans[0]);
                if (will.backgroundBitmap != null && !screenshotSeen[0]) {
                    screenshotSeen[0] = true;
                    System.out.println("screen: screenshot taken at character " + highlighted + " (set: " + will.screenshotCharIndex + ")");
                }
                if (highlighted > 0 && (highlighted % 20 == 0 || highlighted == text.length())) {
                    System.out.println("screen: highlighted " + highlighted + " of " + text.length()
                            + ", scrolled " + will.willTextView.getScrollY() + " px");
                }
            }
        });
        // IntroCountDownTimer.onFinish clears this field, so the wait ends once the countdown is
        // hidden and the question has started, or after 5 s.
        HostActivity.passUntil(() -> will.introCountDownTimer == null, 5000);
        System.out.println("screen: countdown visible: " + will.countDownLayout.isShown());

        System.out.println("screen: question playing, volume " + will.volumeObserver.getCurrentVolume()
                + ", text of " + will.willText.length() + " characters in " + will.willTextView.getLineCount() + " lines");
        HostActivity.passUntil(() -> will.audioMonitor.mediaPlayer == null, 5000);
        // The device's microphone (recording since the video began) hears half a second of silence,
        // then one second of speech, then silence.
        HostActivity.voice = HostActivity.speech(HostActivity.heard + 8000, HostActivity.heard + 24000);
        System.out.println("screen: playback completed, volume " + will.volumeObserver.getCurrentVolume());
        byte[] jpeg = Base64.decode(will.mergedImageData, Base64.DEFAULT);
        Bitmap merged = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int centreY = (int) (will.borderTop + will.previewScale * 8 + 248 * will.previewScale);
        System.out.printf("screen: merged picture %dx%d, circle centre #%06X (preview), corner #%06X (screen)%n",
                merged.getWidth(), merged.getHeight(), merged.getPixel(merged.getWidth() / 2, centreY) & 0xffffff,
                merged.getPixel(0, 0) & 0xffffff);


        // Starts at -1 so the first reading that differs is printed. After that, levels print only
        // when they change, over at most 100 × 50 ms = 5 s while no answer has arrived.
        float level = -1;
        for (int step = 0; step < 100 && activity.faceScreen.audioData == null; step++) {
            HostActivity.pass(50);
            if (will.waveView.level != level) {
                level = will.waveView.level;
                System.out.println("screen: wave level " + level);
            }
        }
        System.out.println("screen: detection ended with code " + will.recorder.volumeDetector.result);
        byte[] wav = Base64.decode(activity.faceScreen.audioData, Base64.DEFAULT);
        // The offsets read here follow createWavHeader's layout: channels at 22, sample rate at 24
        // and bits per sample at 34, with the RIFF and WAVE tags at 0 and 8.
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        System.out.println("host: WAV of " + wav.length + " bytes, " + new String(wav, 0, 4) + "/" + new String(wav, 8, 4)
                + ", " + header.getInt(24) + " Hz, " + header.getShort(22) + " channel(s), " + header.getShort(34) + " bits");
        HostActivity.passUntil(() -> activity.faceScreen.video != null, 2000);
        int[] samples = HostActivity.countSamples(activity.faceScreen.video);
        System.out.println("host: the video holds " + samples[0] + " video samples and " + samples[1]
                + " audio samples (Robolectric's MediaMuxer writes them back to back: not a playable MP4)");
        HostActivity.close();
    }
}
