package app.will.example;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.will.ui.FaceFragment;
import com.tencent.cloud.huiyansdkface.facelight.provider.FaceView;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbFaceInnerError;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbWillFinishCallback;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbWillVideoEncodeFinishCallback;
import com.tencent.cloud.huiyansdkface.facelight.provider.WillParam;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part: an Activity whose face screen (a FaceView) embeds the will fragment with a
 * WillParam and the finish callbacks, and notes everything the fragment hands it.
 */
public class HostActivity extends Activity {
    /** The parameters the host gives the next will screen. */
    public static WillParam willParam;
    /** When set, each event is printed as it comes. */
    public static boolean print;

    /** The last screen opened, to move it through its lifecycle. */
    public static ActivityController<HostActivity> controller;

    public FaceScreen faceScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setId(1);
        setContentView(root);
        faceScreen = new FaceScreen();
        getFragmentManager().beginTransaction().add(1, faceScreen).commitNow();
    }

    /**
     * What the host gives the will screen: the question, its audio as the server's Base64, the
     * volume and voice thresholds, and the camera and preview geometry.
     */
    public static WillParam sampleParam() {
        WillParam param = new WillParam();
        param.question = "您好，本次业务由您本人自愿办理。请您确认：您已阅读并理解相关协议条款，知晓本产品的风险与收益，"
                + "同意依法收集和使用您的身份信息用于本次核验，所提供的资料真实有效，如有虚假愿承担相应责任。"
                + "以上内容您是否已清楚了解并同意？请回答是或否。";
        param.answer = "是";
        param.audio = Base64.encodeToString("question audio".getBytes(), Base64.NO_WRAP);
        param.screenshot = true;
        param.playVolThreshold = 0.5f;
        param.lowestPlayVolThre = 0.2f;
        param.screenshotTime = 1f;
        param.muteThreshold = 20;
        param.muteTimeout = 6000;
        param.muteWaitTime = 1000;
        param.camWidth = 64;
        param.camHeight = 48;
        param.camRotate = 90;
        param.previewPicWidth = 96;
        param.previewPicHeight = 128;
        param.left = 112;
        param.top = 40;
        param.borderTop = 50;
        param.scale = 0.2f;
        return param;
    }

    /**
     * Opens the host screen with the will fragment. The fragment's timers start while the activity
     * is created; the looper's clock is then brought up to the real time that the rest took.
     */
    public static HostActivity open() {
        voice = sample -> 0;
        heard = 0;
        cameraFrame = null;
        ShadowAudioRecord.setSource(new Microphone());
        controller = Robolectric.buildActivity(HostActivity.class).create();
        long created = System.nanoTime();
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(System.nanoTime() - created));
        return controller.get();
    }

    /**
     * The device's microphone gives this voice: the 16-bit sample at each index, 16000 a second.
     */
    public static volatile IntUnaryOperator voice;
    /** How many samples the microphone has given since the recording began. */
    public static volatile int heard;

    /**
     * The device's camera: while the face screen runs, it hands the will fragment this NV21 frame
     * 25 times a second.
     */
    public static volatile byte[] cameraFrame;

    /**
     * An NV21 frame of the camera's size (read as camHeight wide, camWidth tall) in one colour.
     */
    public static byte[] plainFrame(int y, int u, int v) {
        int pixels = willParam.camWidth * willParam.camHeight;
        byte[] frame = new byte[pixels * 3 / 2];
        Arrays.fill(frame, 0, pixels, (byte) y);
        for (int i = pixels; i < frame.length; i += 2) {
            frame[i] = (byte) v;
            frame[i + 1] = (byte) u;
        }
        return frame;
    }

    /**
     * As a device would, offers an AVC encoder (colour format 21) and an AAC one, with buffers
     * large enough for a frame; each passes its input through.
     */
    public static void encoders() {
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, "video/avc");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setIsEncoder(true).setColorFormats(new int[] {21}).build())
                .build());
        ShadowMediaCodec.addEncoder("device.avc.encoder", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    /**
     * Counts the video and audio samples in a will video of plainFrame(150, ...) frames, as
     * Robolectric's MediaMuxer writes them: back to back, a frame's bytes (its luma all 150) or
     * 2048 bytes of the microphone's PCM.
     */
    public static int[] countSamples(File video) throws IOException {
        byte[] data = Files.readAllBytes(video.toPath());
        int luma = willParam.camWidth * willParam.camHeight;
        int[] counts = new int[2];
        for (int at = 0; at < data.length; ) {
            boolean frame = at + luma <= data.length;
            for (int i = at; frame && i < at + luma; i++) {
                frame = data[i] == (byte) 150;
            }
            counts[frame ? 0 : 1]++;
            at += frame ? luma * 3 / 2 : 2048;
        }
        return counts;
    }

    /**
     * A voice that speaks (a 500 Hz tone, loud enough to be heard) from sample start to sample end,
     * and is silent before and after.
     */
    public static IntUnaryOperator speech(int start, int end) {
        return sample -> sample >= start && sample < end ? (int) (3000 * Math.cos(sample * 2 * Math.PI * 500 / 16000)) : 0;
    }

    /**
     * As a device would, gives the question audio a length (Robolectric's MediaPlayer plays any
     * file so registered).
     */
    public static ShadowMediaPlayer.MediaInfo questionAudio(int durationMs) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
        return info;
    }

    /**
     * Robolectric's AudioRecord source: reads the voice, paced like a real 16 kHz microphone.
     */
    public static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private long start;
        private long samples;

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
            if (start == 0) {
                start = System.nanoTime();
            }
            for (int i = 0; i + 1 < size; i += 2) {
                int sample = voice.applyAsInt(heard = (int) samples++);
                buffer[offset + i] = (byte) sample;
                buffer[offset + i + 1] = (byte) (sample >> 8);
            }
            LockSupport.parkNanos(start + samples * 1000000000L / 16000 - System.nanoTime());
            return size;
        }
    }

    /**
     * Leaves the last screen opened, if it still runs: the fragment stops its timers and recording.
     * The activity is then destroyed, so that a view change that a thread posts late can't draw its
     * window during the next test's setup.
     */
    public static void close() throws InterruptedException {
        if (controller != null) {
            if (controller.get().faceScreen.will.isResumed()) {
                controller.pause().stop();
                pass(100);
            }
            controller.destroy();
        }
        controller = null;
    }

    /**
     * Lets time pass as it does on a device: the timer threads run in real time and the main
     * looper's clock follows in small steps.
     */
    public static void pass(long millis) throws InterruptedException {
        long start = System.nanoTime();
        for (long passed = 0; passed < millis; ) {
            Thread.sleep(10);
            long step = Math.min(millis, (System.nanoTime() - start) / 1000000) - passed;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            passed += step;
        }
    }

    /**
     * Lets time pass until done, or at most maxMillis.
     */
    public static void passUntil(BooleanSupplier done, long maxMillis) throws InterruptedException {
        for (long passed = 0; passed < maxMillis && !done.getAsBoolean(); passed += 20) {
            pass(20);
        }
    }

    /** Reacts when a text view's text has changed. */
    public abstract static class Watcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    public static class FaceScreen extends Fragment
            implements FaceView, WbWillFinishCallback, WbWillVideoEncodeFinishCallback {
        public final List<String> events = new ArrayList<>();
        /** The digits the will screen's countdown has shown since its view was made. */
        public final List<String> countdown = new ArrayList<>();
        public FaceFragment will;
        public String audioData;
        public String mergedImageData;
        public WbFaceInnerError error;
        public File video;
        private volatile boolean cameraOn;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            will = new FaceFragment();
            will.willParams = willParam;
            will.finishCallback = this;
            will.videoEncodeFinishCallback = this;
            getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle savedInstanceState) {
                    will.countDownText.addTextChangedListener(new Watcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                            countdown.add(s.toString());
                            if (print) {
                                System.out.println("screen: countdown " + s);
                            }
                        }
                    });
                }
            }, false);
            getChildFragmentManager().beginTransaction().add(2, will).commit();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout frame = new FrameLayout(getActivity());
            frame.setId(2);
            return frame;
        }

        @Override
        public void onResume() {
            super.onResume();
            cameraOn = true;
            new Thread(() -> {
                while (cameraOn) {
                    byte[] frame = cameraFrame;
                    if (frame != null) {
                        will.onPreviewFrame(frame);
                    }
                    LockSupport.parkNanos(40000000L);
                }
            }).start();
        }

        @Override
        public void onPause() {
            cameraOn = false;
            super.onPause();
        }

        public void note(String event) {
            events.add(event);
            if (print && !(events.size() > 1 && event.equals(events.get(events.size() - 2)))) {
                System.out.println("host: " + event);
            }
        }

        @Override
        public void onUpdateTip(String tip) {
            note("tip: " + tip);
        }

        @Override
        public void onUpdateErrorTip(String tip) {
            note("error tip: " + tip);
        }

        @Override
        public void onUpdateLongTipVisibility(int visibility) {
            note("long tip visible: " + (visibility == View.VISIBLE));
        }

        @Override
        public void onWillFinish(String audioData, String mergedImageData) {
            this.audioData = audioData;
            this.mergedImageData = mergedImageData;
            note("answer: " + audioData.length() + " Base64 chars of WAV, picture: " + (mergedImageData != null));
        }

        @Override
        public void onNativeException(WbFaceInnerError error) {
            this.error = error;
            note("native exception: " + error);
        }

        @Override
        public void onRestart(WbFaceInnerError error) {
            this.error = error;
            note("restart: " + error);
        }

        @Override
        public void onEncodingComplete(File file) {
            video = file;
            note("video: " + file + ", " + file.length() + " bytes");
        }
    }
}
