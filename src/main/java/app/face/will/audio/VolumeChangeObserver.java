/*
 * Reads and sets the volume of one stream, music by default, as a fraction of its maximum.
 * VolumeReceiver responds to the system's volume-change broadcasts for that stream and holds the
 * observer only weakly. When the listening FaceFragment is resumed and has volume checking on, a
 * volume at or below the fragment's lowest play threshold makes the receiver call the finish
 * callback's onRestart with error 41106.
 */
package app.face.will.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import app.will.ui.FaceFragment;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbFaceInnerError;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class VolumeChangeObserver {

    public Context context;
    public int streamType = AudioManager.STREAM_MUSIC;
    public AudioManager audioManager;
    public VolumeReceiver receiver;
    public VolumeListener listener;
    public boolean muted = false;
    public boolean registered;

    public VolumeChangeObserver(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public float getCurrentVolume() {
        if (null == audioManager) {
            WLogger.e("VolumeChangeObserver", "getCurrentMusicVolume:mAudioManager is null!");
            // A missing manager reads as 0, the lowest volume, which the receiver treats as below
            // any non-negative threshold.
            return 0;
        }

        int cur = 0;
        // 15 is used as the maximum if the query throws. If either query throws, cur stays 0 and
        // the result is 0.0.
        int max = 15;
        try {
            max = audioManager.getStreamMaxVolume(streamType);
            cur = audioManager.getStreamVolume(streamType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        WLogger.d("VolumeChangeObserver", "cur=" + cur + ",max=" + max);

        // The decimal point is a dot whatever the locale, so that parseFloat reads the text back.
        DecimalFormat decimalFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
        // 转为百分比
        float percent = (float) cur / max;
        // Rounds to one decimal by going through text. With cur 7 and max 15 the fraction is
        // 0.466…, which is formatted as 0.5, so results step in tenths from 0.0 to 1.0.
        String volume = decimalFormat.format(percent);
        float volumeCur = Float.parseFloat(volume);

        WLogger.d("VolumeChangeObserver", "percent=" + volumeCur);

        return volumeCur;
    }

    public boolean setVolume(float percent) {
        WLogger.i("VolumeChangeObserver", "set Volume:" + percent);
        int max = 15;
        try {
            max = audioManager.getStreamMaxVolume(streamType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The cast truncates toward zero: 0.5 of a maximum of 15 is 7.5, which sets level 7.
        int value = (int) (max * percent);

        try {
            // Flag 0 changes the volume without showing the volume UI or playing a sound.
            audioManager.setStreamVolume(streamType, value, 0);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static class VolumeReceiver extends BroadcastReceiver {

        public WeakReference<VolumeChangeObserver> observerRef;
        public int streamType;

        public VolumeReceiver(VolumeChangeObserver observer, int streamType) {
            this.observerRef = new WeakReference<>(observer);
            this.streamType = streamType;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only volume changes for the observed stream are handled. A broadcast without the
            // stream-type extra gets -1 and is ignored.
            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
                int type = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                if (type == this.streamType) {
                    // The weak reference lets the observer be collected while the receiver stays
                    // registered; once it is cleared, the receiver does nothing.
                    VolumeChangeObserver observer = this.observerRef.get();
                    if (observer == null) {
                        return;
                    }

                    if (observer.listener == null) {
                        return;
                    }

                    float volume = observer.getCurrentVolume();
                    if (volume < 0) {
                        return;
                    }

                    // listener must be a FaceFragment; any other VolumeListener throws
                    // ClassCastException.
                    FaceFragment fragment = (FaceFragment) observer.listener;
                    if (!fragment.isResumed()) {
                        return;
                    }
                    WLogger.d("FaceWillFragment","Volume Check Changed:" + volume);
                    // This applies only while volume checking is on, which PlayCompletionListener
                    // turns off. For example, with lowestPlayVolThre at 0.2, a volume of 0.2 or
                    // lower triggers the restart.
                    if (fragment.volumeChecked && volume <= fragment.lowestPlayVolThre) {
                        WLogger.e("FaceWillFragment", "lower than threshold!");
                        if (fragment.finishCallback != null) {
                            WbFaceInnerError innerError = new WbFaceInnerError();
                            innerError.domain = "WBFaceErrorDomainNativeProcess";
                            innerError.code = "41106";
                            innerError.desc = "播报音量太低，用户主动退出";
                            innerError.reason = "播报音量太低，用户主动退出";
                            fragment.finishCallback.onRestart(innerError);
                        }
                    }
                }
            }

        }
    }

    public interface VolumeListener {
    }
}
