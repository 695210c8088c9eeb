/*
 * Ends the answer on the UI thread. It first stops and clears the pending mute countdown so that
 * countdown cannot later report a timeout, then hands the audio and the merged image data, which
 * may be null, to the finish callback if one is set.
 */
package app.will.ui;

import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

/**
 * Runs on the UI thread: ends the answer countdown and hands the answer back.
 */
public class UiUpdateTask implements Runnable
{
	public final FaceFragment fragment;
	public final String audio;

	public UiUpdateTask(FaceFragment fragment, String audio)
	{
		this.fragment = fragment;
		this.audio = audio;
	}

	@Override
	public void run()
	{
		if(fragment.pendingCountDownTimer != null)
		{
			fragment.pendingCountDownTimer.cancel();
			fragment.pendingCountDownTimer = null;
		}
		WLogger.d("FaceWillFragment", "will finish, image:" + (fragment.mergedImageData != null));
		if(fragment.finishCallback != null)
		{
			fragment.finishCallback.onWillFinish(audio, fragment.mergedImageData);
		}
	}
}
