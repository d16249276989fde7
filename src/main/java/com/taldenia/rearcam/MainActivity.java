/*
 * Main screen of a Wi-Fi rear camera viewer: it joins the configured camera network, starts worker
 * threads that exchange heartbeat, video, audio, snapshot and command traffic with the camera, and
 * shows the JPEG frames they deliver. The worker threads report through mMsgHandler, built in
 * onCreate. Its handleMessage runs on the main thread, where it updates views, measures frames per
 * second, saves snapshots and passes port numbers to the heartbeat sender. Two runnables on
 * mhConnectDevice drive the connection: rConnectDevice retries every 500 ms until the phone is on
 * the target network and then starts the threads, and checkHB runs every second and restarts that
 * loop after missed heartbeats. onCreate must build the handler and load settings before onStart
 * and onResume connect, and onPause stops the worker threads and both runnables.
 */
package com.taldenia.rearcam;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.AppLog;
import com.wbm.sonix.Const;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

public class MainActivity extends Activity {

	/**
	 * A frame is drawn only while nowFPS is at least this value; a measured rate that rounds down
	 * to 0 blanks the view and shows a connecting message instead.
	 */
	public final int MIN_FPS_FOR_DISPLAY = 1;

	public static long FPS_MAX_INTERVAL = 1000000000L;
	
	public final int STATE_APP_RESUME = 11;
	public final int STATE_APP_PAUSE = 12;
	public final int STATE_APP_STOP = 13;
	public final int STATE_APP_FORCE_QUIT = 14;
	public final int APP_START_NORMAL = 0;
	public final int APP_BEGIN_SETUP = 1; 
	public final int APP_AFTER_SETUP = 2;
	public final int APP_STOP_BY_DEVICE = 3;
	public final int APP_STOP_BY_MENUAL = 4;
	
	/**
	 * Holds both STATE_ and APP_ codes. Only STATE_APP_STOP is tested, by the timeout and
	 * reconnect handlers, to decide whether to restart the connect loop; onResume puts it back to
	 * APP_START_NORMAL, so the suppression lasts only until the next resume.
	 */
	public int miAPPState = APP_START_NORMAL;
	AppLog appLog;
	TextView FPSText;
	TextView tvFps;
	ImageView RetryButton;
	ImageView bkView;
	ImageView snapshotView;
	ImageView recordView;
	ImageView soundView;
	ImageView setView;
	ImageView lineView;
	/**
	 * Shared by show for every frame; onCreate sets inSampleSize to 1, so frames decode at full
	 * size.
	 */
	BitmapFactory.Options options;
	TextView AppVerText;
	TextView FwVerText;
	TextView ConnectText;
	private TextView tvTitle;
	public final int MODE_PORTRAIT = 1;
	public final int MODE_LANDSCAPE = 0;
	public final int ACTIVITY_TYPE_SETUP = 1;
	Handler mMsgHandler = null;
	long start_time, now_time;
	private double nowFPS = 0;
	Intent Serviceintent = null;
	LinearLayout buttonLayoutView;
	RelativeLayout titleLayoutView;
	double new_h=0;
	
	/**
	 * SSID of a network whose name contains Const.WIFI_PREFIX that the phone was already on when
	 * the screen started; rConnectDevice targets it instead of StrTargetSSID while isPreConnect is
	 * set, and onPause clears it.
	 */
	String gl_currSSID;
	String StrTargetSSID = "iRearCamAP";
	String StrTargetPWD = "iRearCamAPPWD";
	String StrTargetChannel ="1";
	String StrStaticIP = "192.168.0.5";	
	int intTargetEntype = 0;
	boolean show_click = true;
	/**
	 * When false, the next frame restarts FPS measurement and is shown at once, because nowFPS is
	 * seeded with 30.
	 */
	boolean mbGetFirstImage = false;
	int miImageCount = 0;

	int miCurrOrientation =-1;
	
	Display display = null;

	boolean isRecording = false;

	boolean  record = false;
	RearCamSendAudioDataThread mRearCamSendAudioDataThread = null;
	RearCamSendSnapshotCMDThread mRearCamSendSnapshotCMDThread = null;
	RearCamListenSnapshotDataThread mRearCamListenSnapshotDataThread = null;
	RearCamListenAudioDataThread mRearCamListenAudioDataThread = null;
	RearCamTWCCMDThread mRearCamTwcThread = null;
	RearCamSendHBThread mRearCamSendHBThread = null;

	RearCamListenDataThread mRearCamListerDataThread = null;
	public final String RearCam_IP = RearCamMSG.REARCAM_HOST;
	RearCamRecordThread mRearCamRecordThread = null;
	Handler mMessageHandler = null;
	boolean  mfsnapshot = false;
	/**
	 * Counts snapshot messages since the last live frame; only the one that brings it to 1 is
	 * written to a file.
	 */
	int snapshot_tmp = 0;
	int audio_tmp = 0;
	boolean sound = true, snapshot = false;
	/**
	 * Built during construction on the main thread, so both rConnectDevice and checkHB run on the
	 * UI thread and may touch views; each is removed separately by removeCallbacks.
	 */
	Handler mhConnectDevice = new Handler();
	Handler mhDisconnectDevice = new Handler();
	Handler mhEnabledAllNetwork = new Handler();

	byte []resolutionBuffer = null;
	boolean isEnableNetwork = false;
	boolean bIsConnecting = false;
	/**
	 * Gate for rConnectDevice: while false, a queued run returns at once and does not reschedule
	 * itself, which ends the retry loop.
	 */
	boolean mbCheckConnection=false;
	Handler mhScanDeivce = new Handler();
	/**
	 * Incremented on each failed connect attempt; every tenth attempt, counting from 0, reissues
	 * the network configuration, and it also feeds the attempt counter shown to the user.
	 */
	int mRetryCount=0;
	int mReScanCount=0;
	WifiAdmin mWifiAdm = null;
	WifiManager mWifiManager = null;
	ConnectivityManager mConnManager = null;
	NetworkInfo mWifiInfo = null;
	/**
	 * Set by onStart so onResume skips its own connect block; StopListenThread clears it, so a
	 * pause followed by a resume without onStart reconnects from onResume.
	 */
	boolean isDoConnect = false;
	/**
	 * Set by heartbeat messages and by every decoded frame; checkHB reads and clears it once per
	 * second.
	 */
	boolean isGetHB = false;
	/**
	 * True when the phone was already on a prefix-matching network other than the stored target;
	 * rConnectDevice then re-enables that network rather than adding the stored configuration.
	 */
	boolean isPreConnect = false;
	boolean isShowRadarLine = true;
	boolean isSwitchView = false;
	ImageView ivSwitchView;
	private ImageView ivRadarLineView;
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private AlertDialog dialog;
	List<ScanResult> mScanWiFiList;
	List<String> mSSIDList;

	private ResizableImageView jpgView;
	private LinearLayout llOptions;
	private boolean isHidenOtherView = false;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Connect loop. It picks the target SSID, and if the phone is connected to it, stops retrying
	 * and starts the worker threads; otherwise it clears the display, reissues the Wi-Fi
	 * configuration every tenth try and posts itself again after 500 ms.
	 */
	private Runnable rConnectDevice = new Runnable()
	{	
		@Override
		public void run()
		{
			String ssid;
			if(!isPreConnect){
				ssid = StrTargetSSID;
			}else{
				ssid = gl_currSSID;
			}
			// Checked after choosing the SSID so that a run already queued when onPause or a
			// successful connect cleared the flag does nothing.
			if(!mbCheckConnection) return;
			Log.d("Connect", "Enter Thread...");
			appLog.write("Run connect device thread.".getBytes());

			if( isConnected(ssid))
			{
				mbCheckConnection = false;
				StartListenThread();
				mRetryCount = 0;
				mReScanCount = 0;

				if(Build.VERSION.SDK_INT < 21) {
					mWifiAdm.enableOtherNetwork(ssid);
				}
			}
			else
			{
				// Blank the last frame and the FPS readout so nothing stale stays on screen while
				// disconnected.
				jpgView.setImageBitmap(null);
				FPSText.setText("");
				tvFps.setText("");
				// Example: mRetryCount values 0, 10 and 20 take this branch, so with 500 ms
				// between tries the configuration is reissued about every 5 s.
				if((mRetryCount%10 ) == 0)
				{ 
					appLog.write(("APP connect wifi to "+StrTargetSSID+" ("+intTargetEntype+")").getBytes());
					if(!isPreConnect)
					{
						appLog.write("rConnectDevice addNetwork".getBytes());
						mWifiAdm.addNetwork(mWifiAdm.CreateWifiInfo(StrTargetSSID, StrTargetPWD, intTargetEntype, StrStaticIP));
					}else{
						mWifiAdm.enableNework(gl_currSSID);
					}
				}
				// Both stored values must differ from their defaults to count as configured. The
				// shown number is (mRetryCount+1)/2 in integer math, so attempts 0, 1, 2 and 3
				// show 0, 1, 1 and 2.
				if(!StrTargetSSID.equals("iRearCamAP") && !StrTargetPWD.equals("iRearCamPWD")){
					ConnectText.setText("Connecting..." + (mRetryCount+1)/2);
				}else{
					ConnectText.setText("Please go to setting page to set WiFi");
				}
				mRetryCount++;
				if (mbCheckConnection)
				{
					mhConnectDevice.postDelayed(rConnectDevice, 500);
				}

			}
		}		
	};
	int checkHBFailCount = 0;
	/**
	 * Heartbeat watchdog, posted every second from onResume until onPause removes it. Each second
	 * without isGetHB raises the fail count; at the eighth consecutive miss (count 8 > 7) it
	 * resets the count, re-arms mbCheckConnection and queues rConnectDevice, replacing any run
	 * already pending.
	 */
	private Runnable checkHB = new Runnable() {
		@Override
		public void run() {
			if(!isGetHB){
				checkHBFailCount++;
			}else{
				isGetHB = false;
				checkHBFailCount = 0;
			}

			// no heartbeat for more than 7 checks: reconnect
			if(checkHBFailCount > 7){
				Log.d("ming", "checkHB connect");
				appLog.write("CheckHB connect".getBytes());
				mbCheckConnection = true;
				checkHBFailCount = 0;
				mhConnectDevice.removeCallbacks(rConnectDevice);
				mhConnectDevice.postDelayed(rConnectDevice, 500);
			}

			mhConnectDevice.postDelayed(checkHB, 1000);//1s
		}
	};

	/**
	 * Saves what the live view currently shows as a JPEG named by df under BitmapUtil.getSDPath();
	 * it does nothing unless ConnectText is empty, which the frame handler ensures only while
	 * frames are being shown.
	 */
	private View.OnClickListener SnapshotClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (jpgView == null){
				return;
			}
			if (TextUtils.isEmpty(ConnectText.getText().toString())){
				// The view is drawn here on the UI thread; only the saving runs on the thread.
				jpgView.setDrawingCacheEnabled(true);
				// The cache is copied with createBitmap before caching is turned off, because
				// disabling the drawing cache discards the cached bitmap the background thread
				// would otherwise read.
				final Bitmap cache = jpgView.getDrawingCache();
				final Bitmap b = cache == null ? null : Bitmap.createBitmap(cache);
				jpgView.setDrawingCacheEnabled(false);
				if (b == null)
					return;
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (BitmapUtil.saveBitmapToSDCard(b, BitmapUtil.getSDPath() + "/" + df.format(System.currentTimeMillis()) + ".jpg")){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(MainActivity.this, "save success", Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}).start();
			}
		}
	};

	/**
	 * Toggles audio playback by passing 0 (mute) or 1 (on) to the audio listener thread, if one
	 * exists, and keeps the icon and the sound field in step.
	 */
	private View.OnClickListener SoundClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			if (sound) {
				if (mRearCamListenAudioDataThread != null)
					mRearCamListenAudioDataThread.setSoundFlag(0);
				soundView.setImageResource(R.drawable.ic_sound_mute_land);
				sound = false;
			} else {
				if (mRearCamListenAudioDataThread != null)
					mRearCamListenAudioDataThread.setSoundFlag(1);
				soundView.setImageResource(R.drawable.ic_sound_enable_land);
				sound = true;
			}
		}
	};
	
	/**
	 * Returns a copy of the bitmap, mirrored left to right when mirror is true (x scale -1); with
	 * mirror false it is a plain copy, and the input is left unchanged.
	 */
	private Bitmap scaleBimap(boolean mirror, Bitmap bitmap){
	    Matrix matrix = new Matrix();
	    matrix.reset();
	    if(mirror)
        {
	        // mirror horizontally
	        matrix.setScale(-1, 1);
        }
	return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,true);
	}
	
	/**
	 * Starts or stops RearCamRecordThread. Stopping waits up to about 10 s for the thread to end
	 * before dropping the reference, so a new thread is never started while the old field still
	 * points at one.
	 */
	private View.OnClickListener RecordClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (record)
			{
				Log.d("Steven", "Close send audio thread ..");
				if (mRearCamRecordThread != null)
				{
					mRearCamRecordThread.setRunning(false);
					WaitForThreadStop(mRearCamRecordThread);
					mRearCamRecordThread =null;
				}
				recordView.setImageResource(R.drawable.sound_record);
				record = false;
			}
			else
			{
				Log.d("Steven", "Open send audio thread ..");
				mRearCamRecordThread = new RearCamRecordThread(mMessageHandler);
				mRearCamRecordThread.setRunning(true);
				mRearCamRecordThread.start();
				recordView.setImageResource(R.drawable.sound_stop);
				record = true;
			}
		}
	};

	

	/**
	 * Hides the retry button and restarts the connect loop after 200 ms.
	 */
	private View.OnClickListener RetryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RetryButton.setVisibility(View.INVISIBLE);
			mbCheckConnection = true;
			mhConnectDevice.postDelayed(rConnectDevice, 200);//0.2s
		}
	};
	private View.OnClickListener SetSSIDClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			ShowSetting();
		}
	};

	/**
	 * Sets up views and click handlers, requests missing runtime permissions, creates the message
	 * handler and Wi-Fi helpers, and loads the stored camera settings. If the phone is not on a
	 * prefix-matching network and no camera is configured, it opens the setup screen at once.
	 */
	@Override
	@SuppressLint("WifiManagerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_preview);
			// Checks every entry of permissions and requests them all together if any one is
			// missing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				boolean isAllGranted = true;
				// 判断是否所有的权限都已经授予了
				for (String permission : permissions) {
					if (ContextCompat.checkSelfPermission(this, permission)
							!= PackageManager.PERMISSION_GRANTED) {
						isAllGranted = false;
					}
				}

				if (!isAllGranted) {
					// 弹出对话框请求授权
					startRequestPermission();
				}
			}

		appLog = new AppLog(MainActivity.this);
		tvTitle = findViewById(R.id.tv_title);
		llOptions = findViewById(R.id.bot_layout);
		appLog.write("onCreate()".getBytes());
		jpgView = findViewById(R.id.live_video);
		AppVerText = findViewById(R.id.text_app_version);
		FwVerText = findViewById(R.id.text_fw_version);
		AppVerText.setText("App Version: " + getVersion());
		FPSText = findViewById(R.id.common_title_FPS_text);
		tvFps = findViewById(R.id.tv_fps);
		ConnectText = findViewById(R.id.ConnectionState);
		snapshotView = findViewById(R.id.live_snapshot);		
		snapshotView.setOnClickListener(SnapshotClickListener);
		setView = findViewById(R.id.set_cam);
		setView.setOnClickListener(SetSSIDClickListener);	
		recordView = findViewById(R.id.live_record);
		recordView.setOnClickListener(RecordClickListener);
		soundView = findViewById(R.id.live_sound);
		soundView.setOnClickListener(SoundClickListener);
		RetryButton = findViewById(R.id.retry_button);
		RetryButton.setOnClickListener(RetryClickListener);
		RetryButton.setVisibility(View.INVISIBLE);

		ivRadarLineView = findViewById(R.id.iv_radar_line);
		findViewById(R.id.iv_radar_line_click).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isShowRadarLine = !isShowRadarLine;
				ivRadarLineView.setVisibility(isShowRadarLine?View.VISIBLE:View.INVISIBLE);
			}
		});

		ivSwitchView = findViewById(R.id.iv_switch_view);
		ivSwitchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isSwitchView = !isSwitchView;
			}
		});

		findViewById(R.id.iv_folder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this,BrowserPicActivity.class));
			}
		});

		options = new BitmapFactory.Options();
		options.inSampleSize=1;
		// Must run before any thread is started, because StartListenThread hands mMsgHandler to
		// every worker.
		CreateMessageHandler();
		miAPPState = APP_START_NORMAL;
		mWifiAdm = new WifiAdmin(getApplicationContext());		
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mConnManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifiInfo = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// The defaults here are the values the "not configured" tests compare against.
		settings = getSharedPreferences("RearCamSetting", MODE_PRIVATE);
		StrTargetSSID = settings.getString("SSID", "iRearCamAP");
		StrTargetPWD = settings.getString("PASSWORD", "iRearCamPWD");
		StrTargetChannel = settings.getString("CHANNEL", "1");
		intTargetEntype = settings.getInt("ENTYPE", 0);
		StrStaticIP = settings.getString("IPADDR", "192.168.0.5");

		// Android reports the SSID of a UTF-8 network wrapped in double quotes, so the quotes are
		// stripped before comparing: a value of "\"CamX\"" becomes CamX.
		String ssid = mWifiManager.getConnectionInfo().getSSID() ;
		// strip the surrounding quotes
		if(ssid != null)
			if(ssid.substring(0, 1).equals("\""))
				if(ssid.length() != 0)
					ssid = ssid.substring(1,ssid.length()-1);

		// Already on a camera network: nothing is shown here, and onStart starts the threads.
		if(ssid != null && ssid.contains(Const.WIFI_PREFIX)){
		}else{
			if(!StrTargetSSID.equals("iRearCamAP") && !StrTargetPWD.equals("iRearCamPWD")){
				ConnectText.setText("");
			}else{
				ConnectText.setText("Please go to setting page to set WiFi");
				ShowSetting();
			}
		}

		findViewById(R.id.view_placeholder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (jpgView == null)
					return;
				isHidenOtherView = !isHidenOtherView;
				if (isHidenOtherView) {
					tvTitle.setVisibility(View.INVISIBLE);
					tvFps.setVisibility(View.INVISIBLE);
					llOptions.setVisibility(View.GONE);
				} else {
					tvTitle.setVisibility(View.VISIBLE);
					tvFps.setVisibility(View.VISIBLE);
					llOptions.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Resets frame state, keeps the screen on, warns if Wi-Fi is off, and reloads the target
	 * network from settings. It then either starts the worker threads directly, when the phone is
	 * already on a prefix-matching network, or starts the connect loop when a camera is
	 * configured.
	 */
	@Override
	public synchronized void onStart() {
		Log.d("steven", "APP Life Cycle onStart ..." );
		super.onStart();
		appLog.write("onStart()".getBytes());
		mbGetFirstImage = false;
		isEnableNetwork = false;	
		jpgView.setImageBitmap(null);
		acquireWakeLock();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Stores MODE_PORTRAIT when the display is taller than it is wide, and 2 otherwise.
		if (dm.widthPixels < dm.heightPixels) {
			miCurrOrientation = MODE_PORTRAIT;
		} else {
			miCurrOrientation = 2;
		}

		if(!mWifiManager.isWifiEnabled()){
				showWiFiDialog(this.getString(R.string.device_scan_failure),this.getString(R.string.please_open_wifi),true);
			}

		// Re-read on every start so values saved by the settings screen take effect; IPADDR is
		// read only in onCreate.
		StrTargetSSID = settings.getString("SSID", "iRearCamAP");
		StrTargetPWD = settings.getString("PASSWORD", "iRearCamPWD");
		StrTargetChannel = settings.getString("CHANNEL", "1");
		intTargetEntype = settings.getInt("ENTYPE", 0);
		// Tells the following onResume that this start already handled connecting.
		isDoConnect = true;
		String ssid = mWifiManager.getConnectionInfo().getSSID() ;
		if(ssid != null)
			if(ssid.substring(0, 1).equals("\""))
				if(ssid.length() != 0)
					ssid = ssid.substring(1,ssid.length()-1);
		if(ssid!=null && ssid.contains(Const.WIFI_PREFIX)){
			gl_currSSID = ssid;
			// Already on a camera network that is not the stored target: remember it so later
			// reconnects go back to this network.
			if(!ssid.equals(StrTargetSSID)){
				isPreConnect = true;
			}
			mbCheckConnection=false;
			StartListenThread();
			mRetryCount = 0;
			mReScanCount = 0;
			if(Build.VERSION.SDK_INT < 21) {
				mWifiAdm.enableOtherNetwork(ssid);
			}
		}else{
			setView.setVisibility(View.VISIBLE);
			// With only default credentials, no connect attempt is made and the user is pointed to
			// settings.
			if(!StrTargetSSID.equals("iRearCamAP") && !StrTargetPWD.equals("iRearCamPWD")){
				ConnectText.setText("");
				RetryButton.setVisibility(View.INVISIBLE);
				mbCheckConnection=true;
				mRetryCount = 0;
				mReScanCount = 0;
				mhConnectDevice.postDelayed(rConnectDevice, 200);
			}else{
				ConnectText.setText("Please go to setting page to set WiFi");
			}
		}
	}

	/**
	 * Repeats onStart's connect logic only when isDoConnect is false, which happens after
	 * StopListenThread ran in onPause without a new onStart. It always starts the heartbeat
	 * watchdog.
	 */
	@Override
	public synchronized void onResume() {
		Log.d("steven", "APP Life Cycle onResume ..." );
		super.onResume();
		appLog.write("onResume()".getBytes());
		miAPPState = APP_START_NORMAL;		
		if(!isDoConnect){
			Log.d("ming", "isDoConnect ...");
			String ssid = mWifiManager.getConnectionInfo().getSSID() ;
			if(ssid != null)
				if(ssid.substring(0, 1).equals("\""))
					if(ssid.length() != 0)
						ssid = ssid.substring(1,ssid.length()-1);
			if(ssid!=null && ssid.contains(Const.WIFI_PREFIX)){
				gl_currSSID = ssid;
				if(!ssid.equals(StrTargetSSID)){
					isPreConnect = true;
				}
				mbCheckConnection=false;
				StartListenThread();
				mRetryCount = 0;
				mReScanCount = 0;
				if(Build.VERSION.SDK_INT < 21) {
					mWifiAdm.enableOtherNetwork(ssid);
				}
			}else{
				setView.setVisibility(View.VISIBLE);
				if(!StrTargetSSID.equals("iRearCamAP") && !StrTargetPWD.equals("iRearCamPWD")){
					ConnectText.setText("");
					RetryButton.setVisibility(View.INVISIBLE);
					mbCheckConnection=true;
					mRetryCount = 0;
					mReScanCount = 0;
					mhConnectDevice.postDelayed(rConnectDevice, 200);
				}else{
					ConnectText.setText("Please go to setting page to set WiFi");
				}
			}
			isDoConnect=true;
		}
		// Paired with the removeCallbacks in onPause; the watchdog first runs 1 s after resume.
		mhConnectDevice.postDelayed(checkHB, 1000);//1s
	}
	
	/**
	 * Stops the connect loop, forgets any already-joined camera network, stops all worker threads
	 * and removes the watchdog. StopListenThread can wait up to about 10 s per thread here.
	 */
	@Override
	public synchronized void onPause() {	
		Log.d("steven", "APP Life Cycle onPause ..." );
		super.onPause();
		appLog.write("onPause()".getBytes());
		mbCheckConnection=false;
		// The flag is cleared first so a run already executing or queued cannot reschedule itself.
		mhConnectDevice.removeCallbacks(rConnectDevice);		
		isPreConnect = false;
		gl_currSSID = "";
		StopListenThread();
		mhConnectDevice.removeCallbacks(checkHB);
	}
	
	@Override
	protected void onStop() {
		Log.d("steven", "APP Life Cycle onStop ..." );
		super.onStop();
		appLog.write("onStop()".getBytes());
		mbCheckConnection=false;
		appLog.write("onStop() WifiManager.reconnect()".getBytes());
		// Asks Wi-Fi to reconnect, and the state is set to STATE_APP_STOP so timeout messages
		// arriving afterwards do not restart the connect loop.
		mWifiManager.reconnect();
		miAPPState = STATE_APP_STOP;
		releaseWakeLock();
	}
	
	@Override
	protected void onDestroy() {
		Log.d("steven", "APP Life Cycle onDestroy ..." );
		super.onDestroy();
		appLog.write("onDestroy()".getBytes());	
		appLog.close();
	}
	

	/**
	 * Shows a CamAlertDialog whose OK button turns Wi-Fi on; isError is passed to the builder
	 * unchanged.
	 */
	private void showWiFiDialog(String title, String message, final boolean isError){
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(MainActivity.this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getString(android.R.string.ok),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					mWifiManager.setWifiEnabled(true);
				}
			});
		builder.setIsError(isError);
		builder.show();
	}
	
	/**
	 * Lets other threads send a bare message code to the main-thread handler; before
	 * CreateMessageHandler has run it does nothing.
	 */
	public void PostReconnect(int what) {
		Message message;
	
		if (mMsgHandler == null)
			return;
	
		Log.d("Message", "Listen Data:" + what);
		message = mMsgHandler.obtainMessage(what);
		mMsgHandler.sendMessage(message);
	}
	
	/**
	 * Same as PostReconnect, but carries the SSID as msg.obj, which the MSG_CUR_SSID case shows.
	 */
	public void PostSSID(int what, String ssid) {
		Message message;
	
		if (mMsgHandler == null)
			return;
	
		Log.d("Message", "Listen Data:" + what);		
		message = mMsgHandler.obtainMessage(what, ssid);		
		mMsgHandler.sendMessage(message);
	}

	/**
	 * True only when the current SSID contains ssid as a substring and the Wi-Fi NetworkInfo
	 * reports connected. Because of the substring test, a quoted value such as "\"CamX\"" matches
	 * CamX.
	 */
	private boolean isConnected(String ssid) 
    {
		
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean ret = false;

		String currentSSID = wifiManager.getConnectionInfo().getSSID();
		if( (currentSSID == null) || !currentSSID.contains(ssid))
		{
		}
		else if( !wifiInfo.isConnected())
		{
		}
		else
		{
			ret = true;
		}
		
		return ret; 
    }
    
    /**
     * Back marks the app as stopped by the user and finishes the activity. It returns false for
     * every key, so other keys keep their normal handling.
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) 
    {
    	if( keyCode == KeyEvent.KEYCODE_BACK )
    	{
    		miAPPState = APP_STOP_BY_MENUAL;
    		finish();
    	}
    	
    	return false;
    }
    
    /**
     * Starts, with mMsgHandler, each worker whose field is null or whose thread has died, so
     * calling it again leaves running threads alone. The snapshot command thread and the record
     * thread are not started here.
     */
    private boolean StartListenThread() 
	{
    	Log.d("ming", "StartListenThread : Enter ...");
    	appLog.write("StartListenThread()".getBytes());
		
		if(mRearCamSendHBThread == null||!mRearCamSendHBThread.isAlive()){
			appLog.write("Start Send HB".getBytes());
			// The heartbeat sender is given the camera's address, RearCam_IP.
			mRearCamSendHBThread  = new RearCamSendHBThread(mMsgHandler, false, RearCam_IP);
			mRearCamSendHBThread.setRunning(true);
			mRearCamSendHBThread.start();
		}
		if(mRearCamListerDataThread == null || !mRearCamListerDataThread.isAlive()){
			appLog.write("Start Listen Data".getBytes());
			mRearCamListerDataThread = new RearCamListenDataThread(mMsgHandler);
			mRearCamListerDataThread.setAppHandler(mMsgHandler);
			mRearCamListerDataThread.setRunning(true);
			mRearCamListerDataThread.start();
		}

		// A new audio listener resets the record and sound controls to stopped and muted, so the
		// UI matches a fresh thread.
		if(mRearCamListenAudioDataThread == null || !mRearCamListenAudioDataThread.isAlive()){
			mRearCamListenAudioDataThread = new RearCamListenAudioDataThread(mMsgHandler);
			mRearCamListenAudioDataThread.setAppHandler(mMsgHandler);
			mRearCamListenAudioDataThread.setRunning(true);
			recordView.setImageResource(R.drawable.sound_record);
			record = false;
			soundView.setImageResource(R.drawable.ic_sound_mute_land);
			sound = false;
			mRearCamListenAudioDataThread.start();
		}
		
		if(mRearCamListenSnapshotDataThread == null || !mRearCamListenSnapshotDataThread.isAlive()){
			mRearCamListenSnapshotDataThread = new RearCamListenSnapshotDataThread(mMsgHandler);
			mRearCamListenSnapshotDataThread.setAppHandler(mMsgHandler);
			mRearCamListenSnapshotDataThread.setRunning(true);
			mRearCamListenSnapshotDataThread.start();
		}
		
		if(mRearCamTwcThread == null || !mRearCamTwcThread.isAlive()){
			mRearCamTwcThread = new RearCamTWCCMDThread(mMsgHandler);
			mRearCamTwcThread.setRunning(true);
			mRearCamTwcThread.start();
		}
		
		return true;
	}

	/**
	 * Asks each existing worker to stop, waits for it with WaitForThreadStop and drops the
	 * reference, so the next StartListenThread creates new threads. Clearing isDoConnect lets
	 * onResume reconnect.
	 */
	private void StopListenThread() 
	{
		Log.d("Steven", "StopListenThread : Enter ...");
		appLog.write("StopListenThread()".getBytes());

		if (mRearCamListenAudioDataThread != null)
		{
			mRearCamListenAudioDataThread.setRunning(false);
			WaitForThreadStop(mRearCamListenAudioDataThread);
			mRearCamListenAudioDataThread = null;
			Log.d("Steven", "StopListenThread : mRearCamListenAudioDataThread AA ...");		
		}
		if(mRearCamSendHBThread  != null){
			appLog.write("Stop Send HB.".getBytes());
			mRearCamSendHBThread.setRunning(false);
			WaitForThreadStop(mRearCamSendHBThread);
			mRearCamSendHBThread = null;
			Log.d("Steven", "StopListenThread : mRearCamSendHBThread BB ...");
		}
		if(mRearCamListerDataThread != null){
			appLog.write("Stop Listen Data.".getBytes());
			mRearCamListerDataThread.setRunning(false);		
			WaitForThreadStop(mRearCamListerDataThread);
			mRearCamListerDataThread=null;
			Log.d("Steven", "StopListenThread : mRearCamListerDataThread CC ...");
		}
		if(mRearCamRecordThread != null)
		{
			mRearCamRecordThread.setRunning(false);
			WaitForThreadStop(mRearCamRecordThread);
			mRearCamRecordThread = null;
			Log.d("Steven", "StopListenThread : mRearCamRecordThread DD ...");
		}

		if(mRearCamSendSnapshotCMDThread != null){
			mRearCamSendSnapshotCMDThread.setRunning(false);
			WaitForThreadStop(mRearCamSendSnapshotCMDThread);
			mRearCamSendSnapshotCMDThread =null;
		}	

		if(mRearCamListenSnapshotDataThread != null){
			mRearCamListenSnapshotDataThread.setRunning(false);
			WaitForThreadStop(mRearCamListenSnapshotDataThread);
			mRearCamListenSnapshotDataThread =null;
		}
		if(mRearCamTwcThread != null){
			mRearCamTwcThread.setRunning(false);
			WaitForThreadStop(mRearCamTwcThread);
			mRearCamTwcThread =null;
		}
		isDoConnect = false;
		Log.d("Steven", "StopListenThread : finish ...");

	}

	/**
	 * Polls every 50 ms until the thread is no longer alive. It returns false after 201 polls,
	 * about 10 s, if the thread is still running, and the callers shown drop their reference
	 * either way.
	 */
	private boolean WaitForThreadStop(Thread myThread) {
        int nLoop = 0;
        while (true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!myThread.isAlive())
                return true;
            if (nLoop++ >= 200)
                return false;
        }
    }
    
	/**
	 * Opens DeviceListActivity for a result under ACTIVITY_TYPE_SETUP; the result is handled in
	 * onActivityResult.
	 */
	public void ShowSetting() 
	{   	
		Intent intent = new Intent(getApplicationContext(), DeviceListActivity.class);
		mbGetFirstImage = false;
		miAPPState = APP_BEGIN_SETUP;
		this.startActivityForResult(intent, ACTIVITY_TYPE_SETUP);
	}
	
	/**
	 * Opened in onCreate as "RearCamSetting"; onStart reads SSID, PASSWORD, CHANNEL and ENTYPE
	 * from it again.
	 */
	SharedPreferences settings=null ;
	
	/**
	 * Handles two results: request 123, the return from the app settings page, re-checks the first
	 * permission; ACTIVITY_TYPE_SETUP applies the network chosen on the setup screen. A null
	 * Intent is treated as a cancelled setup.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent info)
	{
		super.onActivityResult(requestCode, resultCode, info);
		

		// Only permissions[0], WRITE_EXTERNAL_STORAGE, decides whether the settings dialog is
		// shown again or dismissed.
		if (requestCode == 123 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this,permissions[0])!= PackageManager.PERMISSION_GRANTED) {
				showDialogTipUserGoToAppSettting();
			}else {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(MainActivity.this, "权限获取成功", Toast.LENGTH_SHORT).show();
			}
		}
		
		if(info == null)
		{
			Log.d("Setup", "Cancel Setup!!!");
			mbGetFirstImage = false;
			return;
		}
		miAPPState = APP_AFTER_SETUP;

		// With RESULT "PASSWORD", the new SSID, password and encryption type replace the in-memory
		// target and the connect loop restarts after 200 ms; they are not written to settings
		// here.
		String StrRet = info.getStringExtra("RESULT");
		if(requestCode == ACTIVITY_TYPE_SETUP && StrRet != null)
		{
			if(StrRet.equals("PASSWORD"))
			{
				StrTargetSSID = info.getStringExtra("SSID");				
				StrTargetPWD = info.getStringExtra("PASSWORD");				
				intTargetEntype = info.getIntExtra("ENTYPE", 0);				

				Log.d("Steven", String.format("Return %s, %d", StrTargetSSID, intTargetEntype));
				
				mbCheckConnection = true;				
				mhConnectDevice.removeCallbacks(rConnectDevice);
				mhConnectDevice.postDelayed(rConnectDevice, 200);
				
				// The length test only picks a log message; the connect attempt above does not
				// depend on it.
				if(StrTargetPWD.length()>=5){
					Log.d("Setup", "Set Password...");
				}else{
					Log.d("Setup", "Set NULL Password...");
				}

			}
			if(StrRet.equals("CHANNEL"))
				StrTargetChannel = info.getStringExtra("CHANNEL");				
		}
	}

	/**
	 * Takes a full wake lock only if none is held, so repeated onStart calls do not stack locks;
	 * releaseWakeLock nulls the field so the next start takes a new one.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass()
					.getCanonicalName());
			mWakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	/**
	 * Decodes one JPEG frame. A frame that decodes counts as a heartbeat and is shown, mirrored
	 * when isSwitchView is set; a frame that fails to decode is dropped without touching isGetHB.
	 */
	public void show(byte[] byteArray){
		Bitmap bmpout = BitmapFactory.decodeByteArray(byteArray, 0,byteArray.length,options);
		if(bmpout != null){
			isGetHB = true;
			if(isSwitchView){
				Bitmap bm = scaleBimap(true, bmpout);
				jpgView.setImageBitmap(bm);
			}else{
				jpgView.setImageBitmap(bmpout);
			}
		}
	}

	/**
	 * Writes the snapshot bytes as they are to a .jpg on a background thread, in a folder named
	 * yyyyMMdd under external storage /iRearCam/Picture, with a file named yyyy-MM-dd-HH-mm-ss.
	 * Both names come from one timestamp, so the file always lands in its own day's folder.
	 */
	public void SaveSnapShotToFile(final byte [] InputSnapshotBuffer) 
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Marks the command thread's snapshot flag so the next live frame stops that
				// thread and re-enables the snapshot button.
				if(mRearCamSendSnapshotCMDThread != null){
					mRearCamSendSnapshotCMDThread.setSnapshot(true);
					mfsnapshot = true;
				}
				// Save file.			
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd");
				Date date = new Date(System.currentTimeMillis());
				String date_folder = sDateFormat.format(date);
				sDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
				String date_file = sDateFormat.format(date);
				String  foldername = Environment.getExternalStorageDirectory().getAbsolutePath()+"/iRearCam/Picture/"+date_folder;
				String  filename = Environment.getExternalStorageDirectory().getAbsolutePath()+"/iRearCam/Picture/"+date_folder+"/"+date_file+".jpg";
				File Newfolder = new File(foldername);

				if(!Newfolder.exists())
				{
					Newfolder.mkdirs();
				}
				
				File file = new File(filename);
				try 
				{
		
					FileOutputStream fos = new FileOutputStream(file);
					try {
						fos.write(InputSnapshotBuffer);
						fos.flush();
					} finally {
						fos.close();
					}
				}
				catch(FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	
	/**
	 * Sends MSG_SET_BUTTON_ENABLE, so a background thread can re-enable the snapshot button on the
	 * handler's main thread.
	 */
	public void PostSetEnable() 
	{
		Message message = mMsgHandler.obtainMessage(RearCamMSG.MSG_SET_BUTTON_ENABLE);

		mMsgHandler.sendMessage(message);
	}
	
	/**
	 * Creates the main-thread handler that every worker thread reports to. Because it is built in
	 * onCreate, each case runs on the UI thread and may touch views directly.
	 */
	@SuppressLint("HandlerLeak")
	public void CreateMessageHandler() 
	{
		mMsgHandler = new Handler() 
		{
			
			@Override
			public void handleMessage(final Message msg) 
			{

				switch (msg.what)
				{
				// heartbeat received
				case RearCamMSG.MSG_GET_HEART_BIT:	
					isGetHB = true;
					break;

				case RearCamMSG.MSG_WIFI_LISTENHB_REC_FAIL:
					ConnectText.setText("ERR : 102");
					break;

				// JPEG frame received
				case RearCamMSG.MSG_GET_IMAGE_BUFFER:
					// Stopping the snapshot command thread can block for up to about 10 s in
					// WaitForThreadStop, so it runs off the UI thread and reports back through
					// PostSetEnable and runOnUiThread.
					new Thread(new Runnable() {
						@Override
						public void run() {

							if (mRearCamSendSnapshotCMDThread != null && mRearCamSendSnapshotCMDThread.getSnapshot()) {
								mRearCamSendSnapshotCMDThread.setRunning(false);
								WaitForThreadStop(mRearCamSendSnapshotCMDThread);
								mRearCamSendSnapshotCMDThread = null;
								PostSetEnable();
								MainActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(MainActivity.this, "Snapshot finish.", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}).start();

					// A live frame ends a snapshot, so the next snapshot message is saved again.
					snapshot_tmp = 0;
					byte[] compBuffer = msg.getData().getByteArray("JEPGBuffer");
					// The first frame seeds nowFPS with 30 so it is drawn before any rate has been
					// measured.
					if (!mbGetFirstImage) {
						mbGetFirstImage = true;
						miImageCount = 0;
						nowFPS = 30;
					}

					miImageCount++;
					now_time = System.currentTimeMillis();

					// The frame that makes the count 1 marks the start of a measuring window; the
					// rate is computed only once more than 1000 ms have passed since then.
					if (miImageCount == 1) {
						start_time = now_time;
					} else if ((now_time - start_time) > 1000) {

						// Integer arithmetic: 26 frames over 1250 ms give 25*1000/1250 = 20, while
						// 2 frames over 2500 ms give 1000/2500 = 0, which blanks the view. The
						// rate is capped at 30, and resetting the count makes the next frame start
						// a new window.
						nowFPS = ((miImageCount - 1) * 1000) / (now_time - start_time);
						if(nowFPS > 30){
							nowFPS = 30;
						}
						FPSText.setText("FPS=" + (int) nowFPS);
						tvFps.setText("FPS=" + (int) nowFPS);
						miImageCount = 0;
					}
					if ( nowFPS < MIN_FPS_FOR_DISPLAY)//如果目前FPS仍小於shown threshold則不顯示
					{
						jpgView.setImageBitmap(null);
						FPSText.setText("");
						tvFps.setText("");
						if(!StrTargetSSID.equals("iRearCamAP") && !StrTargetPWD.equals("iRearCamPWD")) {
							appLog.write("Show \"Connecting...\" => nowFPS < MIN_FPS_FOR_DISPLAY".getBytes());
							ConnectText.setText("Connecting...");
						}else{
							ConnectText.setText("Please go to setting page to set WiFi");
						}
						break;
					}
					{// FPS at or above MIN_FPS_FOR_DISPLAY
						show(compBuffer);
						ConnectText.setText("");
					}
					break;

				// data timeout
				case RearCamMSG.MSG_GET_IMAGE_FAIL:
				// Both cases tear down all workers and, unless the activity has stopped, show a
				// connecting message and restart the connect loop after 200 ms; StartListenThread
				// then runs again once the network is back.
				case RearCamMSG.MSG_GET_DATA_TIMEOUT:
					appLog.write("RearCamMSG.MSG_GET_DATA_TIMEOUT".getBytes());	
					StopListenThread();											
					jpgView.setImageBitmap(null);
					mbGetFirstImage = false;
					FPSText.setText("");
					tvFps.setText("");
					if(miAPPState != STATE_APP_STOP) 
					{
						if(!StrTargetSSID.equals("iRearCamAP") && !StrTargetPWD.equals("iRearCamPWD")) {
							appLog.write("Show \"Connecting...\" => miAPPState!= STATE_APP_STOP".getBytes());
							ConnectText.setText("Connecting...");
						}else{
							ConnectText.setText("Please go to setting page to set WiFi");
						}
						mbCheckConnection = true;
						mhConnectDevice.postDelayed(rConnectDevice, 200);
					}
					break;

				case RearCamMSG.MSG_WIFI_SET_PASSWORD_OK:
					mbGetFirstImage = false;
					break;

				case RearCamMSG.MSG_WIFI_SET_PASSWORD_FAIL:
					ConnectText.setText("Unable to connect: Cannot connect to camera, please try again.");
					mbGetFirstImage = false;
					break;

				// snapshot data received
				case RearCamMSG.MSG_GET_SNAPSHOT_BUFFER:
					
					// Only the message that brings snapshot_tmp to 1 is saved. A live frame (message 7)
					// resets the counter.
					snapshot_tmp++;
					if(snapshot_tmp == 1)
					{
						byte []Buffer = msg.getData().getByteArray("SnapshotBuffer");
						
						SaveSnapShotToFile(Buffer);
						snapshot = false;
					}
		
					break;
				case RearCamMSG.MSG_GET_RESOLUTION:

					// Stored as received; it is not read anywhere else in this class.
					resolutionBuffer = msg.getData().getByteArray("Resolution");					
					break;
				case RearCamMSG.MSG_SET_BUTTON_ENABLE:

					snapshotView.setEnabled(true);
					
					break;

				// Each port case passes the port the camera announced to the heartbeat sender, but
				// only while that thread is alive; a port that arrives with no running sender is
				// dropped.
				case RearCamMSG.MSG_SEND_VIDEO_PROT:
					int videoport = msg.getData().getInt("port");
					Log.d("ming", "MSG_SEND_VIDEO_PROT: "+videoport);
					if(mRearCamSendHBThread != null && mRearCamSendHBThread.isAlive()){
						mRearCamSendHBThread.setVideoPort(videoport);
					}

					break;

				case RearCamMSG.MSG_SEND_AUDIO1_PROT:
					int audio1port = msg.getData().getInt("port");
					Log.d("ming", "MSG_SEND_AUDIO1_PROT: "+audio1port);
					if(mRearCamSendHBThread != null && mRearCamSendHBThread.isAlive()){
						mRearCamSendHBThread.setAudio1Port(audio1port);
					}

					break;

				case RearCamMSG.MSG_SEND_AUDIO2_PROT:
					int audio2port = msg.getData().getInt("port");
					Log.d("ming", "MSG_SEND_AUDIO2_PROT: "+audio2port);
					if(mRearCamSendHBThread != null && mRearCamSendHBThread.isAlive()){
						mRearCamSendHBThread.setAudio2Port(audio2port);
					}

					break;

				case RearCamMSG.MSG_SEND_TXWAKEUP_PROT:
					int txwakeupport = msg.getData().getInt("port");
					Log.d("ming", "MSG_SEND_TXWAKEUP_PROT: "+txwakeupport);
					if(mRearCamSendHBThread != null && mRearCamSendHBThread.isAlive()){
						mRearCamSendHBThread.setTxWakeupPort(txwakeupport);
					}

					break;

				case RearCamMSG.MSG_SEND_RXWAKEUP_PROT:
					int rxwakeupport = msg.getData().getInt("port");
					Log.d("ming", "MSG_SEND_RXWAKEUP_PROT: "+rxwakeupport);
					if(mRearCamSendHBThread != null && mRearCamSendHBThread.isAlive()){
						mRearCamSendHBThread.setRxWakeupPort(rxwakeupport);
					}

					break;

				case RearCamMSG.MSG_SEND_CMD1_PROT:
					int cmd1port = msg.getData().getInt("port");
					Log.d("ming", "MSG_SEND_CMD1_PROT: "+cmd1port);
					if(mRearCamSendHBThread != null && mRearCamSendHBThread.isAlive()){
						mRearCamSendHBThread.setCmd1Port(cmd1port);
					}

					break;

				case RearCamMSG.MSG_SEND_CMD2_PROT:
					int cmd2port = msg.getData().getInt("port");
					Log.d("ming", "MSG_SEND_CMD2_PROT: "+cmd2port);
					if(mRearCamSendHBThread != null && mRearCamSendHBThread.isAlive()){
						mRearCamSendHBThread.setCmd2Port(cmd2port);
					}

					break;

					// send TWC command
					case RearCamMSG.MSG_TWC_CONNECT_SUCCESS:
						// The four-byte command is written on a new thread so the TWC socket write
						// does not run on the UI thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								byte[] cmd = new byte[4];
								cmd[0] = 0x02;
								cmd[1] = 0x02;
								cmd[2] = 0x30;
								cmd[3] = 0x30;
								if(mRearCamTwcThread != null)
									mRearCamTwcThread.writeTWCCmd(cmd);
							}
						}).start();
						break;
					// TWC data received: show firmware version
					case RearCamMSG.MSG_GET_TWC_DATA:
						MainActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Bytes 3, 4 and 5 form the version, the last two padded to two
								// digits: 1, 2 and 15 give 1.02.15.
								byte []byteArray = msg.getData().getByteArray("TWCData");
								String FwVersion = byteArray[3] + "." + String.format("%02d", byteArray[4]) + "." + String.format("%02d", byteArray[5]);
								FwVerText.setText("FW Version: "+FwVersion);
							}
						});
						break;
					case RearCamMSG.MSG_CUR_SSID:
						ConnectText.setText("SSID : " + msg.obj);
						break;
					case RearCamMSG.MSG_RECONNECT_WIFI:
						// Follows the same teardown and restart path as MSG_GET_DATA_TIMEOUT,
						// including the same log text.
						appLog.write("RearCamMSG.MSG_GET_DATA_TIMEOUT".getBytes());
						StopListenThread();
						jpgView.setImageBitmap(null);
						mbGetFirstImage = false;
						FPSText.setText("");
						tvFps.setText("");
						if(miAPPState != STATE_APP_STOP)
						{
							if(!StrTargetSSID.equals("iRearCamAP") && !StrTargetPWD.equals("iRearCamPWD")) {
								appLog.write("Show \"Connecting...\" => miAPPState!= STATE_APP_STOP".getBytes());
								ConnectText.setText("Connecting...");
							}else{
								ConnectText.setText("Please go to setting page to set WiFi");
							}
							mbCheckConnection = true;
							mhConnectDevice.postDelayed(rConnectDevice, 200);
						}
						break;
					case RearCamMSG.MSG_WIFI_SENDHB_CON_FAIL:
						ConnectText.setText("ERR : 301");
						break;
					case RearCamMSG.MSG_WIFI_SENDNHB_SEND_FAIL:
						ConnectText.setText("ERR : 302");
						break;
					default:
						break;
				}
			}
		};
	}

	/**
	 * Returns this package's versionName. A NameNotFoundException for the app's own package
	 * becomes an AssertionError.
	 */
	private String getVersion(){
		String version = null;
		PackageManager manager = this.getPackageManager();
		try{
			  PackageInfo info = manager.getPackageInfo( this.getPackageName(), 0);
			  version = info.versionName;
		}catch (PackageManager.NameNotFoundException e){
		  throw new AssertionError();
		}
		return version;
	}

	/**
	 * Checked together in onCreate, but only the first entry, WRITE_EXTERNAL_STORAGE, is examined
	 * when results arrive.
	 */
	private static final String[] permissions = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.CAPTURE_VIDEO_OUTPUT,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.CAMERA,
			Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
			Manifest.permission.CHANGE_CONFIGURATION,
	};

	/**
	 * Request code 321 is the one onRequestPermissionsResult matches.
	 */
	private void startRequestPermission() {
		ActivityCompat.requestPermissions(this, permissions, 321);
	}

	/**
	 * Looks only at the first grant result. If it was denied and the system will not show a
	 * rationale, the user is sent to the settings dialog; otherwise the permissions are requested
	 * again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 321) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (grantResults.length > 0) {
					if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
						if (!shouldShowRequestPermissionRationale(permissions[0])) {
							// 提示用户去应用设置界面手动开启权限
							showDialogTipUserGoToAppSettting();
						} else {
							showDialogTipUserRequestPermission();
						}
						Toast.makeText(MainActivity.this, "请允许权限开启", Toast.LENGTH_SHORT).show();


					} else {
						Toast.makeText(MainActivity.this, "权限获取成功", Toast.LENGTH_SHORT).show();

					}
				}
			}
		}
	}

	/**
	 * The dialog cannot be cancelled: one button opens the app's settings page, the other finishes
	 * the activity. It is kept in dialog so onActivityResult can dismiss it once permission is
	 * granted.
	 */
	private void showDialogTipUserGoToAppSettting() {

		dialog = new android.app.AlertDialog.Builder(this).setTitle("权限不可用")
				.setMessage("请在-应用设置-权限-中，手动开启权限")
				.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						goToAppSetting();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(MainActivity.this, "请允许权限开启", Toast.LENGTH_SHORT).show();

						finish();
					}
				}).setCancelable(false).show();
	}

	/**
	 * Opens this app's details page in system settings under request code 123, so onActivityResult
	 * re-checks the permission on return.
	 */
	private void goToAppSetting() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivityForResult(intent, 123);
	}

	/**
	 * Re-requests the permissions directly rather than showing a dialog.
	 */
	private void showDialogTipUserRequestPermission() {
		startRequestPermission();
	}
}
