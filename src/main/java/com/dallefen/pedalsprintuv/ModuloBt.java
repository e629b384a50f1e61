/*
 * Runs as a started Android service that finds a Bluetooth LE module by its advertised name,
 * connects to it and swaps short text commands and readings with it. onStartCommand works out the
 * name to match, and Start_Scan starts a timed scan through the scanner API the platform level
 * offers. A matching scan result posts connectGatt to the main thread, and mGattCallback then
 * drives service discovery, where the write characteristic mCHw and the notifying read
 * characteristic mCHr are found. A background thread waits for both and then sends STREAMING OFF
 * and PARAMETER_INI through Build_Packet, which writes '$'-terminated strings to mCHw.
 * Notifications reach onCharacteristicChanged, which parses them into public static fields that
 * Build_Packet later writes back. All connection state, characteristics and values are static, so
 * they describe a single connection shared by the whole process.
 */
package com.dallefen.pedalsprintuv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

/**
 * Every piece of connection and module state lives in static fields, so static methods such as
 * Build_Packet, disconnect and close run without a service instance, but they need onStartCommand
 * and a finished service discovery first.
 */
public class ModuloBt extends Service {

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    /**
     * mDeviceName comes from the start intent; mDeviceNameOri is the text an advertised name must
     * contain to be chosen during a scan.
     */
    public static String mDeviceName,mDeviceAddress;
    public static String mDeviceNameOri;


    /**
     * Set from ECONOMY notifications by message length, or from E-prefixed ones by their second
     * byte.
     */
    public static Boolean eco = false;
    /**
     * Last command name this class passed to Build_Packet.
     */
    public static String Command_type;
    /**
     * Receives whatever Build_Packet returns, so the initial 20-byte array lasts only until the
     * first command is sent.
     */
    public static byte[] BLE_BUFFER= new byte[20];
    /**
     * Stays -1 until the module reports activation; after that it is 1 or 0.
     */
    public static int Attivation = -1;
    /**
     * Parameter values parsed from notifications in onCharacteristicChanged and written back to
     * the module, each behind its own letter, by the PARAMETER_REC, PARAMETER_BLOCK and
     * PARAMETER_INCR commands.
     */
    public static int InitElab1_int, PowerAcc1_int, EndElab1_int, EndAccElab1_int;
    public static int InitElab2_int, PowerAcc2_int, EndElab2_int, EndAccElab2_int;
    /**
     * Readings parsed from notifications that start with X, x, Y or y.
     */
    public static int Acc1_elab,Acc1_original,Acc2_elab,Acc2_original;
    /**
     * Only ever set, to 0.0, by a notification starting with P.
     */
    public static double Power;
    /**
     * Fw_ver comes from the FW VER notification and is reset to 0 by disconnect(); delta is
     * computed at the same moment from the INIT values.
     */
    public static double Fw_ver,delta;
    /**
     * Read from preferences on each start and sent as the ID in the STREAMING ON command.
     */
    public static String HW_CODE;


    /**
     * The one GATT connection every method uses; it is replaced on each connect, on the status 133
     * retry and on STATE_CONNECTED, and set to null only by close().
     */
    public static BluetoothGatt mBluetoothGatt = null;
    /**
     * Write and read characteristics found by service discovery; the startup thread waits until
     * both are non-null.
     */
    public static BluetoothGattCharacteristic mCHw = null, mCHr = null;

    /**
     * Set to STATE_DISCONNECTED by connectToDevice, to STATE_CONNECTING when a scan result
     * matches, to STATE_CONNECTED in the GATT callback, and back to disconnected on a disconnect
     * event or a failed write. Scan callbacks ignore results unless it is STATE_DISCONNECTED.
     */
    public static int mConnectionState = Costanti.STATE_DISCONNECTED;


    /**
     * True while a scan is wanted; Start_Scan starts one when it is set and stops one when it is
     * clear, and scan callbacks connect only while it is set.
     */
    public static boolean SCANSIONE = false;

    private BluetoothManager mBluetoothManager;
    /**
     * Static so the static disconnect() can check it; it is fetched again from the
     * BluetoothManager in onStartCommand, after a scan failure, and when the adapter returns no
     * scanner.
     */
    private static BluetoothAdapter mBluetoothAdapter;

    private ToastHandler mToastHandler = new ToastHandler(this);
    /**
     * Created in the constructor and used in onStartCommand to read HW_CODE.
     */
    private Preferences mPrefer;

    /**
     * Last device matched by name; cleared after a scan failure.
     */
    private BluetoothDevice bleDevice = null;

    private boolean Stop_Scan_Flag=true; //Flag per una sola disconnessione della scansione
    /**
     * Set by onScanFailed; the next Start_Scan call clears it instead of scanning.
     */
    private boolean Scan_fail=false;

    /**
     * Blocks a second scan from starting: cleared when a scan starts and set again when that
     * scan's timed stop runs.
     */
    private boolean Start_Scan=true;
    /**
     * Cleared at each Start_Scan and set when a name matches; it feeds only the log and toast at
     * the end of a scan period.
     */
    private boolean Found_Device=false;
    /**
     * Built along with the service, so its runnables run on the service's main thread; it times
     * the end of each scan.
     */
    private Handler mHandler=new Handler();


    public ModuloBt() {
        mPrefer = new Preferences(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //name of the device to look for
        mDeviceName=intent.getStringExtra(EXTRAS_DEVICE_NAME);
        // Each of the first four bytes of the given name is raised by one and appended after the
        // UV__ prefix, so a name of ABCD makes mDeviceNameOri UV__BCDE. The name needs at least
        // four bytes; a shorter one throws here.
        char c1 = (char)(mDeviceName.getBytes()[0]+1);
        char c2 = (char)(mDeviceName.getBytes()[1]+1);
        char c3 = (char)(mDeviceName.getBytes()[2]+1);
        char c4 = (char)(mDeviceName.getBytes()[3]+1);

        mDeviceNameOri="UV"+"__"+c1+c2+c3+c4;
        Log.w("PedalSprintBt-LOG","Nome PedalSprint Ori "+ mDeviceName);
        // The scan below matches by name only, not by this address.
        mDeviceAddress=intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);


        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Fetched on each start, so the static field that disconnect() and the scanners use is
        // current.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if(mBluetoothAdapter == null){
            mToastHandler.showToast(getResources().getString(R.string.error_bluetooth_not_supported), Costanti.SHOW_PERIOD);
        }
        else {
            // Cleared so the startup thread waits for a new discovery and does not go on with a
            // characteristic from an earlier connection.
            mCHr=null;
            HW_CODE = mPrefer.get("HW_CODE");
            connectToDevice();

            // Runs off the calling thread, so the wait and the pauses below do not hold up
            // onStartCommand.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // This thread spins, logging on every pass, until onServicesDiscovered assigns
                    // mCHr and mCHw; nothing else ends the loop.
                    while(mCHr==null || mCHw==null)
                        Log.w("PedalSprintBt-LOG","Inizializzazione "+mCHr);

                    // The descriptor write and the read that onServicesDiscovered starts keep GATT
                    // busy, so STREAMING OFF waits 200 ms for them, and PARAMETER_INI follows 200 ms
                    // later. Build_Packet always returns null, so BLE_BUFFER ends up null.
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Command_type="STREAMING OFF";
                    BLE_BUFFER=Build_Packet(Command_type); //Modalità stop streaming

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Command_type="PARAMETER_INI";
                    BLE_BUFFER=Build_Packet(Command_type); //Inizializzazione parametri
                }
            }).start();
        }
        // START_REDELIVER_INTENT asks the system to recreate the service after it is killed and to
        // deliver the same intent again, so the module to look for is known.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Below Android O no channel is created and startForeground is not called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId    = "psuv";
            String channelName  = "modulo";
            // IMPORTANCE_NONE for the channel and PRIORITY_MIN for the notification are the lowest
            // levels each API offers.
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.logo)
                    .setPriority(Notification.PRIORITY_MIN)
                    .build();

            // Promotes the service to the foreground with this notification, which is the
            // condition Android O and later set for a long-running service.
            startForeground(101, notification);
        }
    }

    private void connectToDevice() {
            // Marks a scan as wanted and forces the state to disconnected, so the checks in
            // Start_Scan pass and scan results are accepted.
            SCANSIONE=true;
            mConnectionState =Costanti.STATE_DISCONNECTED;
            Start_Scan();
    }

    public static void disconnect() {
        // Does nothing when there is no adapter or no connection. Otherwise it zeroes Fw_ver and
        // clears mCHr before asking the connection to end; mBluetoothGatt stays set until close()
        // runs, and the callback reports STATE_DISCONNECTED later.
        if(mBluetoothAdapter == null || mBluetoothGatt == null)
        {
            Log.w("PedalSprintBt-LOG","BluetoothAdapter not initialized");
            return;
        }
            Fw_ver=0;
            mCHr=null;
            mBluetoothGatt.disconnect();
    }
    public static void close() {
        // A second call returns at once because the field is already null.
        if (mBluetoothGatt == null)
            return;
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }


    /**
     * Calls the non-public refresh() method of BluetoothGatt by reflection, just after connectGatt
     * on Android M and later. Any exception, including the method being absent, is logged and
     * gives false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                boolean refreshed = (Boolean) refresh.invoke(gatt);
                Log.i("PedalSprintBt-LOG", "mBluetoothGatt refresh device cache status: "+refreshed);
                return refreshed;
            }
        }
        catch (Exception e) {
            Log.e("PedalSprintBt-LOG", "An exception occured while refreshing device");
        }
        return false;
    }


    /**
     * Sends the command named by type to mCHw as text ending in '$', encoded with the default
     * charset. type is matched with contains() in the order below, so only the first match is
     * sent, and an unknown type sends nothing. mCHw and mBluetoothGatt must be set. The multi-part
     * commands sleep between writes and block the caller for up to 1.4 seconds.
     */
    public static byte[] Build_Packet(String type){

        Log.e("PedalSprintBt-LOG","Type Packet: "+type);
        if(type.contains("PARAMETER_INI")){
            mCHw.setValue(("load" + '$').getBytes());
            mBluetoothGatt.writeCharacteristic(mCHw);
        }
        else if(type.contains("STREAMING ON")) {
            // An HW_CODE of 1234 gives ID:1234$; a null HW_CODE is sent as ID:null$.
            String msg="ID:"+HW_CODE+'$';
            mCHw.setValue(msg.getBytes());
            mBluetoothGatt.writeCharacteristic(mCHw);
        }
        else if(type.contains("STREAMING OFF")) {
            mCHw.setValue(("STOP" + '$').getBytes());
            mBluetoothGatt.writeCharacteristic(mCHw);
        }
        else if(type.contains("PARAMETER_REC")) {
            // Writes all eight parameters, A to H, one per write. The 200 ms pauses give each
            // write time to finish, because a GATT connection handles one operation at a time and
            // refuses a write issued while another is pending. With InitElab1_int at 250 the first
            // message is A250$.
            String msg="A"+InitElab1_int + '$';
            mCHw.setValue(msg.getBytes());
            mBluetoothGatt.writeCharacteristic(mCHw);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            msg="B"+EndElab1_int + '$';
            mCHw.setValue(msg.getBytes());
            mBluetoothGatt.writeCharacteristic(mCHw);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            msg="C"+EndAccElab1_int + '$';
            mCHw.setValue(msg.getBytes());
            mBluetoothGatt.writeCharacteristic(mCHw);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            msg="D"+InitElab2_int + '$';
            mCHw.setValue(msg.getBytes());
            mBluetoothGatt.writeCharacteristic(mCHw);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            msg="E"+EndElab2_int + '$';
            mCHw.setValue(msg.getBytes());
            mBluetoothGatt.writeCharacteristic(mCHw);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            msg="F"+EndAccElab2_int + '$';
            mCHw.setValue(msg.getBytes());
            mBluetoothGatt.writeCharacteristic(mCHw);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            msg="G"+PowerAcc1_int + '$';
            mCHw.setValue(msg.getBytes());
            mBluetoothGatt.writeCharacteristic(mCHw);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            msg="H"+PowerAcc2_int + '$';
            mCHw.setValue(msg.getBytes());
            mBluetoothGatt.writeCharacteristic(mCHw);
        }
        else if(type.contains("PARAMETER_BLOCK")) {
            // Writes only the B, C, E and F values, the end values of both channels, with the same
            // 200 ms gaps.
            String msg="B"+EndElab1_int + '$';
            mCHw.setValue(msg.getBytes());
            mBluetoothGatt.writeCharacteristic(mCHw);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            msg="C"+EndAccElab1_int + '$';
            mCHw.setValue(msg.getBytes());
            mBluetoothGatt.writeCharacteristic(mCHw);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            msg="E"+EndElab2_int + '$';
            mCHw.setValue(msg.getBytes());
            mBluetoothGatt.writeCharacteristic(mCHw);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            msg="F"+EndAccElab2_int + '$';
            mCHw.setValue(msg.getBytes());
            mBluetoothGatt.writeCharacteristic(mCHw);
        }
        else if(type.contains("PARAMETER_INCR")) {
            // The format depends on Fw_ver: 7.4 gets two separate writes 100 ms apart, 7.5 gets
            // one combined Z message, and any other value sends nothing, including 0 before FW VER
            // has arrived.
            if(Fw_ver==7.4) {
                // PowerAcc1_int 5 and PowerAcc2_int 7 give G5$ and then H7$.
                String msg="G"+PowerAcc1_int + '$';
                mCHw.setValue(msg.getBytes());
                mBluetoothGatt.writeCharacteristic(mCHw);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                msg="H"+PowerAcc2_int + '$';
                mCHw.setValue(msg.getBytes());
                mBluetoothGatt.writeCharacteristic(mCHw);
            }
            else if(Fw_ver==7.5) {
                String msg;
                // %04d with Locale.US yields ASCII digits padded to four, so 7 becomes 0007; a
                // value with five or more digits is not cut.
                String increment2 = String.format(Locale.US, "%04d", PowerAcc2_int);

                // The padding of PowerAcc1_int is chosen from its width, and PowerAcc2_int is padded
                // to four digits of its own. 5 and 7 give "Z00050007$"; 25 and 130 give
                // "Z00250130$". A negative PowerAcc1_int falls into this first branch.
                if(PowerAcc1_int <10){
                    msg="Z"+"000"+PowerAcc1_int+increment2 + '$';
                }
                else if(PowerAcc1_int >=10 && PowerAcc1_int <=99){
                    msg="Z"+"00"+PowerAcc1_int+increment2 + '$';
                }
                else{
                    msg="Z"+"0"+PowerAcc1_int+increment2 + '$';
                }
                mCHw.setValue((msg).getBytes());
            	mBluetoothGatt.writeCharacteristic(mCHw);
            }
        }
        else if(type.contains("ATTIVATION ON")){
            // Lowercase t and p switch activation, and uppercase T and P switch eco mode; these
            // are the letters onCharacteristicChanged tests at the second byte of A and E
            // notifications.
            mCHw.setValue(("t" + '$').getBytes());
            mBluetoothGatt.writeCharacteristic(mCHw);
        }
        else if(type.contains("ATTIVATION OFF")) {
            mCHw.setValue(("p" + '$').getBytes());
            mBluetoothGatt.writeCharacteristic(mCHw);
        }
        else if(type.contains("ECO ON")){
            mCHw.setValue(("T" + '$').getBytes());
            mBluetoothGatt.writeCharacteristic(mCHw);
        }
        else if(type.contains("ECO OFF")) {
            mCHw.setValue(("P" + '$').getBytes());
            mBluetoothGatt.writeCharacteristic(mCHw);
        }

        return null;
    }

    /**
     * Starts or stops a timed scan, as SCANSIONE says, through the API the platform level
     * supports. After a scan failure the call only clears Scan_fail and returns.
     */
    private void Start_Scan() {
        // avvia scansione dispositivi BLE
        Found_Device=false;

        if(!Scan_fail) {
            if (SCANSIONE) {
                Log.d("ROUTINE SCANSIONE", "SCANSIONE ATTIVA..." + (mBluetoothAdapter != null) + " " + mBluetoothAdapter.isEnabled() + " " + (mConnectionState == Costanti.STATE_DISCONNECTED));

                // A scan starts only with a powered-on adapter and no connection in progress.
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mConnectionState == Costanti.STATE_DISCONNECTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        scanLeDevice21(true);
                    } else {
                        scanLeDevice18(true);
                    }
                }
                // Re-arms the stop branch, so the next stop request runs once.
                Stop_Scan_Flag = true;
            } else {
                Log.d("ROUTINE SCANSIONE", "SCANSIONE DISATTIVA...");

                // Stop_Scan_Flag lets this branch stop the scan only once for each scan started.
                if (Stop_Scan_Flag) {
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        Stop_Scan_Flag = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            scanLeDevice21(false);
                        } else {
                            scanLeDevice18(false);
                        }

                        SCANSIONE = false;
                    }
                }
            }
        }
        else
        {
            Scan_fail=false;
        }
    }

    /**
     * Scans with the BluetoothLeScanner API available from Android 5.0. Each call builds its own
     * callback. With enable true it posts a stop for Costanti.SCAN_PERIOD later and then starts
     * the scan; with false it stops scanning and clears SCANSIONE.
     */
    private void scanLeDevice21(final boolean enable) {
        final BluetoothLeScanner mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        final ScanCallback mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                super.onScanResult(callbackType, result);

                // Results are ignored once a connection is under way, so only the first matching
                // device is used.
                if (SCANSIONE && mConnectionState == Costanti.STATE_DISCONNECTED) {
                    // Devices that advertise no name are skipped, since matching works on the
                    // name.
                    if (result.getDevice().getName() != null) {
                        Log.i("PedalSprintBt-LOG", String.valueOf(callbackType));
                        Log.i("PedalSprintBt-LOG", result.toString());
                        Log.i("PedalSprintBt-LOG", result.getDevice().getName());
                        System.out.println("Signal: " + result.getRssi());

                        // The match is a substring test, so an advertised name that holds
                        // mDeviceNameOri plus extra text also qualifies.
                        if (result.getDevice().getName().contains(mDeviceNameOri)) {
                            Found_Device = true;
                            bleDevice = result.getDevice();
                            final BluetoothDevice finalBle_device = bleDevice;
                            // connectGatt runs later on the main thread, while the state change
                            // below happens right away on this thread, so later results are
                            // skipped even before the connection starts.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (finalBle_device != null) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            // autoConnect false makes a direct connection attempt,
                                            // and TRANSPORT_LE keeps a dual-mode device on LE.
                                            mBluetoothGatt = finalBle_device.connectGatt(getApplicationContext(), false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                                            refreshDeviceCache(mBluetoothGatt);
                                        } else {
                                            mBluetoothGatt = finalBle_device.connectGatt(getApplicationContext(), false, mGattCallback);
                                        }
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            // Asks for the short connection interval to speed up
                                            // command and notification traffic.
                                            mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                                        }

                                    }
                                }
                            });
                            mConnectionState = Costanti.STATE_CONNECTING;
                        }
                        Log.i("PedalSprintBt-LOG", "BLE Device Found");
                    } else {
                        Log.i("PedalSprintBt-LOG", "No device Name");
                    }
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                Log.i("PedalSprintBt-LOG", "BLE// onBatchScanResults");
                for (int i = 0; i < results.size(); i++) {
                    Log.i("PedalSprintBt-LOG", results.get(i).toString());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Log.e("PedalSprintBt-LOG", "BLE// onScanFailed");
                String errorReason;
                Log.e("PedalSprintBt-LOG", "Error Code: " + errorCode);
                switch (errorCode) {
                    case  ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                        errorReason = "'Fails to start scan as BLE scan with the same settings is already started by the app.'";
                        Log.w("PedalSprintBt-LOG", "Reason: " + errorReason + " Resuming reconnection from after scan. BLE device: " + bleDevice + ", BLE GATT: " + mBluetoothGatt);
                        break;
                    case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                        errorReason = "'Fails to start scan as app cannot be registered.'";
                        Log.w("PedalSprintBt-LOG", "Reason: " + errorReason);
                        break;
                    case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                        errorReason = "'Fails to start power optimized scan as this feature is not supported.'";
                        Log.w("PedalSprintBt-LOG", "Reason: " + errorReason);
                        break;
                    case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                        errorReason = "'Fails to start scan due to an internal error.'";
                        Log.w("PedalSprintBt-LOG", "Reason: " + errorReason);
                        break;
                    default:
                        break;
                }

                Log.e("PedalSprintBt-LOG", "BLE// mLEScanner.stopScan(mScanCallback)");
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                SCANSIONE = true;
                Scan_fail = true;
                bleDevice = null;

                Log.i("PedalSprintBt-LOG", "Reinit BLE Scan...");
            }
        };


        // When the adapter is on but returned no scanner, the adapter is fetched again and this
        // thread sleeps for Costanti.PAUSE_PERIOD ms, which SystemClock.sleep does not let an
        // interrupt cut short.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mLEScanner == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();

            Log.i("PedalSprintBt-LOG", Long.toString(Costanti.PAUSE_PERIOD / 1000) + " secondi");
        SystemClock.sleep(Costanti.PAUSE_PERIOD);

        }

        if (enable) {
            // Ends the scan Costanti.SCAN_PERIOD ms after it starts, on mHandler. If no connection
            // has started by then, SCANSIONE is cleared; if one is connecting or connected, it
            // stays set.
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                        Log.i("PedalSprintBt-LOG", "BLE// mLEScanner.stopScan(mScanCallback) ");

                    }
                    Start_Scan = true;

                    if (mConnectionState == Costanti.STATE_DISCONNECTED) {
                        if(!Found_Device) {
                            Log.w("PedalSprintBt-LOG", "Stop Scan No Device Found");
                        }
                        else {
                            Log.w("PedalSprintBt-LOG", "Stop Scan Device Found");
                        }
                        SCANSIONE = false;
                    }
                    else
                    {
                        Log.d("ROUTINE SCANSIONE", "Stop Scan Attend Connectection to Device...");
                    }
                }
            }, SystemClock.uptimeMillis() + Costanti.SCAN_PERIOD);

            // Start_Scan keeps a second call from starting another scan before the timed stop
            // runs; with null filters every device is reported, and low-latency mode reports them
            // fastest.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && Start_Scan) {
                mBluetoothAdapter.getBluetoothLeScanner().startScan(null,new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),mScanCallback);
                System.out.println("BLE// mLEScanner.startScan(mScanCallback) ");
                Start_Scan = false;
            }

            Log.i("DURATA SCANSIONE", Long.toString(Costanti.SCAN_PERIOD / 1000) + " secondi");
        } else {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                Log.i("PedalSprintBt-LOG", "BLE// mLEScanner.stopScan(mScanCallback)");
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            }
            SCANSIONE = false;
        }
        }

    /**
     * Follows the same flow as scanLeDevice21 with the older startLeScan API, used below Android
     * 5.0, and also shows a toast at the end of each scan period saying whether the module was
     * seen.
     */
    private void scanLeDevice18 (final boolean enable) {
        final BluetoothAdapter.LeScanCallback mLeScanCallback =
                new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                        System.out.println("BLE// onLeScanResult");

                        if (SCANSIONE && mConnectionState == Costanti.STATE_DISCONNECTED) {
                            if (device.getName() != null) {
                                Log.i("PedalSprintBt-LOG", device.toString());
                                Log.i("PedalSprintBt-LOG", device.getName());
                                System.out.println("Signal: " + rssi);

                                if (device.getName().contains(mDeviceNameOri)) {
                                    Found_Device = true;
                                    bleDevice = device;
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (device != null) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    mBluetoothGatt = device.connectGatt(getApplicationContext(), false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                                                    refreshDeviceCache(mBluetoothGatt);

                                                } else {
                                                    mBluetoothGatt = device.connectGatt(getApplicationContext(), false, mGattCallback);
                                                }
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                    mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                                                }


                                            }
                                        }
                                    });
                                    mConnectionState = Costanti.STATE_CONNECTING;
                                }
                                Log.i("PedalSprintBt-LOG", "BLE Device Found");
                            } else {
                                Log.i("PedalSprintBt-LOG", "No device Name");
                            }
                        }
                    }
                };

        if (enable) {
            // Stops the legacy scan after Costanti.SCAN_PERIOD ms; the toast appears only when no
            // connection has started, and its text depends on Found_Device.
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        System.out.println("BLE// mBluetoothAdapter.stopLeScan(mLeScanCallback) ");
                    }
                    Start_Scan = true;
                    if (mConnectionState == Costanti.STATE_DISCONNECTED) {
                        if(!Found_Device) {
                            Log.w("PedalSprintBt-LOG", "Stop Scan No Device Found");
                            mToastHandler.showToast("Device MPOWER not found", Costanti.SHOW_PERIOD);
                        }
                        else {
                            Log.w("PedalSprintBt-LOG", "Stop Scan Device Found");
                            mToastHandler.showToast("Device MPOWER found", Costanti.SHOW_PERIOD);
                        }

                        SCANSIONE = false;
                    }
                    else
                    {
                        Log.d("ROUTINE SCANSIONE", "Stop Scan Attend Connectection to Device...");
                    }
                }
            }, SystemClock.uptimeMillis() + Costanti.SCAN_PERIOD);

            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && Start_Scan) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                System.out.println("BLE// mBluetoothAdapter.startLeScan(mLeScanCallback)");
                Start_Scan = false;
            }

            Log.i("DURATA SCANSIONE", Long.toString(Costanti.SCAN_PERIOD / 1000) + " secondi");
        } else {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                System.out.println("BLE// mBluetoothAdapter.stopLeScan(mLeScanCallback)");
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            SCANSIONE = false;
        }
    }

    /**
     * Receives the connection, discovery, write, read and notification events of every connection
     * this service opens, including the retry made after status 133.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, int newState)
        {
            Log.i("PedalSprintBt-LOG", "onConnectionStateChange Status: " + status + " New State: " + newState);

            // The status is logged first, and only status 133 acts: it closes this connection and
            // opens a new one to the same device through the same callback, without TRANSPORT_LE.
            switch (status) {

                case BluetoothGatt.GATT_SUCCESS:
                    Log.d("PedalSprintBt-LOG", "Status: GATT_SUCCESS");
                    break;
                case BluetoothGatt.GATT_FAILURE:
                    Log.d("PedalSprintBt-LOG", "Status: GATT_FAILURE");
                    break;
                case 8:
                    Log.d("PedalSprintBt-LOG", "Status: 8. Normal if caused by peers moving apart.");
                    break;
                case 19:
                    Log.e("PedalSprintBt-LOG", "Status 19." + "Disconnected by device.");
                    break;
                case 22:
                    Log.d("PedalSprintBt-LOG", "Status: 22. Don't know what this is but have seen it before.");
                    break;
                case 34:
                    Log.d("PedalSprintBt-LOG", "Status: 34. Don't know what this is but have seen it before.");
                    break;
                case 133:
                    Log.e("PedalSprintBt-LOG", "Status 133." + " This may mean the connection was lost because the remote device dropped it. See Android 4.4 bug.");
                    gatt.close();
                    mBluetoothGatt = gatt.getDevice().connectGatt(getApplicationContext(), false, mGattCallback);
                    break;
                default:
                    Log.d("PedalSprintBt-LOG", "Unrecognised status: " + status);
            }

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTING:
                    Log.i("PedalSprintBt-LOG", "STATE_CONNECTING");
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("PedalSprintBt-LOG", "STATE_CONNECTED");
                    // Service discovery has to follow the connection before any characteristic can
                    // be used; its result arrives in onServicesDiscovered.
                    mConnectionState = Costanti.STATE_CONNECTED;
                    Log.i("PedalSprintBt-LOG", "Connected to GATT server.");
                    Log.i("PedalSprintBt-LOG", "Attempting to start service discovery");
                    // Points the shared field at the connection that actually connected.
                    mBluetoothGatt = gatt;
                    mBluetoothGatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // Releases this connection object; the static references stay as they are, and
                    // no new scan is started here.
                    mConnectionState = Costanti.STATE_DISCONNECTED;
                    if(gatt != null) {
                        gatt.disconnect();
                        gatt.close();
                    }
                    Log.i("PedalSprintBt-LOG", "Disconnected from GATT server.");
                    Log.e("gattCallback", "STATE_DISCONNECTED");
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    Log.d("PedalSprintBt-LOG", "New state: " + "STATE_DISCONNECTING");
                    break;
                default:
                    Log.d("PedalSprintBt-LOG", "Unrecognised new state: " + newState);
                    break;
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // If service discovery finished without an error, enable the notification
            // configuration for that characteristic, so we can receive updates

            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (BluetoothGattService gattService : gatt.getServices()) {
                    Log.w("PedalSprintBt-LOG","getSupportedGattService: mBluetoothGatt == "+gattService.getUuid().toString());

                    if (gattService.getUuid().equals(Costanti.UUID_KEY_SERVICE)){
                        Log.i("PedalSprintBt-LOG", "PEDALSPRINT GATT SERVICE FOUND");

                        for(BluetoothGattCharacteristic gattCharacter : gattService.getCharacteristics()) {
                            Log.i("PedalSprintBt-LOG","getSupportedGattCharacteristic: mBluetoothGatt == "+gattCharacter.getUuid().toString());

                            if (gattCharacter.getUuid().equals(Costanti.UUID_WRITE_CHARACTERITIC)) {
                                Log.i("PedalSprintBt-LOG","PEDALSPRINT CHARACTERISCTIC FOUND");

                                // If several characteristics share this UUID, the last one wins.
                                mCHw=gattCharacter;
                            }

                            // Notifications are enabled both locally and on the module's client
                            // config descriptor, and the module's notifications reach
                            // onCharacteristicChanged only when both are done.
                            if (gattCharacter.getUuid().equals(Costanti.UUID_READ_CHARACTERITIC)) {

                                if ((gattCharacter.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) { //TEST SEMPRE TRUE

                                    // Enable notification for the characteristic
                                    gatt.setCharacteristicNotification(gattCharacter, true);

                                    // Write on the config descriptor to be notified when the value changes
                                    for(BluetoothGattDescriptor descriptor : gattCharacter.getDescriptors()) {
                                        Log.w("PedalSprintBt-LOG","List Descriptor: "+descriptor.getUuid().toString());
                                        // ENABLE_NOTIFICATION_VALUE is written to the client config
                                        // descriptor of the read characteristic alone, as GATT takes
                                        // one write at a time, and the result is logged.
                                        if (descriptor.getUuid().equals(Costanti.UUID_CLIENT_CONFIG)) {
                                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                                            Log.w("PedalSprintBt-LOG", "Gatt write descriptor result: "+gatt.writeDescriptor(descriptor));
                                        }
                                    }



                                    // Setting mCHr here, after notifications are enabled, releases
                                    // the thread started in onStartCommand once mCHw is set too.
                                    mCHr = gattCharacter;
                                    // The result of this read goes to onCharacteristicRead, which
                                    // only logs it.
                                    readCharacteristic(mCHr);


                                }
                            }
                        }
                    }
                }
            } else {
                Log.w("PedalSprintBt-LOG", "onServicesDiscovered received: " + status);
            }

        }

        // A successful write is only logged. A failed one marks the state disconnected, ends and
        // closes the connection and shows a toast; nothing here starts a new scan or resends the
        // command.
        @Override
        public void onCharacteristicWrite(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                Log.w("PedalSprintBt-LOG", "Characteristic Writed : " + characteristic.getStringValue(0) + " / " + characteristic.getUuid().toString());
                Log.i("PedalSprintBt-LOG", "Caracteristic hex value Writed: " + byteArrayToHexString(characteristic.getValue()) + " / " + characteristic.getUuid().toString());

            } else {
                Log.i("PedalSprintBt-LOG", "Characteristic Write Failed on GATT");
                mConnectionState = Costanti.STATE_DISCONNECTED;
                if(gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                }
                mToastHandler.showToast("Command not send", Costanti.SHOW_PERIOD);
            }

        }

        // Reads are only logged; the values this class stores arrive as notifications.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Log.i("PedalSprintBt-LOG","onCharacteristicRead");

            if (status == BluetoothGatt.GATT_SUCCESS) {

                final byte[] data = characteristic.getValue();
                final String stringVal = new String(data);
                Log.i("PedalSprintBt-LOG","Caracteristic value: "+stringVal+" "+ characteristic.getUuid().toString());
            }
        }


        // Stores each notification from the module's read characteristic in the matching static
        // field. Malformed text is caught at the end and leaves the fields unchanged.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){

            final byte[] data = characteristic.getValue();
            // Decoded with the platform default charset before the keyword tests.
            final String stringVal = new String(data);
            Log.i("PedalSprintBt-LOG","String value: "+stringVal+" "+ characteristic.getUuid().toString());
            Log.i("PedalSprintBt-LOG","Characteristic hex value: "+byteArrayToHexString(data)+" "+ characteristic.getUuid().toString());

            try {
            // Only notifications from a characteristic whose UUID string contains this text are
            // parsed; others are just logged.
            if(characteristic.getUuid().toString().contains("fe13cb56-078e-bcd4-478d-ef12543888b2")) { //Lettura caratteristica
                // The keyword tests run in this order, so a message holding several keywords goes
                // to the first one that matches.
                if(stringVal.contains("ATTIVATION")) {
                    // Only the length decides: 14 bytes gives 1, any other length gives 0.
                    if(data.length==14) {
                        Attivation = 1;
                    } else {
                        Attivation = 0;
                    }
                }
                else if(stringVal.contains("INIT ELAB.1")) {
                    // Takes the text after the first colon and drops its last character, so INIT
                    // ELAB.1:250 followed by one terminator byte gives 250. A missing colon or
                    // non-numeric text throws, and the catch below logs it.
                    InitElab1_int=Integer.parseInt(stringVal.split(":")[1].substring(0, stringVal.split(":")[1].length() - 1));
                }
                else if(stringVal.contains("INIT ELAB.2")) {
                    InitElab2_int=Integer.parseInt(stringVal.split(":")[1].substring(0, stringVal.split(":")[1].length() - 1));
                }
                else if(stringVal.contains("INCREMENT 1")) {
                    PowerAcc1_int=Integer.parseInt(stringVal.split(":")[1].substring(0, stringVal.split(":")[1].length() - 1));
                }
                else if(stringVal.contains("INCREMENT 2")) {
                    PowerAcc2_int=Integer.parseInt(stringVal.split(":")[1].substring(0, stringVal.split(":")[1].length() - 1));
                }
                else if(stringVal.contains("END ELAB.O.1")) {
                    // END ELAB.O.1 fills EndElab1_int while END ELAB.1 fills EndAccElab1_int;
                    // neither keyword contains the other, so their order does not matter.
                    EndElab1_int=Integer.parseInt(stringVal.split(":")[1].substring(0, stringVal.split(":")[1].length() - 1));
                }
                else if(stringVal.contains("END ELAB.O.2")) {
                    EndElab2_int=Integer.parseInt(stringVal.split(":")[1].substring(0, stringVal.split(":")[1].length() - 1));
                }
                else if(stringVal.contains("END ELAB.1")) {
                    EndAccElab1_int=Integer.parseInt(stringVal.split(":")[1].substring(0, stringVal.split(":")[1].length() - 1));
                }
                else if(stringVal.contains("END ELAB.2")) {
                    // Only this value is also trimmed, so spaces around it are accepted.
                    EndAccElab2_int=Integer.parseInt(stringVal.split(":")[1].substring(0, stringVal.split(":")[1].length() - 1).trim());
                }
                else if(stringVal.contains("FW VER")) {
                    // The whole text after the colon is parsed, with no last character dropped.
                    Fw_ver=Double.parseDouble(stringVal.split(":")[1]);
                    // delta is the gap between the two INIT values, relative to the INIT value of
                    // the side with the smaller increment. With increments 30 and 20 and INIT
                    // values 200 and 250, delta is (250-200)/250 = 0.2. Equal increments give 0,
                    // and a zero divisor yields Infinity or NaN instead of throwing.
                    if(PowerAcc1_int>PowerAcc2_int)
                    {
                        delta=(InitElab2_int-InitElab1_int)/(double)InitElab2_int;
                    }
                    else
                    if(PowerAcc1_int<PowerAcc2_int)
                    {
                        delta=(InitElab1_int-InitElab2_int)/(double)InitElab1_int;
                    }
                    else
                    {
                        delta=0;
                    }

                    // The firmware version message starts streaming: after a 200 ms pause that
                    // lets earlier GATT work finish, STREAMING ON is sent from this callback's
                    // thread.
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Command_type="STREAMING ON";

                    BLE_BUFFER= Build_Packet(Command_type); //Modalità streaming
                }
                else if(stringVal.contains("ECONOMY")){
                    // As with ATTIVATION, only the length counts: 11 bytes sets eco, and any other
                    // length clears it.
                    if(data.length==11) {
                        eco = true;
                    } else {
                        eco = false;
                    }
                } else {
                    // the first byte tells the kind of value
                    switch (data[0]) {
                        case 'X':
                            // X123 followed by one terminator byte gives 123, because the first
                            // and last characters are dropped.
                            Acc1_original=Integer.parseInt(stringVal.substring(1, stringVal.length() - 1));
                            break;
                        case 'x':
                            Acc2_original=Integer.parseInt(stringVal.substring(1, stringVal.length() - 1));
                            break;
                        case 'Y':
                            Acc1_elab=Integer.parseInt(stringVal.substring(1, stringVal.length() - 1));
                            break;
                        case 'y':
                            Acc2_elab=Integer.parseInt(stringVal.substring(1, stringVal.length() - 1));
                            break;
                        case 'P':
                            Power = 0.0;
                            break;
                        case 'A':
                            // Needs a second byte; a one-byte message throws here, and the catch
                            // below logs it.
                            if(data[1]=='t') {
                                Attivation = 1;
                            } else {
                                Attivation = 0;
                            }
                            break;
                        case 'E':
                            if(data[1]=='T') {
                                eco = true;
                            } else {
                                eco = false;
                            }
                            break;
                    }
                }
            }
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                // Split results that are too short, empty messages and non-numeric text all land
                // here.
                Log.w("PedalSprintBt-LOG", "Malformed characteristic value: " + byteArrayToHexString(data));
            }
        }


        // Issues a read on the shared connection; it does nothing without an adapter or a
        // connection.
        private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
            if(mBluetoothAdapter == null || mBluetoothGatt == null) {
                Log.w("PedalSprintBt-LOG", "BluetoothAdapter not initialized");
                return;
            }
            mBluetoothGatt.readCharacteristic(characteristic);
        }

    };

    /**
     * Writes each byte as two lowercase hex digits in brackets, so {0x01, 0xAB} gives [01][ab].
     * Masking with 0xff turns the signed byte into 0 to 255 first. An empty array gives an empty
     * string, and a null array throws.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(byte b : bytes){
            sb.append("[");
            sb.append(String.format("%02x", b&0xff));
            sb.append("]");
        }
        return sb.toString();
    }
}
