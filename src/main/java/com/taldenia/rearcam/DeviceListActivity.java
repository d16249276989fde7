/*
 * Lets the user pick a Wi-Fi network whose SSID starts with Const.WIFI_PREFIX, join it, and return
 * the joined SSID to the calling activity as the result. onCreate loads the saved SSID, password
 * and IP, binds the views, fills the spinner from the last scan results and registers a receiver
 * for Wi-Fi state, network state and scan broadcasts. The scan button registers a second receiver
 * and starts a scan; its results rebuild the shared scans and mStrings lists and the wifi list
 * adapter, and preselect the saved SSID. The next-step and confirm buttons check the selection and
 * the password length, then add a network configuration through WifiSupport. The activity finishes
 * on a CONNECTED broadcast for a prefixed SSID, directly after a successful add of an existing
 * configuration, or through the message handler on the password-check path.
 */
package com.taldenia.rearcam;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.wbm.sonix.Const;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Its fields are shared by the click listeners, both receivers and the runnables, all of which run
 * on the main thread.
 */
public class DeviceListActivity extends Activity {
    /**
     * Result code used only by the MSG_CHECK_PASSWORD_OK path; the connection paths finish with
     * result code 10001 instead.
     */
    public final int ACTIVITY_TYPE_SETUP = 1;

    private final static String TAG = "DeviceListActivity";
    SharedPreferences prefs;

    private Service service;
    /**
     * Set to 1 when a prefixed network connects while a row is selected and to 2 while connecting;
     * the shown code only writes it.
     */
    private int connectType = 0;//0 未连接 1成功

    public boolean isrefresh = false;


    private WifiAdmin wifiAdmin;
    private WifiManager wifiManager;


    ProgressDialog pDialog;

    private Spinner mSpinner;

    ListView wifi_list;
    TextView next_step;
    EditText password_input, static_ip, static_ip_input;
    ImageView mShowPasswordBtn;
    RelativeLayout next_step_layout;
    ImageView scan_wifi;

    //wifi扫描broadcastReceiver
    private WifiBroadcastReceiver wifiReceiver;

    /**
     * Null until the first scan-results broadcast builds it, so the next-step click does nothing
     * before a scan has finished.
     */
    protected ListAdapter mListAdapter;
    SimpleAdapter sa;
    /**
     * Last position reported by the spinner, or -1 before any selection; the confirm button reads
     * it as the index into mStrings.
     */
    private int contentPos = -1;

    /**
     * Reset to -1 when location is on at start or before a rescan, and set to the tapped row or
     * the spinner position.
     */
    private int gl_wifiConfigIndex = -1;
    int gl_connect_count;

    /**
     * Prefixed scan results in list order, so an index here matches the same row in the wifi list.
     * Each scan replaces this list with a new one rather than clearing it, and a new adapter is
     * built around it.
     */
    List<ScanResult> scans = new ArrayList<ScanResult>();

    /**
     * Backing list of the spinner adapter ad. It must be changed in place (clear, add) and never
     * reassigned, because ad keeps this same list object.
     */
    ArrayList<String> mStrings = new ArrayList<String>();
    private ArrayAdapter<String> ad;

    private Button btnConfirm;


    /**
     * Registered only inside scan() and unregistered by its own onReceive after the first results,
     * so it is registered only while a scan is pending.
     */
    private WifiReceiver receiverWifi = new WifiReceiver();
    private boolean isConnectDevice = false;
    private boolean isBinded = false;
    private boolean isScan = false;
    String device_name = "";
    /**
     * Counts rCheckPassword rounds: round 0 reconfigures the network, and the check gives up at 20
     * rounds, about 20 seconds at one round per 1000 ms.
     */
    int mRetryCount;
    Handler mhScanDeivce = new Handler();
    Handler mhCheckPassword = new Handler();

    SharedPreferences mSettings;
    Handler mMsgHandler = null;

    /**
     * The SSID, password and auth type being tried now; mLastStrSSID and mLastStrPassWord hold the
     * values saved under "RearCamSetting".
     */
    String mCurrStrSSID;
    String mCurrStrPassWord;
    String mLastStrSSID;
    String mLastStrPassWord;
    String mStaticIP;
    int miCurrAuthType;

    /**
     * Every SSID of the latest scan, prefixed or not, cleared and refilled per scan;
     * rCheckPassword uses it to disable all other networks.
     */
    List<String> ssidList = new ArrayList<>();

    /**
     * Index of the chosen network: into scans for the next-step button and into mStrings for the
     * confirm button. A value above -1 also lets the CONNECTED broadcast finish the activity.
     */
    private int selectedPosition=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("Steven", "Time ===> A");
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //直接设置全屏

        Log.d("Steven", "Time ===> B");
        setContentView(R.layout.activity_devicelist);

        wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
        wifiAdmin = new WifiAdmin(this);
        Log.d("Steven", "Time ===> C");


        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Separate from the default preferences in prefs: this file holds the last working SSID,
        // password, auth type and static IP.
        mSettings = getSharedPreferences("RearCamSetting", MODE_PRIVATE);
        // Each default is used when the key has not been saved yet, that is, before the first
        // successful password check.
        mLastStrSSID = mSettings.getString("SSID", "iRearCamAP");
        mLastStrPassWord = mSettings.getString("PASSWORD", "iRearCamPWD");
        mStaticIP = mSettings.getString("IPADDR", "192.168.0.5");
        Log.d("Steven", "Time ===> D");

        // The spinner must be looked up before findViewById(), which attaches the adapter and
        // listener to it.
        mSpinner = findViewById(R.id.spinner_device_list);


        // Order matters: findViewById() creates the adapter ad that registerPermission() notifies,
        // and CreateMessageHandler() must run before any PostMessage call dereferences
        // mMsgHandler.
        findViewById();
        CreateMessageHandler();
        registerPermission();

        Log.d("Steven", "Time ===> E");

        //注册WIFI连接监听
        wifiReceiver = new WifiBroadcastReceiver();

        IntentFilter filter = new IntentFilter();

        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        // Paired with the unregisterReceiver in onDestroy, so this receiver lives for the whole
        // life of the activity.
        registerReceiver(wifiReceiver, filter);

    }

    protected void onResume() {
        super.onResume();
    }

    @Override
    public synchronized void onStart() {
        Log.d("steven", "APP Life Cycle onStart ...");
        super.onStart();

        //判断GPS服务是否开启
        if (!GpsUtil.isOPen(DeviceListActivity.this)) {
            Toast.makeText(this, "请打开定位服务", Toast.LENGTH_SHORT).show();
            GpsUtil.openGPS(DeviceListActivity.this);
        } else {
            gl_wifiConfigIndex = -1;
            password_input.setText("");
        }


    }

    protected void onPause() {
        super.onPause();
        closeProgressDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // WifiAdmin is only asked to enable the networks while Wi-Fi is on.
        if (wifiManager.isWifiEnabled()) {
            wifiAdmin.enableAllnetwork();
        }
        // Drops any pending post of rScanDeivce so it cannot run after the activity stops.
        mhScanDeivce.removeCallbacks(rScanDeivce);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        mStrings.clear();
        // Wrapped in try because receiverWifi may already have unregistered itself after its scan,
        // and unregistering a receiver that is not registered throws.
        if (receiverWifi != null) {
            try {
                unregisterReceiver(receiverWifi);
            } catch (Exception e) {

            }
        }
        // Not guarded, since wifiReceiver is always registered in onCreate.
        unregisterReceiver(wifiReceiver);
    }

    private void findViewById() {
        TextView welcom_text = findViewById(R.id.welcom_text);
        wifi_list = findViewById(R.id.wifi_list);
        scan_wifi = findViewById(R.id.scan_wifi);
        next_step = findViewById(R.id.next_step);

        // An empty DEVICE_SSID in the default preferences selects the first-use welcome and next
        // texts; any saved value selects the settings texts.
        device_name = prefs.getString("DEVICE_SSID", "");
        if (device_name.equals("")) {
            welcom_text.setText(getString(R.string.welcome_to_use_smarp_cam));
            next_step.setText(getString(R.string.next));
        } else {
            welcom_text.setText(getString(R.string.setting_connect_device));
            next_step.setText(getString(R.string.setting_title));
        }

        password_input = findViewById(R.id.password_input);
        static_ip = findViewById(R.id.static_ip);
        static_ip_input = findViewById(R.id.static_ip_input);
        // The static IP field is shown read-only; mStaticIP comes from the saved settings only.
        static_ip.setEnabled(false);
        next_step_layout = findViewById(R.id.next_step_layout);

        mShowPasswordBtn = findViewById(R.id.show_password_btn);
        mShowPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePassword(password_input, mShowPasswordBtn);
            }
        });

        next_step_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // No scan has produced results yet, so there is nothing to pick.
                if( mListAdapter == null )
                    return;
                try {
                    // The row recorded by the item click or by the preselection of the saved SSID
                    // after a scan.
                    selectedPosition = mListAdapter.getConnectPosition();
                }catch(Exception ex )
                {}
                Log.d("Steven", "Get Position : " + selectedPosition + " " + scans.size());
                // A negative position means no row was tapped and the saved SSID was not among the
                // scan results.
                if( selectedPosition < 0 ) {
                    Log.d("Steven", "Get Position err 1");
                    Toast.makeText(DeviceListActivity.this, "Please select wifi.", Toast.LENGTH_SHORT).show();
                    return;
                }

                ScanResult item = (ScanResult) mListAdapter.getItem(selectedPosition);
                if (selectedPosition >= scans.size()) {
                    Log.d("Steven", "Get Position err 2");
                    Toast.makeText(DeviceListActivity.this, "Please select wifi...", Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.d("Steven", "Get Position AA : " + selectedPosition + " " + scans.size());

                gl_connect_count = 0;
                // The auth type comes from the capability string with "[ESS]" removed; for
                // example, "[WPA2-PSK-CCMP][ESS]" becomes "[WPA2-PSK-CCMP]", which getAuth maps to
                // 3.
                miCurrAuthType = getAuth(scans.get(selectedPosition).capabilities.replace("[ESS]", ""));
                mCurrStrPassWord = password_input.getText().toString();

                // Only an empty password or one of exactly 5 characters passes; "abcde" is
                // accepted and "abcdef" is rejected with a toast.
                if (mCurrStrPassWord.length() == 0 || mCurrStrPassWord.length() == 5)
                {
                } else {
                    Toast.makeText(DeviceListActivity.this, "Password length invalid.", Toast.LENGTH_SHORT).show();
                    return;
                }
                //下一步
                mCurrStrSSID = scans.get(selectedPosition).SSID;

                Log.d("steven", String.format("We Select %s, %d", mCurrStrSSID, miCurrAuthType));

                // The dialog stays up until a receiver or onPause closes it; finishing after a
                // successful connection also runs onPause.
                openProgressDialog(getString(R.string.check_password), getString(R.string.please_wait));
                // Looks up a configuration already saved for this SSID so it is reused instead of
                // being created again.
                WifiConfiguration wifiConfiguration = WifiSupport.isExsits(mCurrStrSSID, DeviceListActivity.this);
                // When no saved configuration exists for the SSID, one is created and added: open
                // without a password, else WEP with the typed one. Success is then awaited through
                // the NETWORK_STATE_CHANGED broadcast.
                if( wifiConfiguration == null) {
                    WifiConfiguration cfg = WifiSupport.createWifiConfig(mCurrStrSSID, mCurrStrPassWord, WifiSupport.cipherFor(mCurrStrPassWord));
                    WifiSupport.addNetWork(cfg, DeviceListActivity.this);
                }else{
                    WifiSupport.addNetWork(wifiConfiguration, DeviceListActivity.this);
                }
            }
        });

        scan_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //判断GPS服务是否开启
                if (!GpsUtil.isOPen(DeviceListActivity.this)) {
                    Toast.makeText(DeviceListActivity.this, "请打开定位服务", Toast.LENGTH_SHORT).show();
                    GpsUtil.openGPS(DeviceListActivity.this);
                } else {
                    gl_wifiConfigIndex = -1;
                    password_input.setText("");
                    scan();
                }
            }
        });

        wifi_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("Steven", "Get Position From Item Click !!" + position);
                // Called on every row tap, before the tapped row is recorded as the chosen one.
                wifiAdmin.enableAllnetwork();
                ImageView is_connect = view.findViewById(R.id.is_connect);
                // The adapter shows the check icon only on connectPosition, so the notify call
                // redraws every row and hides the previous check.
                mListAdapter.setConnectPosition(position);
                is_connect.setVisibility(View.VISIBLE);
                mListAdapter.notifyDataSetChanged();
                gl_wifiConfigIndex = position;
            }
        });

        ad = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mStrings);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(ad);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // An empty spinner list on selection triggers another attempt to fill it from the
                // last scan results, provided location is on.
                if (mStrings.isEmpty()) {
                    //判断GPS服务是否开启
                    if (!GpsUtil.isOPen(DeviceListActivity.this)) {
                        Toast.makeText(DeviceListActivity.this, "请打开定位服务", Toast.LENGTH_SHORT).show();
                        GpsUtil.openGPS(DeviceListActivity.this);
                        return;
                    } else {
                        gl_wifiConfigIndex = -1;
                        registerPermission();
                        password_input.setText("");
                    }
                }

                wifiAdmin.enableAllnetwork();
                // Both indexes follow the spinner, and the confirm button reads contentPos.
                contentPos = position;
                gl_wifiConfigIndex = position;
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        btnConfirm = findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The confirm button uses the spinner position, so its bounds check is against
                // mStrings rather than scans.
                selectedPosition = contentPos;
                Log.d("Steven", "Get Position : " + selectedPosition + " " + scans.size());
                if( selectedPosition < 0 ) {
                    Log.d("Steven", "Get Position err 1");
                    Toast.makeText(DeviceListActivity.this, "Please select wifi.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (selectedPosition >= mStrings.size()) {
                    Toast.makeText(DeviceListActivity.this, "Please select wifi...!!!!", Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.d("Steven", "Get Position AA : " + selectedPosition + " " + scans.size());

                gl_connect_count = 0;

                // Same password rule as the next-step button: empty or exactly 5 characters.
                mCurrStrPassWord = password_input.getText().toString();

                if (mCurrStrPassWord.length() == 0 || mCurrStrPassWord.length() == 5)
                {
                } else {
                    Toast.makeText(DeviceListActivity.this, "Password length invalid.", Toast.LENGTH_SHORT).show();
                    return;
                }
                //下一步
                mCurrStrSSID = mStrings.get(selectedPosition);

                // miCurrAuthType is not computed on this path, so it logs the value left by an
                // earlier next-step click, or 0.
                Log.d("steven", String.format("We Select %s, %d", mCurrStrSSID, miCurrAuthType));

                openProgressDialog(getString(R.string.check_password), getString(R.string.please_wait));

                WifiConfiguration wifiConfiguration = WifiSupport.isExsits(mCurrStrSSID,DeviceListActivity.this);
                // A new configuration waits for the CONNECTED broadcast, while an existing one
                // finishes here at once when addNetWork reports true.
                if( wifiConfiguration == null) {
                    WifiConfiguration cfg = WifiSupport.createWifiConfig(mCurrStrSSID, mCurrStrPassWord, WifiSupport.cipherFor(mCurrStrPassWord));
                    WifiSupport.addNetWork(cfg, DeviceListActivity.this);

                }else{
                    boolean result = WifiSupport.addNetWork(wifiConfiguration, DeviceListActivity.this);
                    if(result){
                        closeProgressDialog();
                        Toast.makeText(DeviceListActivity.this, "Wifi connection success", Toast.LENGTH_SHORT).show();
                        // Same result code and extras as the broadcast path, but the SSID comes
                        // from the saved configuration.
                        setResult(10001, new Intent().putExtra("SSID", wifiConfiguration.SSID).putExtra("PASSWORD", ""));
                        finish();
                    }
                }
            }
        });
    }

    private void registerPermission()
    {
        // From Android 6 on, coarse location is requested at runtime with request code 4001; once
        // granted, or on older versions, the list is filled directly from the last scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 4001);
            }
            else
            {
                List<ScanResult> results = WifiSupport.getWifiScanResult(this);
                // The deduplicated results are filtered to non-empty SSIDs that start with the
                // prefix.
                List<ScanResult> noSamScan= WifiSupport.noSameName(results);
                for(ScanResult scanResult :noSamScan){
                    if(TextUtils.isEmpty(scanResult.SSID) || !scanResult.SSID.startsWith(Const.WIFI_PREFIX)) {
                    }else {
                        // mStrings is not cleared here, so this check keeps repeated calls from
                        // adding the same SSID twice.
                        if(!mStrings.contains(scanResult.SSID)) {
                            mStrings.add(scanResult.SSID);
                        }
                    }
                }

                // The spinner is only redrawn when at least one prefixed SSID was found.
                if( !mStrings.isEmpty()) {
                    ad.notifyDataSetChanged();
                }
            }
        }
        else
        {
            List<ScanResult> results = WifiSupport.getWifiScanResult(this);
            List<ScanResult> noSamScan= WifiSupport.noSameName(results);
            for(ScanResult scanResult :noSamScan){
                if(TextUtils.isEmpty(scanResult.SSID) || !scanResult.SSID.startsWith(Const.WIFI_PREFIX)) {
                }else {
                    if(!mStrings.contains(scanResult.SSID))
                        mStrings.add(scanResult.SSID);
                }
            }
            if( !mStrings.isEmpty()) {
                ad.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 4001 is the one sent by registerPermission; the list is filled whether or
        // not the permission was granted.
        switch (requestCode){
            case 4001:
                List<ScanResult> results = WifiSupport.getWifiScanResult(this);
                List<ScanResult> noSamScan= WifiSupport.noSameName(results);
                for(ScanResult scanResult :noSamScan){
                    if(TextUtils.isEmpty(scanResult.SSID) || !scanResult.SSID.startsWith(Const.WIFI_PREFIX)) {
                    }else {
                        if(!mStrings.contains(scanResult.SSID)) {
                            mStrings.add(scanResult.SSID);
                        }
                    }
                }
                if(!mStrings.isEmpty()) {
                    ad.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Registered for the whole life of the activity; it finishes the activity once the chosen
     * network connects.
     */
    public class WifiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                //这个监听wifi的打开与关闭，与wifi的连接无关



                int wifiState = intent
                        .getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);

                switch (wifiState) {

                    case WifiManager.WIFI_STATE_DISABLING:

                        Log.d(TAG, "正在关闭");
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        Log.d(TAG, "已经关闭");
                        // Wi-Fi being switched off is the only state change the user is told
                        // about.
                        final Toast toast = Toast.makeText(DeviceListActivity.this,
                                "WIFI处于关闭状态",
                                Toast.LENGTH_SHORT);
                        toast.show();

                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        Log.d(TAG, "正在打开");

                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        Log.d(TAG, "已经打开");


                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        Log.d(TAG, "未知状态");
                        break;

                }
            }else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                //这个监听wifi的连接状态即是否连上了一个有效无线路由
                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                //获取联网状态的NetWorkInfo对象
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                Log.d(TAG, "--NetworkInfo--" + networkInfo.toString());
                //获取的State对象则代表着连接成功与否等状态
                NetworkInfo.State state = networkInfo.getState();
                if (NetworkInfo.State.DISCONNECTED == state) {

                    Log.d(TAG, "wifi没连接上");


                } else if (NetworkInfo.State.CONNECTED == state) {

                    Log.d(TAG, "Wifi connection success" + "\t" + selectedPosition);

                    WifiInfo connectedWifiInfo = WifiSupport.getConnectedWifiInfo(DeviceListActivity.this);
                    Log.e(TAG, connectedWifiInfo.getSSID());
                    // contains is used rather than startsWith because WifiInfo.getSSID returns a
                    // UTF-8 name wrapped in double quotes.
                    if (connectedWifiInfo.getSSID().contains(Const.WIFI_PREFIX)) {
                        // A scan with prefixed results sets selectedPosition to 0, so after any
                        // such scan a connection to a prefixed network finishes the activity even
                        // without a tap.
                        if( selectedPosition > -1){
                            //connect suc!!
                            connectType = 1;

                            Toast.makeText(DeviceListActivity.this, "Wifi connection success", Toast.LENGTH_SHORT).show();
                            // finish runs 500 ms later on the main-thread handler, with the
                            // connected SSID and an empty password as the result extras.
                            mMsgHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent();
                                    intent.putExtra("SSID", connectedWifiInfo.getSSID());
                                    intent.putExtra("PASSWORD", "");
                                    DeviceListActivity.this.setResult(10001, intent);
                                    finish();
                                }
                            }, 500);
                        }
                    }
                } else if (NetworkInfo.State.CONNECTING == state) {

                    Log.d(TAG, "wifi正在连接");
                    connectType = 2;

                }
            }else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                Log.d(TAG, "网络列表变化了");
            }
        }

    }


    /**
     * Draws one row per ScanResult with its SSID and a check icon on connectPosition alone.
     */
    private class ListAdapter extends BaseAdapter {
        /**
         * Keeps its own reference to the list given at construction, so replacing the activity's
         * scans field does not change an adapter that already exists.
         */
        private List<ScanResult> scans;
        private LayoutInflater inflater;
        private int mIndex = -1;
        /**
         * -1 means no row shows the check; it is set from a row tap or from the preselection of
         * the saved SSID.
         */
        int connectPosition = -1;

        public void setConnectPosition(int connectPosition) {
            this.connectPosition = connectPosition;
        }

        public int getConnectPosition(){
            return connectPosition;
        }

        public ListAdapter(List<ScanResult> scans, Context context) {
            this.scans = scans;
            this.inflater = LayoutInflater.from(context);
        }


        public ListAdapter(List<ScanResult> scans, Context context, int index) {
            this(scans, context);
            this.mIndex = index;
            // Resets the check so every adapter built from a new scan starts with nothing
            // selected.
            connectPosition = -1;
        }

        @Override
        public int getCount() {
            return scans.size();
        }

        @Override
        public Object getItem(int position) {
            return scans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImgView imgView = null;
            // Recycled rows reuse the holder stored in the tag instead of searching the views
            // again.
            if (convertView == null) {
                imgView = new ImgView();
                convertView = inflater.inflate(R.layout.item_wifi_list, null);
                imgView.tv = (TextView) convertView
                        .findViewById(R.id.wifi_name);
                imgView.iv = (ImageView) convertView
                        .findViewById(R.id.is_connect);
                convertView.setTag(imgView);
            } else {
                imgView = (ImgView) convertView.getTag();
            }

            // Visibility is set in both branches because a recycled row keeps the state of the row
            // it showed before.
            if( connectPosition == position){
                Log.d("Steven", String.format("GetView %d, %d", connectPosition, position));
                imgView.iv.setVisibility(View.VISIBLE);

            }else{
                Log.d("Steven", String.format("GetView AA %d, %d", connectPosition, position));
                imgView.iv.setVisibility(View.INVISIBLE);
            }
            imgView.tv.setText(scans.get(position).SSID);
            return convertView;
        }

        class ImgView {
            TextView tv;
            ImageView iv;
        }

    }


    /**
     * Returns the current scan results without empty SSIDs, keeping only the first entry for each
     * SSID and capability pair. For example, two "Cam [WPA2-PSK]" results collapse into one, while
     * the same SSID with "[WEP]" is kept separately. A null or empty scan list gives an empty
     * list.
     */
    public List<ScanResult> getWifiList() {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> wifiList = wifi.getScanResults();// 得到搜索到的wifi节点

        List<ScanResult> wifiConfigure = new ArrayList<ScanResult>();
        if (wifiList != null && wifiList.size() > 0) {
            // 过滤相同名字的wifi
            HashMap<String, Integer> signalStrength = new HashMap<String, Integer>();
            for (int i = 0; i < wifiList.size(); i++) {
                ScanResult wifi_SignalStrength = wifiList.get(i);
                if (!wifi_SignalStrength.SSID.isEmpty()) {
                    // Keying on SSID plus capabilities lets networks with the same name but
                    // different security stay apart; only the keys of the map are read.
                    String key = wifi_SignalStrength.SSID + " " + wifi_SignalStrength.capabilities;
                    if (!signalStrength.containsKey(key)) {
                        signalStrength.put(key, i);
                        wifiConfigure.add(wifi_SignalStrength);
                    }
                }
            }
        }
        return wifiConfigure;
    }

    private void scan() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered again on every scan, since the receiver unregisters itself after delivering
        // results.
        registerReceiver(receiverWifi, intentFilter);
        // 打开wifi
        if (!wifiManager.isWifiEnabled()) {
            // Wi-Fi is switched on first because a scan needs the radio on; the toast tells the
            // user that this happened.
            wifiManager.setWifiEnabled(true);
            Toast.makeText(DeviceListActivity.this, getString(R.string.open_wifi), Toast.LENGTH_SHORT).show();
        }

        // 开始扫描
        wifiManager.startScan();
        isScan = true;
        // 显示对话框
        openProgressDialog(getString(R.string.scan_wifi), getString(R.string.please_wait));
    }




    /**
     * Only logs; onStop removes any pending post of it.
     */
    private Runnable rScanDeivce = new Runnable() {

        @Override
        public void run() {
            Log.d("Steven", "To Scan !!!!");
        }
    };


    /**
     * Polls once per second until mCurrStrSSID is connected: success posts MSG_CHECK_PASSWORD_OK,
     * and 20 failed rounds post MSG_CHECK_PASSWORD_ERR. The caller has to set mRetryCount to 0
     * first, or the reconfiguration round is skipped.
     */
    private Runnable rCheckPassword = new Runnable() {

        @Override
        public void run() {
            Log.d("Connect", "Check Password...");

            if( wifiAdmin.isConnected(mCurrStrSSID) ) {
                PostMessage(MSG_CHECK_PASSWORD_OK);
                closeProgressDialog();
            }else {

                // The network is set up only on the first round; later rounds just check and
                // count.
                if( mRetryCount == 0) {
                    // When the chosen SSID is the saved one, the saved password replaces the typed
                    // one.
                    if (mLastStrSSID.equals(mCurrStrSSID))
                    {
                        mCurrStrSSID = mLastStrSSID;
                        mCurrStrPassWord= mLastStrPassWord;
                    }
                    if( wifiManager.isWifiEnabled() ) {
                        // Every other SSID from the latest scan is disabled, so the device can
                        // only associate with the chosen network.
                        for (int i = 0; i < ssidList.size(); i++) {
                            if (!ssidList.get(i).equals(mCurrStrSSID)) {
                                wifiAdmin.disableOtherNework(ssidList.get(i));
                            }
                        }
                    }
                    wifiManager.enableNetwork(wifiAdmin.getNetworkId(), true);
                    // The configuration is built from the current SSID, password, auth type and
                    // static IP and is added twice, through WifiManager and through WifiAdmin;
                    // only the WifiAdmin result is logged.
                    wifiManager.addNetwork(wifiAdmin.CreateWifiInfo(mCurrStrSSID, mCurrStrPassWord, miCurrAuthType, mStaticIP));
                    boolean result = wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(mCurrStrSSID, mCurrStrPassWord, miCurrAuthType, mStaticIP));
                    wifiManager.reconnect();
                    Log.e("connect", "" + result);

                }

                mRetryCount++;
                // With one round per 1000 ms, the error is reported after about 20 seconds.
                if (mRetryCount >= 20) {
                    closeProgressDialog();
                    PostMessage(MSG_CHECK_PASSWORD_ERR);
                } else {
                    mhCheckPassword.postDelayed(rCheckPassword, 1000);
                }

            }

        }
    };


    /**
     * Receives the scan results requested by scan() and rebuilds the shared lists and the wifi
     * list adapter.
     */
    class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 获取wifi连接错误消息
            int supplicantError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
            if (supplicantError == WifiManager.ERROR_AUTHENTICATING) {
                showWifiErrorDialog();
            }

            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                Log.d("Steven", "===> Got Wifi Scan Result ...");
                // Read again here so that the row indexes match the newest results when a row is
                // tapped.
                List<ScanResult> scanResults = wifiManager.getScanResults(); // 需要再次获取，然后才能得到点击listview时获取最新位置
                // i counts only kept entries, so tmpSelectedId is an index into scans and not into
                // scanResults. For example, results [A, P1, B, P2] with P2 saved give scans [P1,
                // P2] and tmpSelectedId 1.
                int tmpSelectedId = -1;
                int i = 0;
                //清除列表的全部元素
                scans = new ArrayList<ScanResult>();
                ssidList.clear();
                for (ScanResult scan:scanResults) {
                    ssidList.add(scan.SSID);
                    if(isValidUID(scan.SSID)) {
                        if(scan.SSID.equals(mSettings.getString("SSID", "iRearCamAP"))){
                            // The saved password is filled in automatically when the saved SSID is
                            // among the results.
                            password_input.setText(mSettings.getString("PASSWORD", "iRearCamPWD"));
                            tmpSelectedId = i;
                        }
                        scans.add(scan);
                        i++;
                    }
                }

                // Rebuilt in place from scans, so spinner positions and list rows refer to the
                // same networks.
                mStrings.clear();
                for(ScanResult scan:scans){
                    mStrings.add(scan.SSID);
                }
                if(!mStrings.isEmpty()) {
                    // Choosing position 0 makes the CONNECTED broadcast able to finish the
                    // activity even before the user taps a row.
                    selectedPosition = 0;
                }
                ad.notifyDataSetChanged();

                // A new adapter per scan holds the new scans list; a preselection is applied only
                // when the saved SSID was found.
                mListAdapter = new ListAdapter(scans, DeviceListActivity.this, 0);

                if( tmpSelectedId != -1 ) {
                    mListAdapter.setConnectPosition(tmpSelectedId);
                }
                wifi_list.setAdapter(mListAdapter);
                mListAdapter.notifyDataSetChanged();
                // Unregistering here means a later scan() can register again without a double
                // registration.
                unregisterReceiver(receiverWifi);
            }
            // Runs for every broadcast this receiver gets, so the scan dialog closes even when the
            // results are not the expected action.
            closeProgressDialog();
        }

    }


    /**
     * Message codes used by rCheckPassword and handled by mMsgHandler.
     */
    private final static int MSG_CHECK_PASSWORD_OK = 13;
    private final static int MSG_CHECK_PASSWORD_ERR = 14;

    @SuppressLint("HandlerLeak")
    public  void CreateMessageHandler() {
        // 创建了消息传递的hander实现  
        mMsgHandler = new Handler() {
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_CHECK_PASSWORD_OK:
                    {
                        // Each value is committed separately; these become the defaults read in
                        // onCreate and the preselection used after a scan.
                        mSettings.edit().putString("SSID", mCurrStrSSID).commit();
                        mSettings.edit().putString("PASSWORD", mCurrStrPassWord).commit();
                        mSettings.edit().putInt("ENTYPE", miCurrAuthType).commit();
                        mSettings.edit().putString("IPADDR", mStaticIP).commit();

                        Intent intent = new Intent();
                        // Result code ACTIVITY_TYPE_SETUP (1) with "RESULT" set to "PASSWORD"
                        // separates this path from the 10001 results of the connection paths.
                        intent.putExtra("RESULT", "PASSWORD");
                        intent.putExtra("SSID", mCurrStrSSID);
                        intent.putExtra("PASSWORD", mCurrStrPassWord);
                        intent.putExtra("ENTYPE", miCurrAuthType);
                        setResult(ACTIVITY_TYPE_SETUP, intent);
                        finish();
                        break;
                    }
                    case MSG_CHECK_PASSWORD_ERR:
                    {
                        Toast.makeText(getApplication(), "Unable to connect: Cannot connect to camera, please try again.", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }

            }
        };

    }

    public void PostMessage(int what)
    {
        // Requires CreateMessageHandler to have run; otherwise mMsgHandler is null.
        Message msg = mMsgHandler.obtainMessage(what);
        mMsgHandler.sendMessage(msg);
    }


    private void openProgressDialog(String title, String message) {
        // Each call makes a new dialog and overwrites pDialog, so closeProgressDialog acts only on
        // the most recent one.
        pDialog = new ProgressDialog(DeviceListActivity.this);
        pDialog.setTitle(title);
        pDialog.setMessage(message);
        pDialog.setIndeterminate(true);
        pDialog.show();
    }

    private void closeProgressDialog() {
        // The null and isShowing check lets onPause and the receivers call this when no dialog is
        // open.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }


    /**
     * True for a non-empty SSID that starts with Const.WIFI_PREFIX, the same filter that
     * registerPermission applies.
     */
    protected boolean isValidUID(String UID) {
        if (TextUtils.isEmpty(UID))
            return false;
        Log.e(TAG, UID);
        if (!UID.startsWith(Const.WIFI_PREFIX))
            return false;
        return true;
    }

    /**
     * The order of the checks matters: "WPA2" contains "WPA", so it is tested first. For example,
     * "[WPA-PSK][WPA2-PSK]" gives 3, "[WEP]" gives 1, "" or "[ESS]" gives 0, and an unmatched
     * string such as "[WPS]" gives 5.
     */
    public static int getAuth(String caps)
    {
        if (caps.contains("Enterprise"))
            return 4;
        if (caps.contains("EAP"))
            return 4;
        if (caps.contains("WPA2"))
            return 3;
        if (caps.contains("WPA"))
            return 2;
        if (caps.contains("WEP"))
            return 1;
        if (caps.equals(""))
            return 0;
        if (caps.equals("[ESS]"))
            return 0;
        return 5;
    }

    /**
     * Shows a dialog with a title, a message and an OK button that only closes it; isError is
     * passed on to the builder.
     */
    private void showCustomDialog(String title, String message, boolean isError) {
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(
                DeviceListActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);

        // Add the buttons
        builder.setPositiveButton(DeviceListActivity.this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setIsError(isError);
        builder.show();
    }

    /**
     * 显示wifi的可否连接状态
     *
     */
    private void showWifiErrorDialog() {
        // pDialog must already exist, since isShowing is called on it without a null check; the
        // isFinishing check skips dismissing while the activity is closing.
        if (pDialog.isShowing() && !isFinishing()) {
            pDialog.dismiss();
        }
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(
                DeviceListActivity.this);
        builder.setTitle(DeviceListActivity.this
                .getString(R.string.device_scan_failure));
        builder.setMessage(DeviceListActivity.this
                .getString(R.string.wifi_pwd_error));

        // Add the buttons
        builder.setPositiveButton(DeviceListActivity.this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setIsError(true);
        builder.show();

    }

    /**
     * Flips the password-variation bit of the field's input type and switches the eye icon. For
     * example, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD (0x81) becomes 0x01 and shows the
     * text; a second call sets the bit again.
     */
    public static void togglePassword(EditText editText, ImageView passwordToggleButton)
    {

        int inputType = -1;
        // reverse current state
        int currentInputType = editText.getInputType();

        if((currentInputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) {
            // password hidden, so show it
            inputType = currentInputType & ~(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordToggleButton.setImageResource(R.drawable.ic_show_password_checked);
        } else {
            // password visible, so hide it
            inputType = currentInputType | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            passwordToggleButton.setImageResource(R.drawable.ic_show_password_default);
        }

        editText.setInputType(inputType);
        // Places the cursor after the last character once the input type has changed.
        editText.setSelection(editText.getText().length());

    }
}
