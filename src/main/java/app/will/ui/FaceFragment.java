/*
 * Runs the read-aloud step of a face check. It shows a 3-2-1 countdown, highlights the prompt one
 * character per text tick while scrolling lines that don't fit into view, and at a set character
 * takes a screenshot that it merges with the latest camera frame into an encoded image. The timer
 * tasks only post messages; countDownHandler and textHandler change the views, and the counters
 * they share (countDownTick, textPosition, moveCount, lineIndex) live in fields. Camera frames
 * arrive through onPreviewFrame, which keeps the newest NV21 buffer, finishes a merge that was
 * waiting for a frame and feeds the video recorder. onCreate reads willParams and picks the audio
 * route from any connected earphone; onResume and onPause register and unregister the volume
 * receiver, and onStop cancels the timers and restores speaker state.
 */
package app.will.ui;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.face.will.audio.AudioPlayer;
import app.face.will.audio.VoiceRecorder;
import app.face.will.audio.VolumeChangeObserver;
import app.face.will.encode.BitmapEncoder;
import app.face.will.encode.EncoderParams;
import app.face.will.encode.FrameSink;

import com.tencent.cloud.huiyansdkface.facelight.common.CloudFaceCountDownTimer;
import com.tencent.cloud.huiyansdkface.facelight.common.WbTimer;
import com.tencent.cloud.huiyansdkface.facelight.provider.FaceView;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbFaceInnerError;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbWillFinishCallback;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbWillVideoEncodeFinishCallback;
import com.tencent.cloud.huiyansdkface.facelight.provider.WillParam;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.R;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.config.WbWillUiTips;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.ui.widget.WaveView;

import java.io.ByteArrayOutputStream;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FaceFragment extends Fragment implements FrameSink, VolumeChangeObserver.VolumeListener
{

	/**
	 * Built with the no-argument Handler constructor, so messages run on the looper of the thread
	 * that creates the fragment. countDownTask posts what 1 with arg1 3, 2 or 1, and only this
	 * handler touches the countdown views.
	 */
	public Handler countDownHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == 1)
			{
				int num = msg.arg1;
				// The first digit (3) also reveals the countdown overlay. When the prompt fits on
				// one line, the digit is set to 36dp.
				if(num == 3)
				{
					if(willTextView.getLineCount() == 1)
					{
						countDownText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36f);
					}
					countDownLayout.setVisibility(View.VISIBLE);
					countDownText.setText("3");
				}
				else
				{
					countDownText.setText(String.valueOf(num));
				}
			}
			super.handleMessage(msg);
		}
	};

	// 截图得到的背景bitmap
	public Bitmap backgroundBitmap;
	/**
	 * Decoded only once; while it is non-null, later frames are not decoded again for the merge.
	 */
	public Bitmap previewBitmap; // 人脸预览的bitmap
	public byte[] previewFrame; // 最新的一帧预览数据（NV21）
	/**
	 * Expected to be set before onCreate reads it; when it is null, every threshold and geometry
	 * field stays 0.
	 */
	public WillParam willParams;
	public String willText; // 展示的文字
	public String willAudio; // 音频
	public WbWillUiTips uiTips = new WbWillUiTips(); // UI提示文案
	public Context appContext;
	public FaceView faceView;

	public TextView willTextView;
	public LinearLayout textAniContainer;
	public RelativeLayout countDownLayout;
	public TextView countDownText;
	public CloudFaceCountDownTimer introCountDownTimer;
	public RelativeLayout audioLayout;
	public TextView playingText;
	public ImageView playingAnim;

	public CloudFaceCountDownTimer pendingCountDownTimer;

	// 绘制活体人脸的预览图和背景融合的bitmap的参数
	private static final String TAG = "FaceWillFragment";
	/**
	 * Camera frame size from willParams. decodeYuvFrame uses camHeight as the image width and
	 * camWidth as its height.
	 */
	public int camWidth;
	public int camHeight;
	/**
	 * Scales the capture circle in mergeBitmaps: radius 248 × scale and a top margin of 8 × scale.
	 */
	public float previewScale;
	public int previewPicWidth;
	public int previewPicHeight;
	// 预览图绘制的位置
	public float previewLeft;
	public float previewTop;
	// 圆形框顶部到屏幕顶部的距离
	public float borderTop;

	/**
	 * Incremented by each countDownTask run; runs 0, 1 and 2 send the digits 3, 2 and 1.
	 */
	public int countDownTick = 0;
	public WbTimer countDownTimer; // 倒计时定时器
	// 倒计时
	public TimerTask countDownTask = new TimerTask() {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			if(countDownTick == 0)
			{
				message.arg1 = 3;
			}
			else if(countDownTick == 1)
			{
				message.arg1 = 2;
			}
			else if(countDownTick == 2)
			{
				message.arg1 = 1;
			}
			countDownHandler.sendMessage(message);
			countDownTick++;
		}
	};
	public WbTimer textTimer; // 文字自动滚动定时器
	/**
	 * Each run asks textHandler to highlight one more character.
	 */
	public TimerTask textTask = new TimerTask() {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 2;
			textHandler.sendMessage(message);
		}
	};
	/**
	 * Set only on the path for versions before Android 8.0, just before the screenshot task is
	 * submitted; onScreenshot clears it.
	 */
	public boolean screenshotPending; // 正在截图

	public EncoderParams cameraParams = new EncoderParams(); // 摄像头输出的图像参数
	public VoiceRecorder recorder = new VoiceRecorder(); // 音频录制器
	public AudioPlayer audioMonitor = new AudioPlayer(); //直接播放音频
	public boolean willReady;
	public float playVolume; // 获取的当前播放音量
	public int volumeLevel;
	public boolean volumeChecked;

	/**
	 * Has a single thread, so screenshot tasks run one at a time and off the main thread;
	 * onDestroy shuts it down.
	 */
	public ExecutorService screenshotExecutor = Executors.newSingleThreadExecutor(); // 截图线程

	// 文字自动滚动的属性
	public int[] lineStarts;	//开始位置
	public int[] lineHeights;	//line高度
	/**
	 * Number of characters highlighted so far. It is incremented before use, so the first message
	 * sees 1 and triggers the layout measurement.
	 */
	public int textPosition = 0;
	/**
	 * The last scrollY reached by a finished scroll animation. It is applied again after every
	 * setText.
	 */
	public int scrollOffset;	//当前滚动位移
	/**
	 * Running total of the heights of scrolled lines, used as the absolute scrollY target of each
	 * animation.
	 */
	public int moveHeight; //文字要滚动的位移
	public int needScrollLines; //需要滚动的行数
	public int scrollCount;
	/**
	 * Character offset at which the next scroll fires: the start of line lineIndex.
	 */
	public int moveCount;
	/**
	 * Index of the next line to bring into view; it starts at the first line that is not fully
	 * visible.
	 */
	public int lineIndex=0;

	public WbWillFinishCallback finishCallback;
	public WbWillVideoEncodeFinishCallback videoEncodeFinishCallback;//录制视频结束的回调
	/**
	 * Output of BitmapEncoder.encode for the merged image; stays null until a merge runs with both
	 * bitmaps present.
	 */
	public String mergedImageData;//截图数据
	/**
	 * The textPosition value at which textHandler takes the screenshot. A value of 0 never
	 * matches, since textPosition is at least 1 when compared.
	 */
	public int screenshotCharIndex;
	public boolean recordWillVideo; //是否录制微表情视频
	/**
	 * Not cleared in this class, so after the first merge starts, later calls to mergeBitmaps
	 * return early.
	 */
	public boolean bitmapMerging;
	public boolean screenshotEnabled= true;
	public boolean muteTipShown; // 已听到声音，不再提示大声说话

	//音量太低告警
	public float playVolThreshold;			//播放音量阈值
	public float lowestPlayVolThre;		//播放音量最低阈值
	public boolean passVolCheck;			//是否跳过播放音量检测
	public boolean speakerTurnedOn;		//是否打开了扬声器
	public VolumeChangeObserver volumeObserver;

	//检测麦声音大小的参数
	public double muteThreshold;	//麦声音上报底线
	public long muteTimeout;		//没有到达音量阈值时的等待时间
	public long muteWaitTime;		//音量超过阈值前，等待时间
	public float screenshotTime;	//截图时间

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		appContext = getActivity().getApplicationContext();
		// When willParams is null, or the question or audio is empty, only an error is logged and
		// all thresholds and geometry stay 0.
		if(willParams == null)
		{
			WLogger.e(TAG, "willParam is null!");
		}
		else
		{
			willText = willParams.getQuestion();
			willParams.getAnswer();
			willAudio = willParams.getAudio();
			passVolCheck = willParams.isPassVolCheck();
			recordWillVideo = willParams.isRecordWillVideo();
			screenshotEnabled = willParams.isScreenshot();
			WLogger.d(TAG, "isRecordWillVideo:" + recordWillVideo +",isScreenShot:"+screenshotEnabled+",isPassVolumeCheck:" + passVolCheck);
			if(TextUtils.isEmpty(willText))
			{
				WLogger.e(TAG, "willText is null!");
			}
			else if (TextUtils.isEmpty(willAudio))
			{
				WLogger.e(TAG, "willAudio is null!");
			}
			else
			{
				playVolThreshold = willParams.getPlayVolThreshold();
				lowestPlayVolThre = willParams.getLowestPlayVolThre();
				screenshotTime = willParams.getScreenshotTime();
				muteThreshold = willParams.getMuteThreshold();
				muteTimeout = willParams.getMuteTimeout();
				muteWaitTime = willParams.getMuteWaitTime();
				camWidth = willParams.getCamWidth();
				camHeight = willParams.getCamHeight();
				int camRotate = willParams.getCamRotate();
				previewPicWidth = willParams.getPreviewPicWidth();
				previewPicHeight = willParams.getPreviewPicHeight();
				previewLeft = willParams.getLeft();
				previewTop = willParams.getTop();
				borderTop = willParams.getBorderTop();
				previewScale = willParams.getScale();
				// A zero size leaves the EncoderParams default in place; rotation is copied
				// whatever its value.
				if(camWidth != 0)
				{
					cameraParams.width = camWidth;
				}
				if(camHeight != 0)
				{
					cameraParams.height = camHeight;
				}
				cameraParams.rotation = camRotate;
				WLogger.d(TAG, "playVolThreshold =" + playVolThreshold + ",muteThreshold =" + muteThreshold
						+ ",muteTimeout =" + muteTimeout + ",lowestPlayVolume =" + lowestPlayVolThre
						+ ",screenshotTime=" + screenshotTime + ",muteWaitTime =" + muteWaitTime
						+ ",width=" + camWidth + ",height=" + camHeight + ",camOri=" + camRotate
						+ ",left="  + previewLeft + ",top=" + previewTop + ",borderTop=" + borderTop
						+ ",pwidth=" + previewPicWidth + ",pheight=" + previewPicHeight + ",scale=" + previewScale);
			}
		}

		// Only a FaceView parent has its tips reset; with any other parent, faceView stays null.
		Fragment parentFrag = getParentFragment();
		if(parentFrag instanceof FaceView)
		{
			WLogger.d(TAG, "onCreate get faceView");
			faceView = (FaceView) parentFrag;
			faceView.onUpdateLongTipVisibility(View.GONE);
			faceView.onUpdateErrorTip("");
			faceView.onUpdateTip(uiTips.kyc_will_play_text_in_frame);
		}

		volumeObserver = new VolumeChangeObserver(appContext);
		volumeObserver.listener = this;
		WLogger.d("VolumeChangeObserver", "setSpeakerOn");
		// 检测是否连接了耳机（有线、USB或蓝牙）
		boolean earphoneOn = false;
		// Android 6.0 and later lists the output devices and stops at the first wired, USB or
		// Bluetooth one. Older versions use the AudioManager wired and Bluetooth flags.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			AudioDeviceInfo[] devices = volumeObserver.audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
			for(AudioDeviceInfo info : devices)
			{
				int type = info.getType();
				if(type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
						|| type == AudioDeviceInfo.TYPE_USB_HEADSET || type == AudioDeviceInfo.TYPE_USB_DEVICE
						|| type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
				{
					earphoneOn = true;
					break;
				}
			}
		}
		else if(volumeObserver.audioManager.isWiredHeadsetOn() || volumeObserver.audioManager.isBluetoothScoOn()
				|| volumeObserver.audioManager.isBluetoothA2dpOn())
		{
			earphoneOn = true;
		}
		boolean speakerOn = true;
		// With an earphone connected, audio is forced to the speakerphone in communication mode
		// and volume is tracked on the voice-call stream. Otherwise the music stream is tracked
		// and the audio route is left alone.
		if(earphoneOn)
		{
			WLogger.d("VolumeChangeObserver", "earPhone is on,turn on speaker.");
			volumeObserver.audioManager.setMicrophoneMute(false);
			volumeObserver.audioManager.setSpeakerphoneOn(true);
			volumeObserver.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			volumeObserver.streamType = AudioManager.STREAM_VOICE_CALL;
		}
		else
		{
			WLogger.d("VolumeChangeObserver", "speaker is on,no need more setting.");
			volumeObserver.streamType = AudioManager.STREAM_MUSIC;
			speakerOn = false;
		}
		// onStop reads this flag to undo the speakerphone and mode changes.
		speakerTurnedOn = speakerOn;
		if(speakerTurnedOn)
		{
			cameraParams.fps = 5;	//打开扬声器时降低摄像头的录制帧率
		}
		// The recorder holds this same EncoderParams object, so the fps set above applies to
		// recording.
		recorder.params = cameraParams;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	   View view = inflater.inflate(R.layout.wbcf_fragment_face_intention, container, false);

		textAniContainer = view.findViewById(R.id.wbcf_will_text_ani_container);
		willTextView =  view.findViewById(R.id.wbcf_will_express_tv);
		// Converts 120dp to pixels with rounding; for example, density 3.0 gives 360 + 0.5, which
		// truncates to 360 px. Lines below this height are reached by the scrolling in
		// textHandler.
		int height = (int) (appContext.getResources().getDisplayMetrics().density * 120 + 0.5f);
		willTextView.setMaxHeight(height);
		willTextView.setText(willText);
		countDownLayout = view.findViewById(R.id.wbcf_will_count_down_rl);
		countDownText =  view.findViewById(R.id.wbcf_will_count_down_tv);

		audioLayout = view.findViewById(R.id.wbcf_will_audio_rl);
		playingText = view.findViewById(R.id.wbcf_will_playing_text);
		playingAnim = view.findViewById(R.id.wbcf_will_playing_ani);
		waveView = view.findViewById(R.id.wbcf_will_detect_wv);

		WLogger.i(TAG, "showCountDownAnimation");
		// Guarded so that recreating the view doesn't start a second countdown timer while one
		// runs.
		if(countDownTimer == null)
		{
			countDownTimer = new WbTimer();
			// The first tick comes after 500 ms and then one every second, so 3, 2 and 1 appear at
			// about 0.5 s, 1.5 s and 2.5 s.
			countDownTimer.scheduleAtFixedRate(newTask(countDownTask), 500, 1000);
		}
		if(introCountDownTimer == null)
		{
			introCountDownTimer = new IntroCountDownTimer(this, 3500L, 3000L).start();
		}

		return view;
	}

	/**
	 * A TimerTask can be scheduled only once, so each new timer gets a new task that runs the given
	 * one.
	 */
	public static TimerTask newTask(final TimerTask task)
	{
		return new TimerTask()
		{
			@Override
			public void run()
			{
				task.run();
			}
		};
	}

	@Override
	public void onResume() {
		// onPause cleared the listener, so volume changes reach this fragment again.
		volumeObserver.listener = this;
		// A new receiver is built on each resume because onPause unregisters the old one. It
		// follows volume changes on the stream chosen in onCreate.
		volumeObserver.receiver = new VolumeChangeObserver.VolumeReceiver(volumeObserver, volumeObserver.streamType);
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.media.VOLUME_CHANGED_ACTION");
		volumeObserver.context.registerReceiver(volumeObserver.receiver, filter);
		// This flag lets onPause skip unregistering when nothing is registered.
		volumeObserver.registered = true;
		super.onResume();
	}

	@Override
	public void onPause() {
		if(volumeObserver.registered)
		{
			// If unregistering throws, the trace is printed and the listener and flag keep their
			// values.
			try
			{
				volumeObserver.context.unregisterReceiver(volumeObserver.receiver);
				volumeObserver.listener = null;
				volumeObserver.registered = false;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		WLogger.d(TAG, "onStop");

		// Each timer is set to null after it is cancelled, so the null checks in onCreateView
		// create fresh timers if the view is built again.
		if(introCountDownTimer != null)
		{
			introCountDownTimer.cancel();
			introCountDownTimer = null;
		}

		if(pendingCountDownTimer != null)
		{
			pendingCountDownTimer.cancel();
			pendingCountDownTimer = null;
		}
		if(countDownTimer != null)
		{
			countDownTimer.cancel();
			countDownTimer = null;
		}
		if(textTimer != null)
		{
			textTimer.cancel();
			textTimer = null;
		}
		// Undoes the speakerphone and communication mode that onCreate set when it found an
		// earphone.
		if(speakerTurnedOn)
		{
			WLogger.d("VolumeChangeObserver", "setSpeakerOff");
			volumeObserver.audioManager.setSpeakerphoneOn(false);
			volumeObserver.audioManager.setMode(AudioManager.MODE_NORMAL);
		}
		volumeObserver.setVolume(playVolume);

		audioMonitor.stop();
		// The bars and heights are reset while holding the waveView lock, then postInvalidate
		// schedules a redraw.
		synchronized (waveView)
		{
			waveView.bars.clear();
			waveView.resetHeights(waveView.heights, waveView.baseHeights);
			waveView.postInvalidate();
		}
		recorder.stop();
	}

	/**
	 * Stores the flag on the given fragment and returns the same value, so a caller can assign and
	 * test in one expression.
	 */
	public static boolean setVolumeChecked(FaceFragment fragment, boolean volumeChecked)
	{
		fragment.volumeChecked = volumeChecked;
		return volumeChecked;
	}
 
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// shutdown lets an already submitted screenshot task finish but accepts no new tasks.
		screenshotExecutor.shutdown();
	}
 
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	public WaveView waveView;

	/*
	 * 逐字高亮文字，并处理文字自动滚动和截图时机
	 * */
	public Handler textHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Ticks can still arrive after the fragment is detached; in that case nothing is
			// touched.
			if(!FaceFragment.this.isAdded())
			{
				WLogger.w(TAG, "kalaOkHandler willFragemnt not added()!");
				return;
			}
			if(msg.what == 2)
			{
				textPosition ++;
				//刚开始计算下文字高度，和行列信息
				if(textPosition == 1)
				{
					int lineCount = willTextView.getLineCount();
					int viewHeight = willTextView.getHeight();
					Paint paint = new Paint();
					// The font metrics come from a 16dp paint, not from the text view's own paint.
					// They decide how much of a cut-off line must show for it to count as visible.
					int size = (int) (16 * getActivity().getResources().getDisplayMetrics().density + 0.5f);
					paint.setTextSize(size);
					Paint.FontMetrics fm = paint.getFontMetrics();
					WLogger.d(TAG, "calTextAutoMoveParams font metrics:" + fm.top + "," + fm.bottom + "," + fm.ascent + "," + fm.descent + "," + fm.leading
							+ ",height1:" + (fm.top-fm.bottom) + ",height2:" + (fm.descent-fm.ascent));

					Layout  layout  =  willTextView.getLayout();
					Rect bounds = new Rect();
					lineStarts = new int[layout.getLineCount()];
					lineHeights = new int[layout.getLineCount()];
					int completeShowLineCount = 0;
					int usedHeight = 0;
					for(int i = 0;i < layout.getLineCount() ; i++)
					{
						int start = layout.getLineStart(i);
						int end =  layout.getLineEnd(i);
						lineStarts[i] = start;
						layout.getLineBounds(i, bounds);
						lineHeights[i] = bounds.height();
						//最后一行的高度取上一行的高度
						if(i == layout.getLineCount() -1 && (i-1)>=0)
						{
							lineHeights[i] = lineHeights[i-1];
						}
						int remainH = viewHeight - usedHeight;
						usedHeight += bounds.height();
						if(usedHeight >= viewHeight)
						{//只算不完全显示的部分
							double circleRemainH = fm.descent/2f;
							// lastLineH is the glyph height minus half the descent; ascent is
							// negative. For example, ascent -40 and descent 10 give 10 + 40 - 5 =
							// 45 px.
							double lastLineH =  fm.descent - fm.ascent - circleRemainH;
							WLogger.d(TAG, "calTextAutoMoveParams remainH:" + remainH + "," + circleRemainH + ","+ lastLineH);
							if(remainH > lastLineH)
							{
								completeShowLineCount++;
							}
						}
						else
						{
							completeShowLineCount++;
						}
						WLogger.d(TAG, "calTextAutoMoveParams  line" + i + " text info: (" + start + "," + end + ")" + willTextView.getText().subSequence(start,end) + ",lineWidth:" + layout.getLineWidth(i));
						WLogger.d(TAG, "calTextAutoMoveParams  line" + i + " font info:d-a:" + (layout.getLineDescent(i) - layout.getLineAscent(i))
								+ ",b-t:" + (layout.getLineBottom(i) - layout.getLineTop(i)) + ",bounds=" + bounds);
					}
					WLogger.d(TAG, "calTextAutoMoveParams tv lines=" + lineCount + ",tvH=" + viewHeight + ",completeShowLine=" + completeShowLineCount);
					// When every line fits, moveCount stays 0, which textPosition never equals, so
					// no scroll runs.
					if(lineCount == completeShowLineCount)
					{
						WLogger.d(TAG, "calTextAutoMoveParams no need auto move");
						needScrollLines = 0;
					}
					else if(lineCount > completeShowLineCount)
					{
						WLogger.d(TAG, "calTextAutoMoveParams check if need auto move");
						needScrollLines =  lineCount - completeShowLineCount;
						WLogger.d(TAG, "calTextAutoMoveParams need auto move：" + needScrollLines);
						// Scrolling starts at the first line not fully shown, and moveCount
						// becomes that line's start offset, so the scroll fires when highlighting
						// reaches it.
						lineIndex = completeShowLineCount;
						updateMoveCount();
					}
				}
				//可以移动了
				if(textPosition == moveCount)
				{
					WLogger.i(TAG, "needScroll，scroll lines=" + needScrollLines + ",moveCount:" + moveCount);
					if(needScrollLines==0)
					{
						WLogger.i(TAG, "scroll end");
					}
					else
					{
						scrollCount++;
						// The next hidden line's height is added to the absolute target. The
						// animator moves scrollY there in 500 ms, and its listener saves the final
						// value into scrollOffset.
						moveHeight += lineHeights[lineIndex];
						WLogger.d(TAG, "moveH="  + moveHeight);
						ObjectAnimator animator = ObjectAnimator.ofInt(willTextView, "scrollY", new int[]{moveHeight});
						animator .setDuration(500);
						animator.addListener(new ScrollAnimatorListener(FaceFragment.this));
						animator.start();
						needScrollLines--;
						lineIndex++;
						// Moves moveCount to the start of the following line. After the last line,
						// the index runs past lineStarts and moveCount keeps an offset
						// textPosition has already passed, so no further scroll fires.
						updateMoveCount();
						WLogger.d(TAG, "next:" + moveCount + ";scrollCount:" + scrollCount + ",needScroll=" + needScrollLines);
					}
				}
				//判断截图时机
				if(textPosition == screenshotCharIndex)
				{
					WLogger.d(TAG, "time to screenshot");
					if(screenshotEnabled)
					{
						if(!isAdded())
						{
							WLogger.w(TAG, "screenshotView willFragemnt not added()!");
						}
						else
						{
							WLogger.d(TAG, "screenshotView");
							View decorView = FaceFragment.this.getActivity().getWindow().getDecorView();
							// Android 8.0 and later copies the window's pixels with PixelCopy into
							// a bitmap the size of the decor view. The listener gets the result
							// asynchronously through a Handler on this thread's looper.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
							{
								WLogger.d(TAG, "use pixelCopy");
								Bitmap bitmap = null;
								if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
								{
									// PixelCopy 只支持android8.0以上
									bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
									try
									{
										PixelCopy.request(FaceFragment.this.getActivity().getWindow(), bitmap, new PixelCopyListener(FaceFragment.this,bitmap,decorView), new Handler());
									}
									catch (Exception e)
									{
										e.printStackTrace();
										WLogger.e(TAG, "PixelCopy FAILED!" + e.toString());

									}
								}
							}
							else
							{
								// Older versions pass the decor view to BitmapScreenshotTask on
								// the single screenshot thread, with screenshotPending set before
								// the task is submitted.
								WLogger.d(TAG, "use self screenshot");
								WLogger.d(TAG, "bitmapScreenshot");
								screenshotPending = true;
								screenshotExecutor.submit(new BitmapScreenshotTask(FaceFragment.this, decorView));
							}
						}
					}
					else
					{
						WLogger.w(TAG, "no need screenshot!");
					}
				}
				// When textPosition equals the text length, the whole prompt is highlighted; the
				// following tick exceeds the length and stops textTimer.
				if(textPosition > willText.length())
				{
					WLogger.i(TAG, "kalaOk finished!");
					if(textTimer != null)
					{
						textTimer.cancel();
						textTimer = null;
					}
				}
				else
				{
					// Checked again because getResources below needs the fragment to be attached.
					if(!FaceFragment.this.isAdded())
					{
						WLogger.w(TAG, "drawKalaOkText willFragemnt not added()!");
						return;
					}
					SpannableString spannableString = new SpannableString(willText);
					ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(FaceFragment.this.getResources().getColor(R.color.wbcf_will_express_text_changed));
					StyleSpan style = new StyleSpan(Typeface.BOLD);
					// Both spans are rebuilt over the plain text on each tick, covering characters
					// 0 to textPosition. For example, at position 5 of a 20-character prompt, the
					// first 5 characters are bold and coloured.
					spannableString.setSpan(style, 0, textPosition, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					spannableString.setSpan(foregroundColorSpan, 0, textPosition, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					willTextView.setText(spannableString);
					// After the text is replaced, the offset saved by the last finished scroll is
					// applied again.
					willTextView.setScrollY(scrollOffset);
				}
			}
		}
	};

	/**
	 * Sets moveCount to the character offset where line lineIndex starts. With no measured lines,
	 * or an index past the last line, it only logs and keeps the old value.
	 */
	public final void updateMoveCount()
	{
		if(lineStarts != null && lineIndex < lineStarts.length)
		{
			this.moveCount = lineStarts[lineIndex];
		}
		else
		{
			WLogger.w(TAG, "updateMoveCount invalid:" + lineStarts +"," + lineIndex);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data)
	{
		// Only the newest buffer is kept, and it is stored as given rather than copied.
		previewFrame = data;
		// A screenshot taken before the first frame is merged once a frame is there.
		if(backgroundBitmap != null && previewBitmap == null)
		{
			mergeWithPreview();
		}
		// Frames reach the video encoder only while the recorder reports that it is recording.
		if(recorder.recordingVideo)
		{
			recorder.encodeFrame(data);
		}
	}

	/**
	 * Takes a finished screenshot as the background and merges the preview into it.
	 */
	public final void onScreenshot(Bitmap background)
	{
		backgroundBitmap = background;
		// Cleared before the merge, so if no frame has arrived yet, the next onPreviewFrame
		// completes the merge.
		screenshotPending = false;
		mergeWithPreview();
	}

	/**
	 * Decodes the latest camera frame into previewBitmap at the preview's size, then merges it with
	 * the screenshot.
	 */
	public final synchronized void mergeWithPreview()
	{
		// A frame that fails to decode leaves previewBitmap null, and mergeBitmaps then only logs
		// a warning.
		if(previewBitmap == null && previewFrame != null)
		{
			Bitmap frame = decodeYuvFrame(previewFrame);
			if(frame != null)
			{
				// Scaled to previewPicWidth × previewPicHeight, the size at which mergeBitmaps
				// draws it.
				previewBitmap = Bitmap.createScaledBitmap(frame, previewPicWidth, previewPicHeight, true);
			}
		}
		mergeBitmaps();
	}

	/**
	 * Turns an NV21 buffer into a Bitmap by compressing it to JPEG at quality 90 and decoding the
	 * result. The width and height are swapped: with camWidth 640 and camHeight 480, the buffer is
	 * read as a 480 × 640 image. Returns null when the JPEG bytes cannot be decoded.
	 */
	public final Bitmap decodeYuvFrame(byte[] data)
	{
		ByteArrayOutputStream out;
		out = new ByteArrayOutputStream();
		out.reset();
		Rect imageRect = new Rect(0, 0, camHeight, camWidth);
		YuvImage image = new YuvImage(data, ImageFormat.NV21, camHeight, camWidth, null);
		image.compressToJpeg(imageRect, 90, out);
		byte[] imageBytes = out.toByteArray();
		Bitmap decodeByteArray = BitmapFactory.decodeByteArray(imageBytes, 0,imageBytes.length);
		try
		{
			out.reset();
			out.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return decodeByteArray;
	}

	/**
	 * Draws the scaled preview at its screen position on a transparent bitmap, then paints a
	 * circle over a copy of the screenshot, filled from that bitmap. Only the circular face area
	 * changes, and the result is encoded into mergedImageData. Without both bitmaps it only logs a
	 * warning.
	 */
	public final void mergeBitmaps()
	{
		if(bitmapMerging)
		{
			WLogger.d(TAG, "is working,return");
			return;
		}
		WLogger.d(TAG, "bitmapTogether");
		if(backgroundBitmap != null && previewBitmap != null)
		{
			// Set before the work starts and never cleared in this class, so any later call
			// returns at the check above.
			bitmapMerging = true;
			int bitmapWidth = backgroundBitmap.getWidth();
			int bitmapHeight = backgroundBitmap.getHeight();
			Bitmap resultBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(resultBitmap);
			canvas.drawColor(Color.TRANSPARENT);

			canvas.drawBitmap(previewBitmap, previewLeft, previewTop, null);
			canvas.save();
			canvas.restore();
			//先保存一下活体人脸的图，再和背景画在一起
			Bitmap faceBitmap = Bitmap.createBitmap(resultBitmap);
			//用圆形来裁剪预览图
			float radius = 248 * previewScale;
			float circleLeft = bitmapWidth/2;
			// The circle is centred horizontally, using integer division of the width, and its
			// centre sits one radius below borderTop plus an 8 × scale margin. For example, scale
			// 1.5 and borderTop 200 give a radius of 372 and a centre y of 200 + 12 + 372 = 584.
			float circleTop = borderTop + previewScale * 8 + radius;
			WLogger.d(TAG, "bitmap size:" + bitmapWidth + "," + bitmapHeight + "," + circleLeft + "," + circleTop + "," + radius);
			Bitmap mergedBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
			Canvas mergedCanvas = new Canvas(mergedBitmap);
			mergedCanvas.drawBitmap(backgroundBitmap, 0, 0, null);
			Paint  previewPaint = new Paint();
			// faceBitmap is the same size as the canvas, so the shader maps it 1:1. The circle
			// shows preview pixels at their own positions, and the screenshot stays as it was
			// outside the circle.
			previewPaint.setShader(new BitmapShader(faceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			previewPaint.setAntiAlias(true);
			mergedCanvas.drawCircle(circleLeft, circleTop, radius, previewPaint);
			mergedCanvas.save();
			mergedCanvas.restore();

			// BitmapEncoder.encode turns the merged image into the string kept in mergedImageData.
			mergedImageData = BitmapEncoder.encode(mergedBitmap);
		}
		else
		{
			WLogger.w(TAG, "preview or bg is null!");
		}
	}

	/*
	通知音频录制启动失败
	* */
	public final void notifyAudioRecordError()
	{
		if(finishCallback != null)
		{
			WbFaceInnerError error = new WbFaceInnerError();
			error.domain = "WBFaceErrorDomainNativeProcess";
			error.code = "41101";
			error.desc = "音频录制启动错误";
			error.reason = "音频录制启动错误";
			finishCallback.onNativeException(error);
		}
	}

}
