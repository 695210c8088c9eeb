/*
 * Clears the fragment's face-view error tip when run, removing the prompt ShowMuteTipTask sets.
 */
package app.will.ui;

public class HideMuteTipTask implements Runnable
{
	
	public final FaceFragment fragment;

	public HideMuteTipTask(FaceFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.faceView.onUpdateErrorTip("");
	}
	
}
