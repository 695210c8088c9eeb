package app.will.ui;

import android.graphics.drawable.Animatable;
import android.view.View;

import app.face.will.audio.VolumeChangeObserver;
import com.tencent.cloud.huiyansdkface.facelight.common.CloudFaceCountDownTimer;
import com.tencent.cloud.huiyansdkface.facelight.common.WbTimer;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

/**
 * The 3-2-1 countdown before the question. The digits come from the fragment's countDownTask; when
 * this timer finishes, the countdown is hidden and the question starts.
 */
public class IntroCountDownTimer extends CloudFaceCountDownTimer
{
	public final FaceFragment fragment;

	public IntroCountDownTimer(FaceFragment fragment, long millisInFuture, long countDownInterval)
	{
		super(millisInFuture, countDownInterval);
		this.fragment = fragment;
	}

	/**
	 * Ticks at the start and 3000 ms in, after the digit timer has shown "1" (2500 ms) and before
	 * its next tick (3500 ms): that tick stops the digit timer, so no digit follows "1".
	 */
	@Override
	public void onTick(long millisUntilFinished)
	{
		if(millisUntilFinished < 1000)
		{
			cancelDigits();
		}
	}

	@Override
	public void onFinish()
	{
		WLogger.i("FaceWillFragment", "count down finish");
		fragment.introCountDownTimer = null;
		cancelDigits();
		fragment.countDownLayout.setVisibility(View.GONE);
		startQuestion();
	}

	/**
	 * Starts the will video when asked for, raises the volume for the question, plays it and
	 * highlights its text over the audio's length.
	 */
	private void startQuestion()
	{
		if(fragment.recordWillVideo)
		{
			fragment.recorder.startRecordVideo(fragment.appContext, fragment.videoEncodeFinishCallback);
		}
		VolumeChangeObserver observer = fragment.volumeObserver;
		fragment.playVolume = observer.getCurrentVolume();
		if(fragment.playVolume < fragment.playVolThreshold)
		{
			observer.setVolume(fragment.playVolThreshold);
		}
		FaceFragment.setVolumeChecked(fragment, !fragment.passVolCheck);
		fragment.audioLayout.setVisibility(View.VISIBLE);
		fragment.playingAnim.setVisibility(View.VISIBLE);
		((Animatable) fragment.playingAnim.getDrawable()).start();
		int duration = fragment.audioMonitor.play(fragment.appContext, fragment.willAudio, observer.streamType,
				new PlayerFragmentCallback(fragment));
		WLogger.d("FaceWillFragment", "question audio duration:" + duration);
		if(duration > 0)
		{
			// One more character is highlighted each period, so the last one lights up as the audio ends.
			long period = Math.max(1, duration / fragment.willText.length());
			fragment.screenshotCharIndex = (int) (fragment.screenshotTime * 1000 / period);
			fragment.textTimer = new WbTimer();
			fragment.textTimer.scheduleAtFixedRate(FaceFragment.newTask(fragment.textTask), period, period);
		}
	}

	private void cancelDigits()
	{
		if(fragment.countDownTimer != null)
		{
			fragment.countDownTimer.cancel();
			fragment.countDownTimer = null;
		}
	}
}
