/*
 * Checks will-video recording. A session with recordWillVideo hands on an MP4 in the files
 * directory holding both camera and microphone samples, and audio heard before the first camera
 * frame is not lost. Stopping while the audio track waits for the video track still hands on the
 * file. rotateFrame moves NV21 bytes for each rotation, and stopEncoding does nothing with
 * recording off.
 */
package app.will.ui;

import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.media.MediaRecorder;

import app.face.will.encode.VideoEncoder;
import app.will.example.HostActivity;
import com.tencent.cloud.huiyansdkface.facelight.net.model.Param;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WillVideoTest {

    @After
    public void tearDown() throws InterruptedException {
        HostActivity.close();
        // The rotation set through Param.setRolateInfo is static, so it is put back to 0 to keep
        // it out of later tests.
        Param.setRolateInfo("0");
    }

    private static void willVideo(int questionMs) {
        HostActivity.willParam = HostActivity.sampleParam();
        HostActivity.willParam.recordWillVideo = true;
        HostActivity.willParam.muteTimeout = 1000;
        HostActivity.encoders();
        HostActivity.questionAudio(questionMs);
    }

    @Test
    public void aSessionWithVideoHandsOnAFileOfCameraAndMicrophoneSamples() throws Exception {
        willVideo(1000);
        Param.setRolateInfo("90");
        HostActivity activity = HostActivity.open();
        HostActivity.cameraFrame = HostActivity.plainFrame(150, 44, 21);
        HostActivity.passUntil(() -> activity.faceScreen.video != null, 8000);

        File video = activity.faceScreen.video;
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "wbcf_will_video.mp4"), video);
        int[] samples = HostActivity.countSamples(video);
        // countSamples returns a count per track, and both the first and the second must be
        // non-zero.
        assertTrue(samples[0] > 0);
        assertTrue(samples[1] > 0);
        assertNotNull(activity.faceScreen.audioData);
    }

    @Test
    public void audioHeardBeforeTheCameraSFirstFrameLeavesTheAudioEncoderItsBuffers() throws Exception {
        willVideo(2000);
        HostActivity activity = HostActivity.open();
        HostActivity.passUntil(() -> activity.faceScreen.will.introCountDownTimer == null, 5000);
        // The camera frame is withheld for 1000 after the question starts, so audio arrives before
        // any video; the second count must still be non-zero.
        HostActivity.pass(1000);
        HostActivity.cameraFrame = HostActivity.plainFrame(150, 44, 21);
        HostActivity.passUntil(() -> activity.faceScreen.video != null, 8000);

        assertTrue(HostActivity.countSamples(activity.faceScreen.video)[1] > 0);
    }

    @Test
    public void stoppingWhileTheAudioTrackWaitsForTheVideoTrackStillHandsOnTheFile() throws Exception {
        HostActivity.encoders();
        HostActivity.voice = sample -> 0;
        ShadowAudioRecord.setSource(new HostActivity.Microphone());
        File[] handed = {null};
        VideoEncoder encoder = encoderWithMuxer(handed, true);
        // The camera's first frame has come, but the video codec has given no format yet.
        encoder.startTimestamp = System.nanoTime();
        assertTrue(encoder.startAudioEncoding(true, 16000, 16000, MediaRecorder.AudioSource.MIC));
        // trackCount 1 means only the audio track has been added while no video track exists.
        HostActivity.passUntil(() -> encoder.trackCount == 1, 3000);

        // stopEncoding runs on its own thread with a 3000 join, so a hang fails the assertions
        // instead of blocking the test. It must hand on outputFile and drop the muxer.
        Thread stop = new Thread(() -> encoder.stopEncoding(true));
        stop.start();
        stop.join(3000);
        assertSame(encoder.outputFile, handed[0]);
        assertNull(encoder.muxer);
    }

    /**
     * An encoder with a muxer on a new file and a video codec; the file it hands on goes to handed[0].
     */
    private static VideoEncoder encoderWithMuxer(File[] handed, boolean recording) throws IOException {
        VideoEncoder encoder = new VideoEncoder(file -> handed[0] = file, recording);
        encoder.outputFile = File.createTempFile("will", ".mp4");
        encoder.muxer = new MediaMuxer(encoder.outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        encoder.videoCodec = MediaCodec.createEncoderByType("video/avc");
        return encoder;
    }

    /**
     * Rotates a fixed 4×2 NV21 frame with colorFormat 0 into a 12-byte output buffer, which is the
     * frame's size: 8 luma plus 4 chroma bytes.
     */
    private static byte[] rotate(String rotation) {
        Param.setRolateInfo(rotation);
        VideoEncoder encoder = new VideoEncoder(false);
        encoder.colorFormat = 0;
        encoder.outputBuffer = new byte[12];
        // A 4x2 NV21 frame: luma 0..7, then the chroma pairs (100, 101) and (102, 103).
        return encoder.rotateFrame(4, 2, new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 100, 101, 102, 103});
    }

    @Test
    public void rotateFrameMovesLumaAndChromaPairsAsTheCameraIsTurned() {
        // For 90, each output row is a source column read top to bottom, starting from the
        // rightmost column (3, 7) and moving left, and the two chroma pairs swap. For 270, rows
        // are columns read bottom to top starting from the left (4, 0), and the pairs stay. For
        // 180, this frame comes back unchanged.
        assertArrayEquals(new byte[] {3, 7, 2, 6, 1, 5, 0, 4, 102, 103, 100, 101}, rotate("90"));
        assertArrayEquals(new byte[] {4, 0, 5, 1, 6, 2, 7, 3, 100, 101, 102, 103}, rotate("270"));
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 100, 101, 102, 103}, rotate("180"));
    }

    @Test
    public void stopEncodingWithRecordingOffDoesNothing() throws Exception {
        // With recording off, stopEncoding must leave the muxer in place and hand on no file.
        File[] handed = {null};
        VideoEncoder encoder = encoderWithMuxer(handed, false);
        MediaMuxer muxer = encoder.muxer;
        encoder.stopEncoding(true);
        assertSame(muxer, encoder.muxer);
        assertNull(handed[0]);
    }
}
