package app.will.ui;

import android.view.View;

import com.tencent.cloud.huiyansdkface.facelight.common.CloudFaceCountDownTimer;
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
