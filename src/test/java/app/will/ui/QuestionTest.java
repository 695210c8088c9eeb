/*
 * Plays a question through the host activity and checks the question stage. After the intro
 * countdown the audio layout shows, and the text is highlighted bold and in colour up to its end.
 * A text too tall for its view scrolls by whole lines. A low media volume is raised, and a later
 * drop reports 41106 only while playing. A play error reaches onNativeException as 41102.
 */
package app.will.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Looper;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import app.will.example.HostActivity;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuestionTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void setUp() {
        HostActivity.willParam = HostActivity.sampleParam();
    }

    @After
    public void tearDown() throws InterruptedException {
        HostActivity.close();
    }

    /**
     * Sets the question audio length, opens the host and waits until the intro countdown is
     * cleared, after which the question plays.
     */
    private FaceFragment openAndPlay(int audioMs) throws InterruptedException {
        HostActivity.questionAudio(audioMs);
        FaceFragment will = HostActivity.open().faceScreen.will;
        HostActivity.passUntil(() -> will.introCountDownTimer == null, 5000);
        return will;
    }

    @Test
    public void afterTheCountdownTheQuestionPlaysAndItsTextIsHighlightedToTheEnd() throws Exception {
        FaceFragment will = openAndPlay(2000);
        assertTrue(will.audioLayout.isShown());
        // Once the text timer is cleared, textPosition is read after 100 more and compared after
        // another 300, to show the highlight has stopped moving.
        HostActivity.passUntil(() -> will.textTimer == null, 6000);
        HostActivity.pass(100);
        int position = will.textPosition;
        HostActivity.pass(300);

        Spanned text = (Spanned) will.willTextView.getText();
        StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
        ForegroundColorSpan colour = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals(app.getColor(R.color.wbcf_will_express_text_changed), colour.getForegroundColor());
        assertEquals(text.length(), text.getSpanEnd(bold));
        assertEquals(text.length(), text.getSpanEnd(colour));
        assertTrue(position > will.willText.length());
        assertEquals(position, will.textPosition);
        assertNull(will.audioMonitor.mediaPlayer);
    }

    @Test
    public void aTextTallerThanTheViewScrollsByWholeLines() throws Exception {
        FaceFragment will = openAndPlay(2000);
        Layout layout = will.willTextView.getLayout();
        int viewHeight = will.willTextView.getHeight();
        assertTrue(layout.getHeight() > viewHeight);
        HostActivity.passUntil(() -> will.textTimer == null, 6000);
        HostActivity.pass(700);

        int scrollY = will.willTextView.getScrollY();
        assertTrue(scrollY > 0);
        // scrollY must equal the top of the line it falls in, so scrolling stops on a line
        // boundary. The last line's bottom must sit within one view height of it, so the final
        // line is fully visible.
        assertEquals(scrollY, layout.getLineTop(layout.getLineForVertical(scrollY)));
        assertTrue(layout.getLineBottom(layout.getLineCount() - 1) - scrollY <= viewHeight);
    }

    @Test
    @Config(qualifiers = "de-rDE") // a locale that writes 0,2
    public void theVolumeIsRaisedWhenLowAndALowVolumeRestartsOnlyWhilePlaying() throws Exception {
        // Opening at music volume 3 raises it to 7; the final open at 12 leaves it at 12, so only
        // a low volume is raised.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        HostActivity.questionAudio(1000);
        HostActivity activity = HostActivity.open();
        HostActivity.passUntil(() -> activity.faceScreen.will.introCountDownTimer == null, 5000);
        assertEquals(0.2f, activity.faceScreen.will.playVolume, 0f);
        assertEquals(7, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A drop to 2 reports 41106 while the question plays, and again after a pause and resume.
        // After 1200 more, the 1000 question has ended and the same drop raises nothing.
        lowerTheVolume();
        assertEquals("41106", activity.faceScreen.error.code);
        activity.faceScreen.error = null;
        HostActivity.controller.pause().resume();
        lowerTheVolume();
        assertEquals("41106", activity.faceScreen.error.code);
        activity.faceScreen.error = null;
        HostActivity.pass(1200);
        lowerTheVolume();
        assertNull(activity.faceScreen.error);

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        openAndPlay(1000);
        assertEquals(12, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Sets the music volume to 2, sends the volume-changed broadcast for the music stream, then
     * idles the main looper so the receiver has handled it before the caller checks.
     */
    private void lowerTheVolume() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPlayErrorReachesOnNativeException() throws Exception {
        // Schedules a player error at 500 into the 2000 audio. The fragment must report it in the
        // native-process domain and release its player.
        HostActivity.questionAudio(2000).scheduleErrorAtOffset(500, 1, -1004);
        HostActivity activity = HostActivity.open();
        HostActivity.passUntil(() -> activity.faceScreen.error != null, 5000);
        assertEquals("WBFaceErrorDomainNativeProcess", activity.faceScreen.error.domain);
        assertEquals("41102", activity.faceScreen.error.code);
        assertNull(activity.faceScreen.will.audioMonitor.mediaPlayer);
    }
}
