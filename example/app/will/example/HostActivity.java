package app.will.example;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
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

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
        param.question = "本人自愿办理此项业务，并已知晓相关风险，请回答是或否";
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
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).create();
        long created = System.nanoTime();
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(System.nanoTime() - created));
        return controller.get();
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

    public static class FaceScreen extends Fragment
            implements FaceView, WbWillFinishCallback, WbWillVideoEncodeFinishCallback {
        public final List<String> events = new ArrayList<>();
        public FaceFragment will;
        public String audioData;
        public String mergedImageData;
        public WbFaceInnerError error;
        public File video;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            will = new FaceFragment();
            will.willParams = willParam;
            will.finishCallback = this;
            will.videoEncodeFinishCallback = this;
            getChildFragmentManager().beginTransaction().add(2, will).commit();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout frame = new FrameLayout(getActivity());
            frame.setId(2);
            return frame;
        }

        public void note(String event) {
            events.add(event);
            if (print) {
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
