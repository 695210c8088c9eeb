package app.will.example;

import android.content.Context;
import android.media.AudioManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.StyleSpan;

import app.will.ui.FaceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        HostActivity.questionAudio(4000);
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        HostActivity activity = HostActivity.open();
        FaceFragment will = activity.faceScreen.will;
        System.out.println("device: volume " + will.volumeObserver.getCurrentVolume());
        System.out.println("screen: question shown: " + will.willTextView.getText());
        System.out.println("screen: countdown " + will.countDownText.getText());
        will.countDownText.addTextChangedListener(new Watcher() {
            @Override
            public void afterTextChanged(Editable s) {
                System.out.println("screen: countdown " + s);
            }
        });
        will.willTextView.addTextChangedListener(new Watcher() {
            @Override
            public void afterTextChanged(Editable text) {
                StyleSpan[] spans = text.getSpans(0, text.length(), StyleSpan.class);
                int highlighted = spans.length == 0 ? 0 : text.getSpanEnd(spans[0]);
                if (highlighted > 0 && (highlighted % 20 == 0 || highlighted == text.length())) {
                    System.out.println("screen: highlighted " + highlighted + " of " + text.length()
                            + ", scrolled " + will.willTextView.getScrollY() + " px");
                }
            }
        });
        HostActivity.passUntil(() -> will.introCountDownTimer == null, 5000);
        System.out.println("screen: countdown visible: " + will.countDownLayout.isShown());

        System.out.println("screen: question playing, volume " + will.volumeObserver.getCurrentVolume()
                + ", text of " + will.willText.length() + " characters in " + will.willTextView.getLineCount() + " lines");
        HostActivity.pass(4300);
        System.out.println("screen: playback completed: " + (will.audioMonitor.mediaPlayer == null)
                + ", volume " + will.volumeObserver.getCurrentVolume());
    }

    /** Prints when the text changes. */
    abstract static class Watcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
