/*
 * Renders the decor view at its current size into a new ARGB_8888 bitmap and passes it to the
 * fragment's onScreenshot, on whatever thread runs this task.
 */
package app.will.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

/**
 * Before SDK 26: draws the decor view into the screenshot's background and merges it.
 */
public class BitmapScreenshotTask implements Runnable
{
	public final FaceFragment fragment;
	public final View decorView;

	public BitmapScreenshotTask(FaceFragment fragment, View decorView)
	{
		this.fragment = fragment;
		this.decorView = decorView;
	}

	@Override
	public void run()
	{
		// A decor view not yet laid out, with zero width or height, makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
		decorView.draw(new Canvas(bitmap));
		WLogger.d("FaceWillFragment", "bitmap screenshot done");
		fragment.onScreenshot(bitmap);
	}
}
