/*
 * Sets the fragment's face-view error tip to a prompt asking the user to speak louder.
 */
package app.will.ui;

public class ShowMuteTipTask implements Runnable
{
	
	public final FaceFragment fragment;

	public ShowMuteTipTask(FaceFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.faceView.onUpdateErrorTip("请大声说话");
	}
	
}
