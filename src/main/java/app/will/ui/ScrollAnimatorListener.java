/*
 * Logs each phase of a text scroll animation. When an animation ends, it stores the text view's
 * scrollY in the fragment's scrollOffset, which textHandler applies again after each text update.
 */
package app.will.ui;

import android.animation.Animator;

import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

/**
 * 滚动动画
 * */
public class ScrollAnimatorListener implements Animator.AnimatorListener
{
	
	public final FaceFragment fragment;

	public ScrollAnimatorListener(FaceFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onAnimationStart(Animator animation) {
		WLogger.i("FaceWillFragment", "scroll animator start");
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// Read after the animator's last frame, so the stored value is where the scroll actually
		// stopped.
		fragment.scrollOffset = fragment.willTextView.getScrollY();
		WLogger.i("FaceWillFragment", "scroll animator end：" + fragment.scrollOffset);
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		WLogger.i("FaceWillFragment", "scroll animator cancel");
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
		WLogger.i("FaceWillFragment", "scroll animator repeat");
	}
	
}
