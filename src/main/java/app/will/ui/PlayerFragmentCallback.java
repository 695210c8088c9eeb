/*
 * Turns a question-playback error into a native exception on the fragment's finish callback, in
 * domain WBFaceErrorDomainNativeProcess with code 41102, and appends the player's message and
 * detail to the reason. With no finish callback set, the error is only logged.
 */
package app.will.ui;

import app.face.will.audio.AudioPlayer;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbFaceInnerError;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

/**
 * Joins the question player's listeners to the fragment.
 */
public class PlayerFragmentCallback implements AudioPlayer.PlayerCallback
{
	public final FaceFragment fragment;

	public PlayerFragmentCallback(FaceFragment fragment)
	{
		this.fragment = fragment;
	}

	public void onPlayError(String msg, String detail)
	{
		WLogger.e("FaceWillFragment", "onPlayError:" + msg + "," + detail);
		if(fragment.finishCallback != null)
		{
			fragment.finishCallback.onNativeException(WbFaceInnerError.create("WBFaceErrorDomainNativeProcess",
					"41102", "音频播放错误", "音频播放错误:" + msg + "," + detail));
		}
	}
}
