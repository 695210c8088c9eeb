/*
 * Checks the screenshot taken during the question. When the highlight reaches screenshotCharIndex,
 * the window is copied as a background, merged with the camera preview and handed back as base64
 * JPEG with the answer. With screenshots off, neither the background nor the merged image exists,
 * yet the audio answer still arrives without error.
 */
package app.will.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Editable;
import android.util.Base64;
import android.view.View;

import app.will.example.HostActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {

    @Before
    public void setUp() {
        HostActivity.willParam = HostActivity.sampleParam();
        HostActivity.willParam.muteTimeout = 1500;
        HostActivity.questionAudio(2000);
    }

    @After
    public void tearDown() throws InterruptedException {
        HostActivity.close();
    }

    /**
     * Opens the host, then gives the camera a plain frame, so the preview area of the merge has a
     * known colour.
     */
    private HostActivity openWithCamera() {
        HostActivity activity = HostActivity.open();
        HostActivity.cameraFrame = HostActivity.plainFrame(150, 44, 21);
        return activity;
    }

    @Test
    public void atTheSetCharacterTheScreenIsShotAndMergedWithThePreview() throws Exception {
        HostActivity activity = openWithCamera();
        FaceFragment will = activity.faceScreen.will;
        int[] shotAt = {0};
        // Records textPosition on the first text change after the background bitmap appears, which
        // must be the character at which the shot was taken.
        will.willTextView.addTextChangedListener(new HostActivity.Watcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (will.backgroundBitmap != null && shotAt[0] == 0) {
                    shotAt[0] = will.textPosition;
                }
            }
        });
        HostActivity.passUntil(() -> activity.faceScreen.audioData != null, 12000);

        assertTrue(will.screenshotCharIndex > 1);
        assertEquals(will.screenshotCharIndex, shotAt[0]);
        assertEquals(will.mergedImageData, activity.faceScreen.mergedImageData);
        byte[] jpeg = Base64.decode(will.mergedImageData, Base64.DEFAULT);
        Bitmap merged = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        View decor = activity.getWindow().getDecorView();
        // The merged picture has the decor view's size. In the middle column, at borderTop plus
        // the 8 + 248 offset scaled by previewScale, it shows the camera frame's colour, while its
        // corners keep the background's colours.
        assertEquals(decor.getWidth(), merged.getWidth());
        assertEquals(decor.getHeight(), merged.getHeight());
        int centre = merged.getPixel(merged.getWidth() / 2, (int) (will.borderTop + will.previewScale * (8 + 248)));
        assertClose(Color.rgb(0, 255, 1), centre);
        assertClose(will.backgroundBitmap.getPixel(0, 0), merged.getPixel(0, 0));
        assertClose(will.backgroundBitmap.getPixel(merged.getWidth() - 1, merged.getHeight() - 1),
                merged.getPixel(merged.getWidth() - 1, merged.getHeight() - 1));

        // A second merge returns at once: the first picture stays.
        String first = will.mergedImageData;
        // assertSame rather than assertEquals shows the string was not rebuilt, even with a new
        // preview bitmap.
        will.previewBitmap = Bitmap.createBitmap(will.previewPicWidth, will.previewPicHeight, Bitmap.Config.ARGB_8888);
        will.mergeBitmaps();
        assertSame(first, will.mergedImageData);
    }

    /** JPEG changes colours a little. */
    private static void assertClose(int expected, int actual) {
        // Sums the absolute red, green and blue differences and allows a total under 24; an error
        // of 7 in each channel gives 21 and passes.
        int off = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(String.format("#%08X ~ #%08X", expected, actual), off < 24);
    }

    @Test
    public void withScreenshotsOffThereIsNoPicture() throws Exception {
        HostActivity.willParam.screenshot = false;
        HostActivity activity = openWithCamera();
        HostActivity.passUntil(() -> activity.faceScreen.audioData != null, 12000);
        assertNull(activity.faceScreen.error);
        assertTrue(activity.faceScreen.audioData.length() > 0);
        assertNull(activity.faceScreen.will.backgroundBitmap);
        assertNull(activity.faceScreen.mergedImageData);
    }
}
