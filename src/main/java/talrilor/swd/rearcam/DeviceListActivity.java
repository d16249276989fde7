/*
 * Lets the user pick a camera access point, meaning an SSID that starts with Const.WIFI_PREFIX,
 * enter a password that is empty or exactly five characters, and join it, then hands the chosen
 * SSID back through setResult and finishes. onCreate loads the last saved settings, wires the
 * views, fills the spinner from the platform's cached scan results (or first asks for location
 * permission) and registers a receiver for Wi-Fi state, network state and scan broadcasts. The
 * scan button starts a fresh scan, and WifiReceiver rebuilds both the list and the spinner from
 * its results. The next-step and confirm buttons read the shared selection fields and add a
 * network configuration through WifiSupport. Completion arrives either through
 * WifiBroadcastReceiver seeing a camera SSID connected (result 10001) or through the
 * rCheckPassword poll posting to mMsgHandler, which saves the settings and returns
 * ACTIVITY_TYPE_SETUP.
 */
package talrilor.swd.rearcam;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.taldenia.rearcam.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.taldenia.rearcam.CamAlertDialog;
import com.taldenia.rearcam.GpsUtil;
import com.taldenia.rearcam.WifiAdmin;
import com.taldenia.rearcam.WifiSupport;
import com.wbm.sonix.Const;

@SuppressWarnings("deprecation")
public class DeviceListActivity extends Activity {
    private static final String TAG = "DeviceListActivity";

    /**
     * Result code used only on the rCheckPassword success path in mMsgHandler.
     */
    public final int ACTIVITY_TYPE_SETUP = 1;
    /**
     * Written by WifiBroadcastReceiver: set to 1 when a camera SSID reports CONNECTED and to 2 on
     * CONNECTING.
     */
    private int connectType = 0;  //0 -未连接  1 - 连接  2 - 连接中
    public boolean isrefresh = false;
    /**
     * Spinner position last chosen, read by btnConfirm. It stays -1 until onItemSelected runs.
     */
    private int contentPos = -1; //选择的WIFI

    /**
     * Reset to 0 by both connect buttons at the start of each attempt.
     */
    int gl_connect_count;
    /**
     * Reset to -1 whenever the password field is cleared, and set to the row or spinner position
     * the user picks.
     */
    private int gl_wifiConfigIndex = -1;
    TextView next_step;
    ListView wifi_list;
    ImageView scan_wifi, mShowPasswordBtn;
    protected ListAdapter mListAdapter;
    EditText password_input, static_ip, static_ip_input;
    RelativeLayout next_step_layout;
    /**
     * Camera-only scan results. WifiReceiver replaces this list, not its contents, on every scan,
     * and the ListAdapter is built on the same list, so list rows and scans indices line up.
     */
    List<ScanResult> scans = new ArrayList<ScanResult>();
    ProgressDialog pDialog;
    private WifiManager wifiManager;
    private Spinner mSpinner;
    /**
     * Backs the spinner adapter ad. It must be changed in place, never reassigned, because ad
     * keeps a reference to this same list.
     */
    ArrayList<String> mStrings = new ArrayList<String>();
    private ArrayAdapter<String> ad;
    /**
     * Registered by scan() and unregistered by itself once scan results arrive, so it is only live
     * while a scan is pending.
     */
    private WifiReceiver receiverWifi = new WifiReceiver();
    private boolean isConnectDevice = false;
    private WifiAdmin wifiAdmin;
    private boolean isBinded = false, isScan = false;
    SharedPreferences prefs;
    String device_name = "";

    Handler mhScanDeivce = new Handler();
    Handler mhCheckPassword = new Handler();
    Handler mMsgHandler = null;

    SharedPreferences mSettings;

    /**
     * mCurrStrSSID, mCurrStrPassWord, miCurrAuthType and mStaticIP describe the attempt in
     * progress, and mMsgHandler persists them on success.
     */
    String mCurrStrSSID;
    String mCurrStrPassWord;
    String mLastStrSSID, mLastStrPassWord;
    String mStaticIP;
    /**
     * Counts rCheckPassword polls. The connection setup runs only while it is 0, and the poll
     * gives up at 20.
     */
    int mRetryCount = 0, miCurrAuthType;
    /**
     * Every SSID from the last scan, including non-camera ones. rCheckPassword disables each one
     * that is not the target.
     */
    List<String> ssidList = new ArrayList<String>();

    private Button btnConfirm;

    /**
     * The order matters: prefs must be set before findViewById() reads DEVICE_SSID, mSpinner must
     * be found before findViewById() attaches ad to it, and ad must exist before
     * registerPermission() calls notifyDataSetChanged on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("Quill", "Time ===> A");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Log.d("Quill", "Time ===> B");
        setContentView(R.layout.activity_devicelist);

        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiAdmin = new WifiAdmin(DeviceListActivity.this);

        Log.d("Quill", "Time ===> C");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Private store holding the last successful SSID, password, auth type and IP. mMsgHandler
        // writes it on MSG_WIFI_SET_PASSWORD_OK, and WifiReceiver reads it again to preselect that
        // camera.
        mSettings = getSharedPreferences("RearCamSetting", Context.MODE_PRIVATE);
        mLastStrSSID = mSettings.getString("SSID", "iRearCamAP");
        mLastStrPassWord = mSettings.getString("PASSWORD", "iRearCamPWD");
        mStaticIP = mSettings.getString("IPADDR", "192.168.0.5");

        Log.d("Quill", "Time ===> D");
        mSpinner = findViewById(R.id.spinner_device_list);

        findViewById();
        CreateMessageHandler();
        registerPermission();

        Log.d("Quill", "Time ===> E");
        // Registered here and unregistered only in onDestroy, so it sees connection changes for
        // the whole life of the activity, including while in the background.
        wifiReceiver = new WifiBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(wifiReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public synchronized void onStart() {
        Log.d("quill", "APP Life Cycle onStart ...");
        super.onStart();
        if (!GpsUtil.isOPen(this)) {
            Toast.makeText(this, "请打开定位服务", Toast.LENGTH_SHORT).show();
            GpsUtil.openGPS(this);
            return;
        } else {
            gl_wifiConfigIndex = -1;
            password_input.setText("");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeProgressDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (wifiManager.isWifiEnabled()) {
            wifiAdmin.enableAllnetwork();
        }
        mhScanDeivce.removeCallbacks(rScanDeivce);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mStrings.clear();

        if (receiverWifi != null) {
            try {
                unregisterReceiver(receiverWifi);
            } catch (Exception e) {
            }
        }

        unregisterReceiver(wifiReceiver);
    }

    /**
     * Binds the views and installs every click and selection listener. The welcome text and the
     * button label depend on whether a DEVICE_SSID is already stored.
     */
    private void findViewById() {

        TextView text = findViewById(R.id.welcom_text);

        wifi_list = findViewById(R.id.wifi_list);
        scan_wifi = findViewById(R.id.scan_wifi);
        next_step = findViewById(R.id.next_step);

        device_name = prefs.getString("DEVICE_SSID", "");
        if (device_name.equals("")) {
            text.setText(getString(R.string.welcome_to_use_smarp_cam));
            next_step.setText(getString(R.string.next));

        } else {
            text.setText(getString(R.string.setting_connect_device));
            next_step.setText(getString(R.string.setting_title));
        }

        password_input = findViewById(R.id.password_input);

        static_ip = findViewById(R.id.static_ip);
        static_ip_input = findViewById(R.id.static_ip_input);
        static_ip.setEnabled(false);

        next_step_layout = findViewById(R.id.next_step_layout);
        mShowPasswordBtn = findViewById(R.id.show_password_btn);
        mShowPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePassword(password_input, mShowPasswordBtn);
            }
        });

        // Next-step path: connects to the row checked in the ListAdapter, indexing into scans.
        next_step_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (mListAdapter == null) {
                    return;
                }

                try {
                    // If this call throws, selectedPosition keeps whatever value it had before.
                    selectedPosition = mListAdapter.getConnectPosition();
                } catch (Exception e) {
                }

                Log.d("Quill", "Get Position : " + selectedPosition + " " + scans.size());

                if (selectedPosition < 0) {
                    Log.d("Quill", "Get Position err 1");
                    Toast.makeText(DeviceListActivity.this, "Please select wifi.", Toast.LENGTH_SHORT).show();
                    return;
                }

                ScanResult wifiInfo = (ScanResult) mListAdapter.getItem(selectedPosition);
                // Rows are indices into scans, so a position at or beyond its size is refused.
                if (selectedPosition >= scans.size()) {
                    Log.d("Quill", "Get Position err 2");
                    Toast.makeText(DeviceListActivity.this, "Please select wifi...", Toast.LENGTH_SHORT).show();
                    return;
                }

                Log.d("Quill", "Get Position AA : " + selectedPosition + " " + scans.size());

                gl_connect_count = 0;

                // The auth type comes from the capabilities string with "[ESS]" removed, for
                // example "[WPA2-PSK-CCMP][ESS]" becomes "[WPA2-PSK-CCMP]", which getAuth maps to
                // 3.
                String szEncryption = scans.get(selectedPosition).capabilities.replace("[ESS]", "");
                miCurrAuthType = getAuth(szEncryption);

                mCurrStrPassWord = password_input.getText().toString();
                // Only an empty password or exactly five characters is accepted, for example
                // "abcd" or "abcdef" are refused before any network is touched.
                if (mCurrStrPassWord.length() != 0 && mCurrStrPassWord.length() != 5) {
                    Toast.makeText(DeviceListActivity.this, "Password length invalid.", Toast.LENGTH_SHORT).show();
                    return;
                }

                mCurrStrSSID = scans.get(selectedPosition).SSID;
                Log.d("quill", String.format("We Select %s, %d", mCurrStrSSID, miCurrAuthType));

                // This path does not close the dialog itself. Success is reported by
                // WifiBroadcastReceiver, and the dialog goes away in onPause or at the next
                // closeProgressDialog call.
                openProgressDialog(getString(R.string.check_password), getString(R.string.please_wait));

                WifiConfiguration wifiConfiguration = WifiSupport.isExsits(mCurrStrSSID, DeviceListActivity.this);
                if (wifiConfiguration == null) {
                    WifiSupport.addNetWork(WifiSupport.createWifiConfig(mCurrStrSSID, mCurrStrPassWord, WifiSupport.cipherFor(mCurrStrPassWord)), DeviceListActivity.this);
                } else
                    WifiSupport.addNetWork(wifiConfiguration, DeviceListActivity.this);

            }
        });

        // A new scan runs only when location is on. The selection index and password are cleared
        // first so stale input is not reused with the new list.
        scan_wifi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (!GpsUtil.isOPen(DeviceListActivity.this)) {
                    Toast.makeText(DeviceListActivity.this, "请打开定位服务", Toast.LENGTH_SHORT).show();
                    GpsUtil.openGPS(DeviceListActivity.this);
                    return;
                } else {
                    gl_wifiConfigIndex = -1;
                    password_input.setText("");
                    scan();
                }
            }
        });

        // Marks the tapped row as the one to connect. Previously disabled networks are re-enabled
        // first.
        wifi_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("Quill", "Get Position From Item Click !!" + position);
                wifiAdmin.enableAllnetwork();
                ImageView iv = view.findViewById(R.id.is_connect);
                mListAdapter.setConnectPosition(position);
                // The tapped row's tick is shown at once. notifyDataSetChanged then redraws every
                // row from connectPosition, which hides the tick on the row checked before.
                iv.setVisibility(View.VISIBLE);
                mListAdapter.notifyDataSetChanged();
                gl_wifiConfigIndex = position;

            }
        });

        // ad shows mStrings directly, so every change to mStrings needs ad.notifyDataSetChanged to
        // appear.
        ad = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mStrings);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(ad);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {

                // With an empty list, selection is used as a cue to retry filling the spinner from
                // cached scan results, once location is on.
                if (mStrings.isEmpty()) {
                    if (!GpsUtil.isOPen(DeviceListActivity.this)) {
                        Toast.makeText(DeviceListActivity.this, "请打开定位服务", Toast.LENGTH_SHORT).show();
                        GpsUtil.openGPS(DeviceListActivity.this);
                        return;
                    }
                    gl_wifiConfigIndex = -1;
                    registerPermission();
                    password_input.setText("");
                }

                wifiAdmin.enableAllnetwork();
                contentPos = position;
                // contentPos is what btnConfirm connects to, and gl_wifiConfigIndex mirrors it.
                gl_wifiConfigIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        btnConfirm = findViewById(R.id.btn_confirm);
        // Confirm path: connects to the spinner's SSID by name. It is bounded by mStrings, not
        // scans, and it does not recompute miCurrAuthType, so the logged value is whatever the
        // next-step path last set, or 0.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition = contentPos;
                Log.d("Quill", "Get Position : " + selectedPosition + " " + scans.size());

                if (selectedPosition < 0) {
                    Log.d("Quill", "Get Position err 1");
                    Toast.makeText(DeviceListActivity.this, "Please select wifi.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (selectedPosition >= mStrings.size()) {
                    Toast.makeText(DeviceListActivity.this, "Please select wifi...!!!!", Toast.LENGTH_SHORT).show();
                    return;
                }

                Log.d("Quill", "Get Position AA : " + selectedPosition + " " + scans.size());

                gl_connect_count = 0;

                mCurrStrPassWord = password_input.getText().toString();
                if (mCurrStrPassWord.length() != 0 && mCurrStrPassWord.length() != 5) {
                    Toast.makeText(DeviceListActivity.this, "Password length invalid.", Toast.LENGTH_SHORT).show();
                    return;
                }

                mCurrStrSSID = mStrings.get(selectedPosition);
                Log.d("quill", String.format("We Select %s, %d", mCurrStrSSID, miCurrAuthType));

                openProgressDialog(getString(R.string.check_password), getString(R.string.please_wait));

                // A network already saved on the device is reused as is. Otherwise a config is
                // added: open with no password, else WEP with the typed one.
                WifiConfiguration wifiConfiguration = WifiSupport.isExsits(mCurrStrSSID, DeviceListActivity.this);
                if (wifiConfiguration == null) {
                    WifiSupport.addNetWork(WifiSupport.createWifiConfig(mCurrStrSSID, mCurrStrPassWord, WifiSupport.cipherFor(mCurrStrPassWord)), DeviceListActivity.this);
                } else {
                    boolean result = WifiSupport.addNetWork(wifiConfiguration, DeviceListActivity.this);
                    // When the saved network is added successfully, the activity finishes at once
                    // with result 10001 and an empty password, without waiting for a connection
                    // broadcast.
                    if (result) {
                        closeProgressDialog();
                        Toast.makeText(DeviceListActivity.this, "Wifi connection success", Toast.LENGTH_SHORT).show();
                        setResult(10001, new Intent().putExtra("SSID", wifiConfiguration.SSID).putExtra("PASSWORD", ""));
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Fills the spinner from the platform's cached scan results and does not start a scan. On
     * Android M and later without coarse location, it requests the permission instead, and
     * onRequestPermissionsResult repeats the fill.
     */
    private void registerPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The same request code is matched in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0x0FA1);
        } else {
            List<ScanResult> scanResults = WifiSupport.getWifiScanResult(this);
            // SSIDs that are empty or lack the camera prefix are skipped, and a name already in
            // mStrings is not added twice, so repeated calls only append new cameras.
            for (ScanResult info : WifiSupport.noSameName(scanResults)) {
                if (TextUtils.isEmpty(info.SSID)) {
                    continue;
                } else if (!info.SSID.startsWith(Const.WIFI_PREFIX)) {
                    continue;
                }
                String name = info.SSID;
                if (!mStrings.contains(name)) {
                    mStrings.add(name);
                }
            }
            if (!mStrings.isEmpty()) {
                ad.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0x0FA1) {
            List<ScanResult> scanResults = WifiSupport.getWifiScanResult(this);
            for (ScanResult info : WifiSupport.noSameName(scanResults)) {
                if (TextUtils.isEmpty(info.SSID)) {
                    continue;
                } else if (!info.SSID.startsWith(Const.WIFI_PREFIX)) {
                    continue;
                }
                String name = info.SSID;
                if (!mStrings.contains(name)) {
                    mStrings.add(name);
                }
            }
            if (!mStrings.isEmpty()) {
                ad.notifyDataSetChanged();
            }
        }
    }

    /**
     * Deduplicates the cached scan results by SSID plus capabilities, keeping the first entry: two
     * access points named "Cam" with equal capabilities give one item, while differing
     * capabilities give two. Empty SSIDs are dropped, and a null or empty scan yields an empty
     * list. Only the presence of a key in the map is used; the stored index is not read.
     */
    public List<ScanResult> getWifiList() {
        // 得到WifiManager 对象
        WifiManager wifiManger = (WifiManager) getSystemService(WIFI_SERVICE);
        List<ScanResult> results = wifiManger.getScanResults();

        List<ScanResult> tempList = new ArrayList<ScanResult>();

        if (results != null && results.size() > 0) {
            // 以 SSID 和加密方式为键去重
            HashMap<String, Integer> signalStrength = new HashMap<String, Integer>();

            for (int i = 0; i < results.size(); i++) {
                ScanResult result = results.get(i);
                if (!result.SSID.isEmpty()) {
                    String key = result.SSID + " " + result.capabilities;
                    if (!signalStrength.containsKey(key)) {
                        signalStrength.put(key, i);
                        tempList.add(result);
                    }
                }
            }

        }

        return tempList;
    }

    @SuppressWarnings("deprecation")
    private void scan() {
        // register wifi broadcast
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(receiverWifi, filter);

        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            Toast.makeText(DeviceListActivity.this, getString(R.string.open_wifi), Toast.LENGTH_SHORT).show();
        }
        wifiManager.startScan();
        isScan = true;
        openProgressDialog(getString(R.string.scan_wifi), getString(R.string.please_wait));
    }

    /**
     * Handles the scan result broadcast by rebuilding scans, ssidList, mStrings and a new
     * ListAdapter in one pass.
     */
    class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int iErrorcode = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
            // A supplicant error code of 1 shows the password error dialog.
            if (iErrorcode == 1) {
                showWifiErrorDialog();
            }

            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                Log.d("Quill", "===> Got Wifi Scan Result ...");

                List<ScanResult> results = wifiManager.getScanResults();
                // A new list is made, so an adapter built on the previous scan keeps its old data
                // until it is replaced below.
                scans = new ArrayList<ScanResult>();

                // iWiFiListSelect counts only camera entries, so it indexes scans, not results.
                // For example, with results [Home, CamA, CamB] and CamB saved, CamB gets index 1,
                // and its saved password is put in the field.
                int iWiFiListSelect = -1;
                int iWiFiListItems = 0;
                ssidList.clear();
                for (ScanResult result : results) {
                    ssidList.add(result.SSID);
                    if (isValidUID(result.SSID)) {
                        // preselect the last used camera and restore its password
                        if (result.SSID.equals(mSettings.getString("SSID", "iRearCamAP"))) {
                            password_input.setText(mSettings.getString("PASSWORD", "iRearCamPWD"));
                            iWiFiListSelect = iWiFiListItems;
                        }

                        scans.add(result);
                        iWiFiListItems++;
                    }
                }
                mStrings.clear();
                for (ScanResult result : scans) {
                    mStrings.add(result.SSID);
                }
                // With any camera found, the first one becomes the default selection for the
                // next-step path.
                if (!mStrings.isEmpty()) {
                    selectedPosition = 0;
                }
                ad.notifyDataSetChanged();
                mListAdapter = new ListAdapter(scans, DeviceListActivity.this, 0);
                if (iWiFiListSelect != -1)
                    mListAdapter.setConnectPosition(iWiFiListSelect);

                wifi_list.setAdapter(mListAdapter);
                mListAdapter.notifyDataSetChanged();

                // Unregisters after the first result so later scans by other apps do not rebuild
                // the list.
                unregisterReceiver(receiverWifi);

            }
            // The dialog closes for every broadcast received here, including the error case.
            closeProgressDialog();
        }

    }

    /**
     * True only for a non-empty SSID that starts with Const.WIFI_PREFIX. Every SSID checked is
     * also logged at error level.
     */
    protected boolean isValidUID(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return false;
        }

        Log.e("DeviceListActivity", ssid);

        if (!ssid.startsWith(Const.WIFI_PREFIX))
            return false;
        return true;
    }

    /**
     * Shows one row per scan result with a tick on connectPosition, the row the next-step button
     * will connect to. mIndex is stored but not read.
     */
    private class ListAdapter extends BaseAdapter {
        private List<ScanResult> scans;
        private LayoutInflater inflater;
        private int mIndex = -1;
        int connectPosition = -1;

        public ListAdapter(List<ScanResult> scans, Context ctx) {
            this.scans = scans;
            this.inflater = LayoutInflater.from(ctx);
        }

        public ListAdapter(List<ScanResult> scans, Context ctx, int index) {
            this(scans, ctx);
            mIndex = index;
            // A new adapter always starts with no row checked. WifiReceiver then sets the
            // preselected camera, if any.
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

        public void setConnectPosition(int position) {
            this.connectPosition = position;
        }

        public int getConnectPosition() {
            return connectPosition;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ImgView iv;
            // A view holder is kept in the tag so recycled rows skip the findViewById lookups.
            if (view == null) {
                iv = new ImgView();
                view = inflater.inflate(R.layout.item_wifi_list, null);
                iv.tv = view.findViewById(R.id.wifi_name);
                iv.iv = view.findViewById(R.id.is_connect);
                view.setTag(iv);
            } else {
                iv = (ImgView) view.getTag();
            }

            // Visibility is set in both branches because a recycled row keeps the tick state of
            // the row it last showed.
            if (connectPosition == position) {
                Log.d("Quill", String.format("GetView %d, %d", connectPosition, position));
                iv.iv.setVisibility(View.VISIBLE);
            } else {
                Log.d("Quill", String.format("GetView AA %d, %d", connectPosition, position));
                iv.iv.setVisibility(View.INVISIBLE);
            }

            iv.tv.setText(scans.get(position).SSID);
            return view;
        }

        class ImgView {
            ImageView iv;
            TextView tv;
        }
    }

    /**
     * Shows a CamAlertDialog with a single OK button that does nothing beyond closing it. The
     * error flag is passed to setIsError.
     */
    private void showCustomDialog(String title, String message, boolean error) {
        CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });
        dialog.setIsError(error);
        dialog.show();
    }

    private void showWifiErrorDialog() {
        // The progress dialog is dismissed first so it does not sit over the error dialog.
        if (pDialog.isShowing() && !isFinishing()) {
            pDialog.dismiss();
        }
        CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.device_scan_failure));
        dialog.setMessage(getString(R.string.wifi_pwd_error));
        dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });
        dialog.setIsError(true);
        dialog.show();
    }

    /**
     * Flips the password variation bit and swaps the icon. For example, an input type of
     * TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD (0x81) becomes 0x01, so the text shows and
     * the checked icon is set. The caret is moved back to the end because changing the input type
     * resets the selection.
     */
    public static void togglePassword(EditText editText, ImageView imgView) {
        int curPosition = editText.getText().length();
        int typeNum = editText.getInputType();
        if ((typeNum & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) {
            typeNum = typeNum & ~InputType.TYPE_TEXT_VARIATION_PASSWORD;
            imgView.setImageResource(R.drawable.ic_show_password_checked);
        } else {
            typeNum = typeNum | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            imgView.setImageResource(R.drawable.ic_show_password_default);
        }
        editText.setInputType(typeNum);
        editText.setSelection(curPosition);
    }

    private void openProgressDialog(String title, String msg) {
        // Each call builds a new indeterminate dialog and replaces pDialog, which
        // closeProgressDialog and showWifiErrorDialog dismiss.
        pDialog = new ProgressDialog(this);
        pDialog.setTitle(title);
        pDialog.setMessage(msg);
        pDialog.setIndeterminate(true);
        pDialog.show();
    }

    private void closeProgressDialog() {
        // pDialog is null until the first openProgressDialog call.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }


    @SuppressLint("HandlerLeak")
    public void CreateMessageHandler() {
        // Created in onCreate on the UI thread, so messages and posted runnables run there, where
        // views and finish() can be touched. PostMessage depends on this running first.
        mMsgHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case RearCamMSG.MSG_WIFI_SET_PASSWORD_OK: {
                        // Each edit is committed on its own, so four synchronous writes happen, in
                        // order.
                        mSettings.edit().putString("SSID", mCurrStrSSID).commit();
                        mSettings.edit().putString("PASSWORD", mCurrStrPassWord).commit();
                        mSettings.edit().putInt("ENTYPE", miCurrAuthType).commit();
                        mSettings.edit().putString("IPADDR", mStaticIP).commit();

                        Intent i = new Intent();
                        i.putExtra("RESULT", "PASSWORD");
                        i.putExtra("SSID", mCurrStrSSID);
                        i.putExtra("PASSWORD", mCurrStrPassWord);
                        i.putExtra("ENTYPE", miCurrAuthType);
                        // Result code ACTIVITY_TYPE_SETUP with RESULT=PASSWORD marks a
                        // connection confirmed by rCheckPassword, as opposed to 10001 from
                        // WifiBroadcastReceiver.
                        setResult(ACTIVITY_TYPE_SETUP, i);
                        finish();
                    }
                    break;
                    case RearCamMSG.MSG_WIFI_SET_PASSWORD_FAIL: {
                        Toast.makeText(getApplication(), "Unable to connect: Cannot connect to camera, please try again.", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        };
    }

    public void PostMessage(int iCmd) {
        // mMsgHandler must already exist, which onCreate ensures through CreateMessageHandler.
        Message msg = mMsgHandler.obtainMessage(iCmd);
        mMsgHandler.sendMessage(msg);
    }

    /**
     * Only logs. onStop removes any pending post of it.
     */
    private Runnable rScanDeivce = new Runnable() {
        @Override
        public void run() {
            Log.d("Quill", "To Scan !!!!");
        }
    };

    /**
     * Polls once a second until the target SSID is connected or 20 runs have passed. The first
     * run, with mRetryCount 0, also sets up the connection. If the connection never comes, runs
     * with counts 0 to 19 repost themselves, and the run that raises the count to 20 reports
     * failure, about 19 seconds after the first run.
     */
    private Runnable rCheckPassword = new Runnable() {
        @Override
        public void run() {
            Log.d("Connect", "Check Password...");
            if (wifiAdmin.isConnected(mCurrStrSSID)) {
                PostMessage(RearCamMSG.MSG_WIFI_SET_PASSWORD_OK);
                closeProgressDialog();
                return;
            }

            if (mRetryCount == 0) {
                // When the target is the saved SSID, the saved password replaces the typed one.
                // The SSID assignment changes nothing, since the two are equal.
                if (mLastStrSSID.equals(mCurrStrSSID) == true) {
                    mCurrStrSSID = mLastStrSSID;
                    mCurrStrPassWord = mLastStrPassWord;
                }
                if (wifiManager.isWifiEnabled()) {
                    // Every other SSID from the last scan is disabled so the system does not join
                    // one of them instead of the camera.
                    for (int i = 0; i < ssidList.size(); i++) {
                        if (!ssidList.get(i).equals(mCurrStrSSID))
                            wifiAdmin.disableOtherNework(ssidList.get(i));
                    }
                }
                // The configuration built from the current SSID, password, auth type and static IP
                // is added through both WifiManager and WifiAdmin before the reconnect request.
                wifiManager.enableNetwork(wifiAdmin.getNetworkId(), true);
                wifiManager.addNetwork(wifiAdmin.CreateWifiInfo(mCurrStrSSID, mCurrStrPassWord, miCurrAuthType, mStaticIP));
                boolean isOk = wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(mCurrStrSSID, mCurrStrPassWord, miCurrAuthType, mStaticIP));
                wifiManager.reconnect();
                Log.e("connect", "" + isOk);
            }

            if (++mRetryCount >= 20) {
                closeProgressDialog();
                PostMessage(RearCamMSG.MSG_WIFI_SET_PASSWORD_FAIL);
                return;
            }
            mhCheckPassword.postDelayed(rCheckPassword, 1000);
        }
    };

    /**
     * Maps a capabilities string to an auth code: 4 enterprise or EAP, 3 WPA2, 2 WPA, 1 WEP, 0
     * open ("" or "[ESS]"), 5 anything else. The order of the checks matters: "[WPA2-EAP-CCMP]"
     * returns 4, not 3, and "WPA2" is tested before "WPA" because it contains it. For example,
     * "[WPA-PSK-TKIP]" returns 2.
     */
    public static int getAuth(String setSecurity) {
        if (setSecurity.contains("Enterprise"))//设置的信号类型
        {
            return 4;
        } else if (setSecurity.contains("EAP")) {
            return 4;
        } else if (setSecurity.contains("WPA2")) {
            return 3;
        } else if (setSecurity.contains("WPA"))//设置的信号类型
        {
            return 2;
        } else if (setSecurity.contains("WEP"))//设置的信号类型
        {
            return 1;
        } else if (setSecurity.equals("")) {
            return 0;
        } else if (setSecurity.equals("[ESS]")) {
            return 0;
        } else {
            return 5;
        }
    }

    private WifiBroadcastReceiver wifiReceiver;
    /**
     * Shared selection index. The next-step and confirm buttons set it, WifiReceiver sets it to 0
     * when cameras are found, and WifiBroadcastReceiver completes only when it is above -1.
     */
    private int selectedPosition = -1;

    /**
     * Logs Wi-Fi on/off changes and warns when Wi-Fi is off. On a CONNECTED network state it
     * checks whether the joined network is a camera and, if so, returns it to the caller.
     */
    public class WifiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {

                switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)) {

                    case WifiManager.WIFI_STATE_DISABLING:
                        Log.d(TAG, "正在关闭");
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        Log.d(TAG, "已经关闭");
                        Toast.makeText(DeviceListActivity.this, "WIFI处于关闭状态", Toast.LENGTH_SHORT).show();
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
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {

                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                Log.d(TAG, "--NetworkInfo--" + info.toString());

                if (NetworkInfo.State.DISCONNECTED == info.getState()) {//wifi没连接上
                    Log.d(TAG, "wifi没连接上");
                } else if (NetworkInfo.State.CONNECTED == info.getState()) {//wifi连接上了
                    Log.d(TAG, "Wifi connection success\t" + selectedPosition);
                    final WifiInfo connectedWifiInfo = WifiSupport.getConnectedWifiInfo(DeviceListActivity.this);
                    Log.e(TAG, connectedWifiInfo.getSSID());
                    // WifiInfo.getSSID returns the name in double quotes when it is UTF-8, so
                    // contains is used here rather than startsWith.
                    if (connectedWifiInfo.getSSID().contains(Const.WIFI_PREFIX) && selectedPosition > -1) {
                        connectType = 1;
                        Toast.makeText(DeviceListActivity.this, "Wifi connection success", Toast.LENGTH_SHORT).show();
                        // Posted to the UI thread with a 500 ms delay, after the toast is shown.
                        // The caller gets result 10001 with the quoted SSID and an empty password.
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
                } else if (NetworkInfo.State.CONNECTING == info.getState()) {//wifi正在连接
                    Log.d(TAG, "wifi正在连接");
                    connectType = 2;
                }
            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                // Scan results are only logged here. WifiReceiver builds the list.
                Log.d(TAG, "网络列表变化了");

            }
        }
    }

}
