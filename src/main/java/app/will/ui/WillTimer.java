package app.will.ui;

import app.face.will.audio.VolumeDetector;
import com.tencent.cloud.huiyansdkface.facelight.common.CloudFaceCountDownTimer;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

/**
 * The answer's mute countdown. Hearing a voice cancels it; if it runs out, nothing was heard and
 * the answer ends as a timeout (detection code 1).
 */
public class WillTimer extends CloudFaceCountDownTimer
{
	public final FaceFragment fragment;

	public WillTimer(FaceFragment fragment, long millisInFuture, long countDownInterval)
	{
		super(millisInFuture, countDownInterval);
		this.fragment = fragment;
	}

	@Override
	public void onTick(long millisUntilFinished)
	{
	}

	@Override
	public void onFinish()
	{
		WLogger.d("FaceWillFragment", "mute cdt finish");
		fragment.pendingCountDownTimer = null;
		VolumeDetector detector = fragment.recorder.volumeDetector;
		if(detector != null)
		{
			detector.finishDetect(1);
		}
	}
}
