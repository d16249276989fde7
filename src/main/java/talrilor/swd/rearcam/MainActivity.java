/*
 * Shows the live JPEG picture from a Wi-Fi rear camera and keeps reconnecting to the camera's
 * network. onStart and onResume compare the phone's current SSID with Const.WIFI_PREFIX and the
 * saved settings. If it matches, they start the worker threads through StartListenThread;
 * otherwise they post rConnectDevice, which retries every 500 ms until the target network is
 * connected. The worker threads post messages to mMsgHandler, whose handleMessage runs on the main
 * thread. It decodes and shows frames, measures FPS, records heartbeats, forwards port numbers to
 * the heartbeat thread, and on a timeout stops every thread and restarts the connect loop. checkHB
 * runs once a second between onResume and onPause and restarts that loop when neither frames nor
 * heartbeats arrive.
 */
package talrilor.swd.rearcam;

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
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldenia.rearcam.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

import com.android.AppLog;
import com.taldenia.rearcam.BitmapUtil;
import com.taldenia.rearcam.BrowserPicActivity;
import com.taldenia.rearcam.CamAlertDialog;
import com.taldenia.rearcam.ResizableImageView;
import com.taldenia.rearcam.WifiAdmin;
import com.wbm.sonix.Const;

public class MainActivity extends Activity{


    /**
     * Threshold compared against nowFPS in the image-buffer message; with the integer FPS
     * arithmetic there, a measured value of 0 is the only one that falls below it.
     */
    public final int MIN_FPS_FOR_DISPLAY = 1;

    /**
     * The product is computed in int arithmetic as 1,000,000,000, which still fits below the int
     * maximum of 2,147,483,647, and is then widened to long.
     */
    public static long FPS_MAX_INTERVAL = 1000000 * 1000;
    //APP Life Cycle onResume => APP Life Cycle onPause => APP Life Cycle onStop => APP Life Cycle onDestroy
    //APP Life Cycle onStart => APP Life Cycle onResume

    public final int STATE_APP_RESUME = 11;
    /**
     * Of these states, the message handler tests only STATE_APP_STOP, set in onStop, to avoid
     * restarting the connect loop once the activity is no longer visible.
     */
    public final int STATE_APP_PAUSE = 12;
    public final int STATE_APP_STOP = 13;
    public final int STATE_APP_FORCE_QUIT = 14;
    public final int APP_START_NORMAL = 0;
    public final int APP_BEGIN_SETUP = 1;
    public final int APP_AFTER_SETUP = 2;
    public final int APP_STOP_BY_DEVICE = 3;
    public final int APP_STOP_BY_MENUAL = 4;
    LinearLayout buttonLayoutView;
    RelativeLayout titleLayoutView;
    ImageView lineView;
    private ResizableImageView jpgView;
    TextView ConnectText;
    TextView FPSText;
    TextView tvFps;
    TextView AppVerText;
    TextView FwVerText;
    ImageView RetryButton;
    ImageView snapshotView;
    ImageView setView;
    AppLog appLog;

    ImageView recordView;
    ImageView soundView;
    ImageView bkView;


    //current app state
    public int miAPPState = APP_START_NORMAL;

    //for screen orientation change
    public final int MODE_PORTRAIT = 1;
    public final int MODE_LANDSCAPE = 0;

    /**
     * Request code for DeviceListActivity; onActivityResult takes the new SSID, password and
     * encryption type from the result only under this code.
     */
    public final int ACTIVITY_TYPE_SETUP = 1;

    //For first image
    boolean mbGetFirstImage;

    /**
     * Created in onCreate by CreateMessageHandler and handed to every worker thread; PostReconnect
     * and PostSSID drop their message while it is still null.
     */
    Handler mMsgHandler = null;

    /**
     * nowFPS, now_time, start_time and miImageCount form a window of just over one second, which
     * the image-buffer message uses to compute and show the frame rate.
     */
    private double nowFPS;
    double new_h;
    long now_time, start_time;
    int miImageCount;

    //for device orientation use
    int miCurrOrientation = -1;
    Display display;
    Intent Serviceintent=null;
    SharedPreferences settings;

    /**
     * The code treats SSID "iRearCamAP" or password "iRearCamPWD" as not configured and then shows
     * the prompt to open the settings page instead of connecting.
     */
    String StrTargetSSID = "iRearCamAP";
    String StrTargetPWD  = "iRearCamAPPWD";
    String StrTargetChannel  = "1";
    String StrStaticIP   = "192.168.0.5";
    /**
     * Encryption type handed to WifiAdmin.CreateWifiInfo when the target network is added; it is
     * read from the "ENTYPE" preference with default 0.
     */
    int intTargetEntype  = 0;

    /**
     * An inSampleSize of 1 makes every received JPEG decode at full resolution.
     */
    BitmapFactory.Options options;

    private PowerManager.WakeLock mWakeLock;
    /**
     * Kept so that onActivityResult can dismiss the permission dialog once the user has granted
     * storage permission in the system settings.
     */
    private AlertDialog dialog;

    //##############################################################################
    //##
    //##  RearCam Parameter.
    //##
    //##############################################################################
    private ImageView ivRadarLineView;
    ImageView ivSwitchView;


    boolean isRecording = false;
    boolean record = false;


    // for data listen thread.
    RearCamSendAudioDataThread mRearCamSendAudioDataThread = null;
    RearCamSendSnapshotCMDThread mRearCamSendSnapshotCMDThread = null;
    RearCamListenSnapshotDataThread mRearCamListenSnapshotDataThread = null;
    RearCamListenAudioDataThread mRearCamListenAudioDataThread = null;
    RearCamTWCCMDThread mRearCamTwcThread = null;
    /**
     * Gate for the rConnectDevice loop: the runnable returns at once while this is false, so
     * clearing it ends the loop even when a run is already posted.
     */
    boolean mbCheckConnection;
    RearCamSendHBThread mRearCamSendHBThread = null;
    RearCamListenDataThread mRearCamListerDataThread = null;
    boolean show_click = true;
    int view_mode;

    /**
     * Host address handed to the heartbeat thread when StartListenThread creates it.
     */
    public final String RearCam_IP = RearCamMSG.REARCAM_HOST;
    RearCamRecordThread mRearCamRecordThread = null;

    Handler mMessageHandler = null;

    boolean mfsnapshot = false;
    /**
     * Counts snapshot messages received since the last live frame; the snapshot case saves only
     * the message that brings it to 1.
     */
    int snapshot_tmp = 0;
    int audio_tmp = 0;
    boolean sound = true;
    boolean snapshot = false;
    /**
     * These handlers are created with the activity on the main thread, so rConnectDevice and
     * checkHB, both posted to mhConnectDevice, run on the UI thread and may touch views.
     */
    Handler mhConnectDevice = new Handler();
    Handler mhDisconnectDevice = new Handler();
    Handler mhEnabledAllNetwork = new Handler();
    List<ScanResult>     mScanWiFiList;
    List<String> mSSIDList;

    /**
     * Filled from the MSG_GET_RESOLUTION message and kept as raw bytes.
     */
    byte[] resolutionBuffer = null;

    boolean isEnableNetwork = false;

    boolean bIsConnecting = false;

    /**
     * Requested together under request code 321. The result callback and the return from the app
     * settings screen check only the first entry, WRITE_EXTERNAL_STORAGE.
     */
    private static final String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAPTURE_VIDEO_OUTPUT,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
            Manifest.permission.CHANGE_CONFIGURATION

    };
    Handler mhScanDeivce = new Handler();

    /**
     * Counts rConnectDevice attempts since the last reset. Every tenth attempt, starting with
     * attempt 0, adds or enables the network again, and the status text shows (count + 1) / 2.
     */
    int mRetryCount = 0;
    int mReScanCount = 0;
    /**
     * WifiAdmin wraps adding and enabling networks; WifiManager and ConnectivityManager are read
     * to find the current SSID and connection state.
     */
    WifiAdmin mWifiAdm = null;
    WifiManager mWifiManager = null;
    ConnectivityManager mConnManager = null;
    NetworkInfo mWifiInfo = null;
    /**
     * Camera SSID the phone was already on at start when it differs from the saved one; onPause
     * clears it.
     */
    String      gl_currSSID;
    /**
     * Set once onStart or onResume has run the connection logic, so the onResume that directly
     * follows onStart does not run it a second time; StopListenThread clears it, so the next
     * onResume reconnects.
     */
    boolean isDoConnect = false;
    /**
     * Set by a decoded frame or a heartbeat message and cleared by checkHB each second; a false
     * value at a check counts as one missed heartbeat.
     */
    boolean isGetHB = false;
    /**
     * True when the phone is on a network that contains the camera prefix but is not the saved
     * SSID. The connect loop then targets gl_currSSID and enables that network instead of adding
     * the saved one.
     */
    boolean isPreConnect = false;


    /**
     * Mirror the radar-line visibility and the horizontal-mirror mode toggled by the two image
     * buttons set up in onCreate.
     */
    boolean isShowRadarLine = true;
    boolean isSwitchView = false;

    /**
     * Wires the views and click listeners, requests missing runtime permissions, creates the
     * message handler and loads the saved camera network. If the phone is not on a camera network
     * and nothing is configured, it opens the setup screen.
     */
    @Override
    @SuppressLint("WifiManagerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        // If any single permission is missing, the whole list is requested again, and the answer
        // arrives in onRequestPermissionsResult with code 321.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasPermission = true;
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this,
                        permission) != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                }
            }
            if (!hasPermission) {
                startRequestPermission();
            }
        }
        // The log must exist before the first write below and before onStart, which writes to it
        // as well.
        appLog = new AppLog(this);
        tvTitle = findViewById(R.id.tv_title);
        llOptions = findViewById(R.id.bot_layout);
        appLog.write("onCreate()".getBytes());

        jpgView = findViewById(R.id.live_video);
        AppVerText=findViewById(R.id.text_app_version);
        FwVerText=findViewById(R.id.text_fw_version);
        AppVerText.setText("App Version: "+getVersion());

        FPSText = findViewById(R.id.common_title_FPS_text);
        tvFps = findViewById(R.id.tv_fps);
        ConnectText = findViewById(R.id.ConnectionState);

        snapshotView = findViewById(R.id.live_snapshot);
        snapshotView.setOnClickListener(SnapshotClickListener);

        // for setup cam ID and password.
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
                ivRadarLineView.setVisibility(isShowRadarLine ? View.VISIBLE : View.INVISIBLE);
            }
        });
        ivSwitchView = findViewById(R.id.iv_switch_view);
        ivSwitchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show() reads this flag for each decoded frame, so the mirroring takes effect
                // from the next frame on.
                isSwitchView = !isSwitchView;

            }
        });
        findViewById(R.id.iv_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, BrowserPicActivity.class));
            }
        });

        options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Must run before any worker thread starts, because StartListenThread hands mMsgHandler to
        // every thread it creates.
        CreateMessageHandler();

        miAPPState = APP_START_NORMAL;

        mWifiAdm = new WifiAdmin(getApplicationContext());
        mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        mConnManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiInfo = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Settings stored by the setup flow; each missing key falls back to the literal default
        // given here.
        settings  = getSharedPreferences("RearCamSetting", MODE_PRIVATE);
        StrTargetSSID     = settings.getString("SSID", "iRearCamAP");
        StrTargetPWD      = settings.getString("PASSWORD", "iRearCamPWD");
        StrTargetChannel  = settings.getString("CHANNEL", "1");
        intTargetEntype   = settings.getInt("ENTYPE", 0);
        StrStaticIP       = settings.getString("IPADDR",  "192.168.0.5");
        // Get the current ssid.
        String currSSID = mWifiManager.getConnectionInfo().getSSID();
        if (currSSID != null && currSSID.substring(0, 1).equals("\"") && currSSID.length() != 0)
            currSSID = currSSID.substring(1, (currSSID.length() - 1));

        // Not on a camera network: with the default SSID or password the user is sent straight to
        // the setup screen, otherwise the status text is cleared and onStart starts connecting.
        if (currSSID == null || !currSSID.contains(Const.WIFI_PREFIX))
        {
            if (StrTargetSSID.equals("iRearCamAP") || StrTargetPWD.equals("iRearCamPWD"))
            {

                ConnectText.setText("Please go to setting page to set WiFi");

                ShowSetting();
            }
            else
            {
                ConnectText.setText("");
            }
        }
        // Tapping the picture area hides or shows the title, the FPS text and the bottom button
        // bar together.
        findViewById(R.id.view_placeholder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (jpgView == null) return;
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
     * setScale(-1, 1) mirrors the image horizontally and createBitmap with filtering returns the
     * transformed bitmap; show() calls it only with true, when the switch view is on.
     */
    private Bitmap scaleBimap(boolean scaleX, Bitmap bitmap) {
        Bitmap bm = null;
        Matrix m = new Matrix();
        m.reset();
        if (scaleX) m.setScale(-1, 1);
        bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        return bm;
    }

    /**
     * Prepares a fresh connection each time the activity becomes visible. It clears the picture,
     * holds the screen on, reloads the saved target network, and then either starts the worker
     * threads or posts the connect loop.
     */
    @Override
    public synchronized void onStart()
    {
        Log.d("avery", "APP Life Cycle onStart ...");
        super.onStart();
        appLog.write("onStart()".getBytes());
        mbGetFirstImage = false;
        isEnableNetwork = false;
        jpgView.setImageBitmap(null);
        acquireWakeLock();

        //get current orientation
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int EbikeWidth = dm.widthPixels;
        int EbikeHeight = dm.heightPixels;
        // A wider-than-tall display counts as landscape; for example, 1080 x 1920 pixels gives
        // MODE_PORTRAIT and 1920 x 1080 gives the value 2.
        if (EbikeWidth < EbikeHeight )
        {
            miCurrOrientation = MODE_PORTRAIT;
        }
        else
        {
            miCurrOrientation = 2;
        }

        // With Wi-Fi off, a dialog appears whose OK button turns Wi-Fi on; the rest of onStart
        // still runs.
        if (!mWifiManager.isWifiEnabled())
        {
            showWiFiDialog(getString(R.string.device_scan_failure),
                    getString(R.string.please_open_wifi), true);
        }

        // Set target SSID/PASSWORD
        StrTargetSSID       = settings.getString("SSID"    , "iRearCamAP");
        StrTargetPWD        = settings.getString("PASSWORD", "iRearCamPWD");
        StrTargetChannel    = settings.getString("CHANNEL" , "1");
        intTargetEntype     = settings.getInt("ENTYPE", 0);

        // Set before the connection logic so that the onResume following this onStart skips its
        // own copy of the same steps.
        isDoConnect = true;
        // Get the current ssid.
        String currSSID     = mWifiManager.getConnectionInfo().getSSID();
        if (currSSID != null && currSSID.substring(0, 1).equals("\"") && currSSID.length() != 0)
            currSSID = currSSID.substring(1, (currSSID.length() - 1));
        // Already on a camera network: the threads start directly and the connect loop stays off,
        // and a differing SSID marks a pre-connected network for later reconnects.
        if (currSSID != null && currSSID.contains(Const.WIFI_PREFIX))
        {
            gl_currSSID = currSSID;
            if (!currSSID.equals(StrTargetSSID))
            {
                isPreConnect = true;
            }
            mbCheckConnection = false;
            StartListenThread();
            mRetryCount = 0;
            mReScanCount = 0;
            // On releases before Lollipop, WifiAdmin.enableOtherNetwork is called with the camera
            // SSID.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mWifiAdm.enableOtherNetwork(currSSID);
            }
        }
        else {
            setView.setVisibility(View.VISIBLE);
            // A configured network starts the connect loop 200 ms later with fresh retry counters;
            // the unconfigured defaults only show the setup prompt.
            if (!(StrTargetSSID.equals("iRearCamAP") || StrTargetPWD.equals("iRearCamPWD"))) {
                ConnectText.setText("");
                RetryButton.setVisibility(View.INVISIBLE);
                mbCheckConnection = true;
                mRetryCount = 0;
                mReScanCount = 0;
                mhConnectDevice.postDelayed(rConnectDevice, 200);

            } else {
                ConnectText.setText("Please go to setting page to set WiFi");
            }
        }
    }


    /**
     * Repeats onStart's connection logic only when isDoConnect is false, which happens after
     * onPause stopped the threads. Every call also starts the once-a-second heartbeat check.
     */
    @Override
    public synchronized void onResume()
    {
        Log.d("avery", "APP Life Cycle onResume ...");
        super.onResume();
        appLog.write("onResume()".getBytes());

        miAPPState = APP_START_NORMAL;

        if( isDoConnect == false)
        {
            Log.d("jordan","isDoConnect ...");
            String currSSID = mWifiManager.getConnectionInfo().getSSID();
            if (currSSID != null && currSSID.substring(0, 1).equals("\"") && currSSID.length() != 0)
                currSSID = currSSID.substring(1, (currSSID.length() - 1));

            if (currSSID != null && currSSID.contains(Const.WIFI_PREFIX))
            {
                gl_currSSID = currSSID;
                if (!currSSID.equals(StrTargetSSID))
                {
                    isPreConnect = true;
                }
                mbCheckConnection = false;
                StartListenThread();
                mRetryCount = 0;
                mReScanCount = 0;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mWifiAdm.enableOtherNetwork(currSSID);
                }
            }
            else {
                setView.setVisibility(View.VISIBLE);
                if (!(StrTargetSSID.equals("iRearCamAP") || StrTargetPWD.equals("iRearCamPWD"))) {
                    ConnectText.setText("");
                    RetryButton.setVisibility(View.INVISIBLE);
                    mbCheckConnection = true;
                    mRetryCount = 0;
                    mReScanCount = 0;
                    mhConnectDevice.postDelayed(rConnectDevice, 200);

                } else {
                    ConnectText.setText("Please go to setting page to set WiFi");
                }
            }
            isDoConnect = true;
        }
        // onPause removes this callback, so each resume-pause cycle runs one chain of checkHB.
        mhConnectDevice.postDelayed(checkHB,1000);

    }

    /**
     * Stops the connect loop and every worker thread while the activity is not in the foreground.
     */
    @Override
    public synchronized void onPause()
    {
        Log.d("avery", "APP Life Cycle onPause ...");
        super.onPause();
        appLog.write("onPause()".getBytes());

        mbCheckConnection = false;
        //stop connect device thread
        mhConnectDevice.removeCallbacks(rConnectDevice);

        isPreConnect = false;
        gl_currSSID = "";
        // Runs on the main thread and waits for each thread in turn, up to about 10 s per thread
        // through WaitForThreadStop.
        StopListenThread();
        mhConnectDevice.removeCallbacks(checkHB);
    }


    /**
     * Asks WifiManager to reconnect, marks the state STATE_APP_STOP so timeout messages no longer
     * restart the connect loop, and releases the screen wake lock.
     */
    @Override
    protected void onStop()
    {
        Log.d("avery", "APP Life Cycle onStop ...");
        super.onStop();
        appLog.write("onStop()".getBytes());

        mbCheckConnection = false;

        appLog.write("onStop() WifiManager.reconnect()".getBytes());
        mWifiManager.reconnect();

        miAPPState = STATE_APP_STOP;

        releaseWakeLock();
    }


    @Override
    protected void onDestroy()
    {
        Log.d("avery", "APP Life Cycle onDestroy ...");
        super.onDestroy();
        appLog.write("onDestroy()".getBytes());
        appLog.close();
    }

    /**
     * Shows a CamAlertDialog whose OK button switches Wi-Fi on; needStop is passed to the
     * builder's setIsError.
     */
    private void showWiFiDialog(String dialogTitle, String dialogMessage, boolean needStop) {
        CamAlertDialog.Builder WiFioDialog = new CamAlertDialog.Builder(this);
        WiFioDialog.setTitle(dialogTitle);
        WiFioDialog.setMessage(dialogMessage);
        WiFioDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mWifiManager.setWifiEnabled(true);
            }
        });
        WiFioDialog.setIsError(needStop);
        WiFioDialog.show();
    }


    /**
     * Posts a message whose what code is Data to the main-thread handler, so a worker thread can
     * trigger a reconnect case of handleMessage.
     */
    public void PostReconnect(int Data)
    {
        if (mMsgHandler == null) return;

        Log.d("Message", "Listen Data:" + Data);
        Message msg = mMsgHandler.obtainMessage(Data);
        mMsgHandler.sendMessage(msg);
    }

    /**
     * Like PostReconnect, but the SSID travels as msg.obj, which the MSG_CUR_SSID case shows in
     * the status text.
     */
    public void PostSSID(int Data , String ssid)
    {
        if (mMsgHandler == null) return;

        Log.d("Message", "Listen Data:" + Data);
        Message msg = mMsgHandler.obtainMessage(Data , ssid);
        mMsgHandler.sendMessage(msg);
    }
    /**
     * One connect attempt, run on the main thread through mhConnectDevice. The target is the
     * pre-connected SSID or the saved one. When it is connected the threads start and the loop
     * ends; otherwise the runnable posts itself again 500 ms later.
     */
    private Runnable rConnectDevice = new Runnable()
    {
        public void run()
        {
            String againConnectSSID = isPreConnect ? gl_currSSID : StrTargetSSID;
            if (!mbCheckConnection)
                return;
            Log.d("Connect" , "Enter Thread...");
            appLog.write("Run connect device thread.".getBytes());

            // already connected: start listening instead of adding the network
            if (isConnected(againConnectSSID))
            {
                mbCheckConnection = false;
                StartListenThread();
                mRetryCount         = 0;
                mReScanCount        = 0;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    mWifiAdm.enableOtherNetwork(againConnectSSID);
                }

            }
            else
            {
                // While not connected, the last picture and FPS text are cleared, so nothing stale
                // is shown.
                jpgView.setImageBitmap(null);
                FPSText.setText("");
                tvFps.setText("");
                // Counts 0, 10, 20 and so on pass, so with the 500 ms delay the network is added
                // or enabled again about every 5 s, not on every attempt.
                if (mRetryCount % 10 == 0)
                {
                    appLog.write(("APP connect wifi to "+StrTargetSSID+" ("+intTargetEntype+")").getBytes());
                    if (!isPreConnect)
                    {
                        appLog.write("rConnectDevice addNetwork".getBytes());
                        mWifiAdm.addNetwork(mWifiAdm.CreateWifiInfo(StrTargetSSID,StrTargetPWD,intTargetEntype,StrStaticIP) );
                    }
                    else
                    {
                        mWifiAdm.enableNework(gl_currSSID);
                    }
                }

                if (StrTargetSSID.equals("iRearCamAP") || StrTargetPWD.equals("iRearCamPWD")) {
                    ConnectText.setText("Please go to setting page to set WiFi");
                } else {
                    // The shown number rises by one every second attempt; for example, counts 0,
                    // 1, 2, 3 display 0, 1, 1, 2.
                    ConnectText.setText("Connecting..." + ((mRetryCount + 1) / 2));
                }
                mRetryCount++;

                // The loop keeps posting itself only while mbCheckConnection is set; onPause and a
                // successful connection clear it.
                if (mbCheckConnection) {
                    mhConnectDevice.postDelayed(rConnectDevice, 500);
                }
            }
        }
    };

    //force a reconnect after more than 7 one-second checks without a heartbeat
    int checkHBFailCount = 0;

    /**
     * For example: a frame sets isGetHB and the next tick clears it and resets the count; if eight
     * ticks then pass with no frame or heartbeat, the count reaches 8 at the eighth and the
     * connect loop restarts 500 ms later. Any pending loop run is removed first so only one loop
     * chain exists.
     */
    private Runnable checkHB = new Runnable() {
        @Override
        public void run() {
            if (!isGetHB) {
                checkHBFailCount++;
            } else {
                isGetHB = false;
                checkHBFailCount = 0;
            }
            if (checkHBFailCount > 7) {
                Log.d("jordan","checkHB connect");
                appLog.write("CheckHB connect".getBytes());
                mbCheckConnection = true;
                checkHBFailCount = 0;
                mhConnectDevice.removeCallbacks(rConnectDevice);
                mhConnectDevice.postDelayed(rConnectDevice, 500);
            }
            // The check reposts itself unconditionally, so only onPause's removeCallbacks ends it.
            mhConnectDevice.postDelayed(checkHB, 1000);
        }
    };

    /**
     * Uses a substring test, so the quoted SSID from WifiManager still matches, and any longer
     * SSID that contains the name matches too.
     */
    private boolean isConnected( String ssid ) {
        // check currently connection wifi SSID
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);


        String currentSSID = wifiManager.getConnectionInfo().getSSID();

        if (currentSSID != null && currentSSID.contains(ssid) && wifiInfo.isConnected()) {
            return true;
        }

        return false;
    }

    /**
     * Back marks a manual stop and finishes the activity; false is returned for every key, so the
     * key is not reported as consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            miAPPState = APP_STOP_BY_MENUAL;
            finish();
        }
        return false;
    }

    /**
     * Creates and starts each worker thread only when its field is null or the thread has died, so
     * repeated calls never run two copies. All threads report to mMsgHandler. Starting a new audio
     * thread also resets the record and sound buttons to off. The return value is always true.
     */
    private boolean StartListenThread()
    {
        Log.d("jordan", "StartListenThread : Enter ...");
        appLog.write("StartListenThread()".getBytes());

        if (mRearCamSendHBThread == null || !mRearCamSendHBThread.isAlive())
        {
            appLog.write("Start Send HB".getBytes());
            mRearCamSendHBThread = new RearCamSendHBThread(mMsgHandler,false,RearCam_IP);
            mRearCamSendHBThread.setRunning(true);
            mRearCamSendHBThread.start();
        }


        if (mRearCamListerDataThread == null || !mRearCamListerDataThread.isAlive())
        {
            appLog.write("Start Listen Data".getBytes());
            mRearCamListerDataThread = new RearCamListenDataThread(mMsgHandler);
            mRearCamListerDataThread.setAppHandler(mMsgHandler);
            mRearCamListerDataThread.setRunning(true);
            mRearCamListerDataThread.start();
        }

        if( mRearCamListenAudioDataThread == null || !mRearCamListenAudioDataThread.isAlive()) {
            mRearCamListenAudioDataThread = new RearCamListenAudioDataThread(mMsgHandler);
            mRearCamListenAudioDataThread.setAppHandler(mMsgHandler);
            mRearCamListenAudioDataThread.setRunning(true);

            recordView.setImageResource(R.drawable.sound_record);
            record = false;
            soundView.setImageResource(R.drawable.ic_sound_mute_land);
            sound = false;
            mRearCamListenAudioDataThread.start();
        }

        if( mRearCamListenSnapshotDataThread == null || !mRearCamListenSnapshotDataThread.isAlive())
        {
            mRearCamListenSnapshotDataThread = new RearCamListenSnapshotDataThread(mMsgHandler);
            mRearCamListenSnapshotDataThread.setAppHandler(mMsgHandler);
            mRearCamListenSnapshotDataThread.setRunning(true);
            mRearCamListenSnapshotDataThread.start();
        }

        if( mRearCamTwcThread == null || !mRearCamTwcThread.isAlive())
        {
            mRearCamTwcThread       = new RearCamTWCCMDThread(mMsgHandler);
            mRearCamTwcThread.setRunning(true);
            mRearCamTwcThread.start();
        }
        return true;
    }

    /**
     * Stops the threads one after another in a fixed order: audio, heartbeat, data, record,
     * snapshot command, snapshot listen, and the TWC command thread. Each field is nulled even
     * when its wait times out. Clearing isDoConnect makes the next onResume reconnect.
     */
    private void StopListenThread()
    {
        Log.d("Avery", "StopListenThread : Enter ...");
        appLog.write("StopListenThread()".getBytes());

        // STOP Listen Audio Thread
        if (mRearCamListenAudioDataThread != null)
        {
            mRearCamListenAudioDataThread.setRunning(false);
            WaitForThreadStop(mRearCamListenAudioDataThread);
            mRearCamListenAudioDataThread = null;
            Log.d("Avery", "StopListenThread : mRearCamListenAudioDataThread AA ...");
        }


        // STOP Send HB Thread
        if (mRearCamSendHBThread != null)
        {
            appLog.write("Stop Send HB.".getBytes());
            mRearCamSendHBThread.setRunning(false);
            WaitForThreadStop(mRearCamSendHBThread);
            mRearCamSendHBThread = null;
            Log.d("Avery", "StopListenThread : mRearCamSendHBThread BB ...");
        }

        // STOP Listen Data Thread
        if (mRearCamListerDataThread != null)
        {
            appLog.write("Stop Listen Data.".getBytes());
            mRearCamListerDataThread.setRunning(false);
            WaitForThreadStop(mRearCamListerDataThread);
            mRearCamListerDataThread = null;

            Log.d("Avery", "StopListenThread : mRearCamListerDataThread CC ...");
        }

        if( mRearCamRecordThread != null ) {
            mRearCamRecordThread.setRunning(false);
            WaitForThreadStop(mRearCamRecordThread);
            mRearCamRecordThread = null;

            Log.d("Avery", "StopListenThread : mRearCamRecordThread DD ...");
        }

        if( mRearCamSendSnapshotCMDThread != null ){
            mRearCamSendSnapshotCMDThread.setRunning(false);
            WaitForThreadStop(mRearCamSendSnapshotCMDThread);
            mRearCamSendSnapshotCMDThread = null;
        }

        if( mRearCamListenSnapshotDataThread != null ){
            mRearCamListenSnapshotDataThread.setRunning(false);
            WaitForThreadStop(mRearCamListenSnapshotDataThread);
            mRearCamListenSnapshotDataThread = null;
        }

        if(mRearCamTwcThread != null ){
            mRearCamTwcThread.setRunning(false);
            WaitForThreadStop(mRearCamTwcThread);
            mRearCamTwcThread = null;
        }

        isDoConnect = false;
        Log.d("Avery", "StopListenThread : finish ...");
    }

    /**
     * Polls the thread's liveness after each 50 ms sleep for at most 201 rounds, about 10 s. It
     * returns true as soon as the thread has ended and false on timeout; every caller here ignores
     * the result.
     */
    private boolean WaitForThreadStop(Thread tt)
    {
        for (int i = 0 ; i <= 200 ;i++)
        {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!tt.isAlive())
            {
               return true;
            }
        }
        return false;
    }

    /**
     * Opens DeviceListActivity for a result under ACTIVITY_TYPE_SETUP and marks the app as being
     * in setup.
     */
    public void ShowSetting()
    {
        Intent intent = new Intent(getApplicationContext(), DeviceListActivity.class);
        mbGetFirstImage = false;
        miAPPState = APP_BEGIN_SETUP;
        startActivityForResult(intent ,ACTIVITY_TYPE_SETUP);
    }

    /**
     * Handles two returns. Code 123 comes back from the system app settings and rechecks storage
     * permission. That return carries no data, so the null check below ends it, just as it does
     * for a cancelled setup. A setup result of "PASSWORD" replaces the target network and restarts
     * the connect loop, and "CHANNEL" only stores the channel.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (ContextCompat.
                        checkSelfPermission(this, permissions[0]) !=
                        PackageManager.PERMISSION_GRANTED) {
                    showDialogTipUserGoToAppSettting();
                } else {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(this, "Permission to succeed", Toast.LENGTH_SHORT).show();
                }
            }
        }
        if (data == null )
        {
            Log.d("Setup" , "Cancel Setup!!!");
            mbGetFirstImage = false;
            return;
        }

        miAPPState = APP_AFTER_SETUP;
        String strRet = "";
        strRet = data.getStringExtra("RESULT");
        if (requestCode == ACTIVITY_TYPE_SETUP )
        {
            if (strRet != null )
            {
                if (strRet.equals("PASSWORD"))
                {
                    StrTargetSSID = data.getStringExtra("SSID");
                    StrTargetPWD = data.getStringExtra("PASSWORD");
                    intTargetEntype = data.getIntExtra("ENTYPE",0);
                    Log.d("Avery" , String.format("Return %s, %d",StrTargetSSID ,intTargetEntype));
                    mbCheckConnection = true;
                    // Restarts the connect loop 200 ms after a successful setup, in place of one
                    // that is already pending.
                    mhConnectDevice.removeCallbacks(rConnectDevice);
                    mhConnectDevice.postDelayed(rConnectDevice, 200);

                    // The length test only selects the log message; both cases keep the new
                    // password.
                    if (StrTargetPWD.length() >= 5)
                        Log.d("Setup" , "Set Password...");
                    else
                        Log.d("Setup" , "Set NULL Password...");
                }

                // The channel is only kept in the field; nothing shown here uses it for
                // connecting.
                if (strRet.equals("CHANNEL"))
                    StrTargetChannel = data.getStringExtra("CHANNEL");
            }
        }
    }

    private TextView tvTitle;
    private LinearLayout llOptions;
    /**
     * Time format used to name the files saved by the snapshot button.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private boolean isHidenOtherView = false;
    /**
     * Saves what jpgView shows as a JPEG file. It works only while the status text is empty, which
     * happens while frames are being shown. The drawing cache is copied before it is disabled, so
     * the background thread still has a valid bitmap.
     */
    private OnClickListener SnapshotClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (jpgView == null) return;
            if (!TextUtils.isEmpty(ConnectText.getText().toString())) return;
            // The view is drawn here on the UI thread; only the saving runs on the thread.
            jpgView.setDrawingCacheEnabled(true);
            Bitmap cache = jpgView.getDrawingCache();
            final Bitmap bitmap = cache == null ? null : Bitmap.createBitmap(cache);
            jpgView.setDrawingCacheEnabled(false);
            if (bitmap == null) return;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The file goes to BitmapUtil's storage path, named with the df timestamp plus
                    // ".jpg"; a toast confirms only a successful save.
                    String savePath = BitmapUtil.getSDPath() + "/" + df.format(System.currentTimeMillis()) + ".jpg";
                    boolean result = BitmapUtil.saveBitmapToSDCard(bitmap, savePath);
                    if (result) {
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
    };

    /**
     * Toggles the audio output. The running audio thread gets flag 1 to play or 0 to mute, and the
     * icon and the sound field change even when no audio thread exists.
     */
    private OnClickListener SoundClickListener = new OnClickListener() {
        public void onClick(View v) {
            if( sound ) {
                if( mRearCamListenAudioDataThread != null ) {
                    mRearCamListenAudioDataThread.setSoundFlag(0);
                }

                soundView.setImageResource(R.drawable.ic_sound_mute_land);
                sound = false;
            } else {
                if( mRearCamListenAudioDataThread != null ) {
                    mRearCamListenAudioDataThread.setSoundFlag(1);
                }

                soundView.setImageResource(R.drawable.ic_sound_enable_land);
                sound = true;
            }
        }
    };

    /**
     * Toggles the record thread. Stopping it waits on the main thread through WaitForThreadStop,
     * and starting it creates a new thread each time.
     */
    private OnClickListener RecordClickListener = new OnClickListener() {
        public void onClick(View v) {
            if( record ) {
                Log.d("Avery" , "Close send audio thread ..");

                if( mRearCamRecordThread != null ) {
                    mRearCamRecordThread.setRunning(false);
                    WaitForThreadStop(mRearCamRecordThread);
                    mRearCamRecordThread = null;
                }

                recordView.setImageResource(R.drawable.sound_record);

                record = false;
            } else {
                Log.d("Avery" , "Open send audio thread ..");

                mRearCamRecordThread = new RearCamRecordThread(mMessageHandler);
                mRearCamRecordThread.setRunning(true);
                mRearCamRecordThread.start();

                recordView.setImageResource(R.drawable.sound_stop);

                record = true;
            }
        }
    };

    /**
     * Hides the retry button and restarts the connect loop 200 ms later.
     */
    private  OnClickListener RetryClickListener =new OnClickListener() {
        public void onClick(View v) {
            RetryButton.setVisibility (View.INVISIBLE);
            mbCheckConnection = true;
            mhConnectDevice.postDelayed(rConnectDevice, 200);
        }
    };

    private  OnClickListener SetSSIDClickListener =new OnClickListener() {
        public void onClick(View v) {
             ShowSetting();
        }
    };

    //keep the screen on while the preview is running
    private void acquireWakeLock() {
        // The lock is created and acquired only once; releaseWakeLock nulls the field, so the next
        // onStart takes a new lock. FULL_WAKE_LOCK keeps the screen on at full brightness.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
            mWakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        // Releases only a lock that is still held, and nulls the field so acquireWakeLock can
        // create a new one.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Decodes one JPEG frame. A null result, for example from incomplete data, leaves the previous
     * picture in place and does not count as a heartbeat. A good frame sets isGetHB and is
     * mirrored when the switch view is on.
     */
    public void show(byte[] buffer )
    {
        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length,options);
        if( bitmap != null ){
            isGetHB = true;
            if (isSwitchView) {
                bitmap = scaleBimap(true, bitmap);
            }
            jpgView.setImageBitmap(bitmap);
        }
    }

    /**
     * Writes the raw snapshot bytes on a background thread. The folder per day is named yyyyMMdd
     * under external storage, iRearCam/Picture, and the file is named yyyy-MM-dd-HH-mm-ss.jpg.
     * Failures are only printed.
     */
    public void SaveSnapShotToFile(final byte[] snapshotBuffer)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Marks the snapshot command thread as done, if one exists, so the next
                // image-buffer message stops it and re-enables the snapshot button.
                if (mRearCamSendSnapshotCMDThread != null) {
                    mRearCamSendSnapshotCMDThread.setSnapshot(true);
                    mfsnapshot = true;
                }

                // Get the Local Time.
                SimpleDateFormat formatter2  = new SimpleDateFormat("yyyyMMdd");

                Date          curDate  = new Date(System.currentTimeMillis());
                SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                String        strDir   = formatter2.format(curDate);
                String        strFileName = formatter1.format(curDate);
                File   file  = null;

                String      path = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/iRearCam/Picture/" + strDir;
                String      name = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/iRearCam/Picture/" + strDir + "/" + strFileName+ ".jpg";
                file = new File(path);
                // mkdirs creates the iRearCam and Picture parents as well, the first time a
                // snapshot is saved.
                if (!file.exists()) {
                    file.mkdirs();
                }

                File snapshot_file = new File(name);
                FileOutputStream fileWriter;

                try
                {
                    fileWriter = new FileOutputStream(snapshot_file);
                    try {
                        fileWriter.write(snapshotBuffer);
                        fileWriter.flush();
                    } finally {
                        fileWriter.close();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Called from a background thread; sending through the handler moves the button change onto
     * the main thread.
     */
    public void PostSetEnable()
    {
        Message msg = mMsgHandler.obtainMessage(RearCamMSG.MSG_SET_BUTTON_ENABLE);
        mMsgHandler.sendMessage(msg);
    }


    /**
     * The Handler is built without a Looper argument, so it binds to the thread that calls this
     * method. onCreate calls it on the main thread, so every case below may update views directly.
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
                    // These three failures share one recovery. All threads are stopped, the
                    // picture and FPS are cleared, and unless the activity is stopped the connect
                    // loop restarts 200 ms later with a status message.
                    case RearCamMSG.MSG_GET_IMAGE_FAIL:
                    case RearCamMSG.MSG_GET_DATA_TIMEOUT:
                    case RearCamMSG.MSG_RECONNECT_WIFI:

                        appLog.write("RearCamMSG.MSG_GET_DATA_TIMEOUT".getBytes());

                        StopListenThread();
                        jpgView.setImageBitmap(null);
                        mbGetFirstImage = false;
                        FPSText.setText("");
                        tvFps.setText("");

                        
                        if (miAPPState != STATE_APP_STOP)
                        {                        	
                        	
                        	if (StrTargetSSID.equals("iRearCamAP") || StrTargetPWD.equals("iRearCamPWD"))
                        	{
                                ConnectText.setText("Please go to setting page to set WiFi");
                          
                        	}
                        	else
                        	{
                        		appLog.write("Show \"Connecting...\" => miAPPState!= STATE_APP_STOP".getBytes());
                                ConnectText.setText("Connecting...");                         		
                        	}
                            
                            mbCheckConnection = true;
                            mhConnectDevice.postDelayed(rConnectDevice, 200);
                        }
                        break;
                    // Any heartbeat counts for checkHB, just like a decoded frame.
                    case RearCamMSG.MSG_GET_HEART_BIT:
                        isGetHB = true;
                        break;
                    case RearCamMSG.MSG_WIFI_SET_PASSWORD_OK:
                        mbGetFirstImage = false;
                        break;
                    case RearCamMSG.MSG_WIFI_SET_PASSWORD_FAIL:
                        ConnectText.setText("Unable to connect: Cannot connect to camera, please try again.");
                        mbGetFirstImage = false;
                        break;
                    // A live frame first lets a background thread end a finished snapshot command:
                    // it stops the thread, re-enables the snapshot button and shows a toast. The
                    // frame then goes through the FPS measurement before it is displayed.
                    case RearCamMSG.MSG_GET_IMAGE_BUFFER:
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (mRearCamSendSnapshotCMDThread != null) {
                                    if( mRearCamSendSnapshotCMDThread.getSnapshot() ){
                                        mRearCamSendSnapshotCMDThread.setRunning(false);
                                        WaitForThreadStop(mRearCamSendSnapshotCMDThread);
                                        mRearCamSendSnapshotCMDThread = null;

                                        PostSetEnable();

                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(MainActivity.this, "Snapshot finish.", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            }
                        }).start();

                        // A live frame ends a snapshot, so the next snapshot message is saved again.
                        snapshot_tmp = 0;
                        byte[] buffer = msg.getData().getByteArray("JEPGBuffer");

                        // The first frame after a connect starts a new window with nowFPS at 30,
                        // so frames show at once instead of waiting a full second for a
                        // measurement.
                        if( !mbGetFirstImage ){
                            mbGetFirstImage = true;
                            miImageCount = 0;
                            nowFPS = 30.00;
                        }

                        miImageCount++;
                        now_time = System.currentTimeMillis();
                        if ( miImageCount == 1)
                        {
                            start_time = now_time;
                        }
                        else
                        {
                            if ((now_time - start_time) > 1000)
                            {
                                // Long integer division truncates. For example, if the 25th frame
                                // arrives 1040 ms after the first, the result is (24 * 1000) /
                                // 1040 = 23, and any result above 30 is capped at 30.
                                nowFPS = (miImageCount - 1)*1000 / (now_time- start_time);
                                if( nowFPS > 30 ){
                                    nowFPS = 30;
                                }

                                FPSText.setText("FPS=" + (int)nowFPS);
                                tvFps.setText("FPS=" + (int)nowFPS);

                                // Resetting to 0 makes the next frame count 1, which becomes the
                                // start of the next window.
                                miImageCount = 0;
                            }
                        }

                        // For example, a second frame arriving 2000 ms after the first gives (1 *
                        // 1000) / 2000 = 0. The picture is then blanked and "Connecting..." is
                        // shown, even though the frame was received.
                        if (nowFPS < MIN_FPS_FOR_DISPLAY)
                        {
                            jpgView.setImageBitmap(null);
                            FPSText.setText("");
                            tvFps.setText("");
                            if (StrTargetSSID.equals("iRearCamAP") || StrTargetPWD.equals("iRearCamPWD"))
                            {
                                ConnectText.setText("Please go to setting page to set WiFi");
                            }
                            else
                            {
                                appLog.write("Show \"Connecting...\" => nowFPS < MIN_FPS_FOR_DISPLAY".getBytes());
                                ConnectText.setText("Connecting...");
                            }
                        }
                        else
                        {
                            show(buffer);
                            ConnectText.setText("");
                        }
                        break;
                    // The heartbeat failure messages only show a fixed error code; they do not
                    // stop threads or reconnect.
                    case RearCamMSG.MSG_WIFI_LISTENHB_REC_FAIL:
                        ConnectText.setText("ERR : 102");
                        break;
                    case RearCamMSG.MSG_WIFI_SENDNHB_SEND_FAIL:
                        ConnectText.setText("ERR : 302");
                        break;
                    case RearCamMSG.MSG_WIFI_SENDHB_CON_FAIL:
                        ConnectText.setText("ERR : 301");
                        break;

                    case RearCamMSG.MSG_CUR_SSID:
                        ConnectText.setText("SSID : " + msg.obj);
                        break;
                    // Each port message below forwards its port to the heartbeat thread only while
                    // that thread is alive; otherwise the port is dropped.
                    case RearCamMSG.MSG_GET_SNAPSHOT_BUFFER:
                        // Only the message that brings snapshot_tmp to 1 is saved. Later snapshot
                        // messages only increment the counter, until a live frame (message 7)
                        // resets it.
                        snapshot_tmp++;
                        if( snapshot_tmp == 1 ){
                            byte[] snapshotBuffer = msg.getData().getByteArray("SnapshotBuffer");
                            SaveSnapShotToFile(snapshotBuffer);
                            snapshot = false;
                        }
                        break;
                    case RearCamMSG.MSG_GET_RESOLUTION:
                        resolutionBuffer = msg.getData().getByteArray("Resolution");
                        break;
                    case RearCamMSG.MSG_SET_BUTTON_ENABLE:
                        snapshotView.setEnabled(true);
                        break;
                    case RearCamMSG.MSG_SEND_VIDEO_PROT: {
                        int port = msg.getData().getInt("port");
                        Log.d("jordan", "MSG_SEND_VIDEO_PROT: " + port);
                        if (mRearCamSendHBThread != null && mRearCamSendHBThread.isAlive()) {
                            mRearCamSendHBThread.setVideoPort(port);
                        }
                    }
                    break;
                    case RearCamMSG.MSG_SEND_AUDIO1_PROT: {
                        int port = msg.getData().getInt("port");
                        Log.d("jordan", "MSG_SEND_AUDIO1_PROT: " + port);
                        if (mRearCamSendHBThread != null && mRearCamSendHBThread.isAlive()) {
                            mRearCamSendHBThread.setAudio1Port(port);
                        }
                    }
                    break;
                    case RearCamMSG.MSG_SEND_AUDIO2_PROT: {
                        int port = msg.getData().getInt("port");
                        Log.d("jordan", "MSG_SEND_AUDIO2_PROT: " + port);
                        if (mRearCamSendHBThread != null && mRearCamSendHBThread.isAlive()) {
                            mRearCamSendHBThread.setAudio2Port(port);

                        }
                    }
                    break;
                    case RearCamMSG.MSG_SEND_TXWAKEUP_PROT: {
                        int port = msg.getData().getInt("port");
                        Log.d("jordan", "MSG_SEND_TXWAKEUP_PROT: " + port);
                        if (mRearCamSendHBThread != null && mRearCamSendHBThread.isAlive()) {
                            mRearCamSendHBThread.setTxWakeupPort(port);
                        }
                    }
                    break;
                    case RearCamMSG.MSG_SEND_RXWAKEUP_PROT: {
                        int port = msg.getData().getInt("port");
                        Log.d("jordan", "MSG_SEND_RXWAKEUP_PROT: " + port);
                        if (mRearCamSendHBThread != null && mRearCamSendHBThread.isAlive()) {
                            mRearCamSendHBThread.setRxWakeupPort(port);
                        }
                    }
                    break;
                    case RearCamMSG.MSG_SEND_CMD1_PROT: {
                        int port = msg.getData().getInt("port");
                        Log.d("jordan", "MSG_SEND_CMD1_PROT: " + port);
                        if (mRearCamSendHBThread != null && mRearCamSendHBThread.isAlive()) {
                            mRearCamSendHBThread.setCmd1Port(port);

                        }
                    }
                    break;
                    case RearCamMSG.MSG_SEND_CMD2_PROT: {
                        int port = msg.getData().getInt("port");
                        Log.d("jordan", "MSG_SEND_CMD2_PROT: " + port);
                        if (mRearCamSendHBThread != null && mRearCamSendHBThread.isAlive()) {
                            mRearCamSendHBThread.setCmd2Port(port);
                        }
                    }
                    break;
                    // Bytes 3, 4 and 5 of the packet form the firmware version, with the last two
                    // padded to two digits; for example, 1, 2 and 3 give "1.02.03".
                    case RearCamMSG.MSG_GET_TWC_DATA:{
                    runOnUiThread(new Runnable() {
                        public void run() {
                            byte[] TWC_packet = msg.getData().getByteArray("TWCData");

                            String FWversion = TWC_packet[3] + "." + String.format("%02d", TWC_packet[4]) + "." + String.format("%02d", TWC_packet[5]);
                            FwVerText.setText("FW Version: " + FWversion);
                        }
                    });
                }
                    break;
                    // After the TWC connection succeeds, a fixed four-byte command is written on a
                    // new thread, so the write does not run on the main thread.
                    case RearCamMSG.MSG_TWC_CONNECT_SUCCESS:{
                        new Thread(new Runnable() {
                            public void run() {
                                byte[] twcData = {2, 2, 48, 48};

                                if( mRearCamTwcThread != null ){
                                    mRearCamTwcThread.writeTWCCmd(twcData);
                                }
                            }
                        }).start();
                    }
                    break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Returns the app's versionName from its own package info; failing to find the app's own
     * package ends in an AssertionError.
     */
    private String getVersion() {
        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;
            return version;
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError();
        }
    }

    /**
     * Code 321 ties this request to the check in onRequestPermissionsResult.
     */
    private void startRequestPermission() {
        ActivityCompat.requestPermissions(this, permissions, 321);
    }

    /**
     * Looks only at the first result, WRITE_EXTERNAL_STORAGE. When it is denied and no rationale
     * should be shown, the settings dialog appears; otherwise the permissions are requested again.
     * A toast follows either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 321) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (grantResults.length > 0) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        if (!shouldShowRequestPermissionRationale(permissions[0])) {
                            showDialogTipUserGoToAppSettting();
                        } else {
                            showDialogTipUserRequestPermission();
                        }
                        Toast.makeText(this, "Please allow permission to open", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "Permission to succeed", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Non-cancelable dialog: the positive button opens the app's settings page and the negative
     * one shows a toast and finishes the activity.
     */
    private void showDialogTipUserGoToAppSettting() {
        dialog = new AlertDialog.Builder(this)
                .setTitle("权限不可用")
                .setMessage("请在-应用设置-权限-中，手动开启权限")
                .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToAppSetting();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(MainActivity.this, "Please allow permission to open", Toast.LENGTH_SHORT).show();
                        MainActivity.this.finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Opens the system page for this app under request code 123, so onActivityResult checks the
     * storage permission again on return.
     */
    private void goToAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 123);
    }

    /**
     * Asks for the whole permission list again through startRequestPermission.
     */
    private void showDialogTipUserRequestPermission() {
        startRequestPermission();
    }
}
