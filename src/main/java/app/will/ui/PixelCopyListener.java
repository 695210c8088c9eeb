/*
 * Receives the result of a PixelCopy of the window into the given bitmap. On success it passes
 * that bitmap to the fragment's onScreenshot. Any other result is only logged, so the fragment
 * gets neither a screenshot nor an error callback.
 */
package app.will.ui;

import android.graphics.Bitmap;
import android.view.PixelCopy;
import android.view.View;

import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

/**
 * Takes the window copy (SDK 26 and later) as the screenshot's background and merges it.
 */
public class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener
{
	public final FaceFragment fragment;
	public final Bitmap bitmap;
	public final View decorView;

	public PixelCopyListener(FaceFragment fragment, Bitmap bitmap, View decorView)
	{
		this.fragment = fragment;
		this.bitmap = bitmap;
		this.decorView = decorView;
	}

	@Override
	public void onPixelCopyFinished(int copyResult)
	{
		if(copyResult != PixelCopy.SUCCESS)
		{
			WLogger.e("FaceWillFragment", "PixelCopy failed:" + copyResult);
			return;
		}
		WLogger.d("FaceWillFragment", "PixelCopy success");
		fragment.onScreenshot(bitmap);
	}
}
