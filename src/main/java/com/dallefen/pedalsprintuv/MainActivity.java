/*
 * Start screen with two paths. At creation the rider's phone number is read from the private file
 * "config" into the text field. Releasing Privato writes the number back without spaces and opens
 * Privato. The scan button starts a Bluetooth LE scan; its callback keeps devices named "UV__"
 * plus at least four more characters, decodes a serial and adds one row per MAC to psList, which
 * the SimpleAdapter shows. A handler-posted runnable stops the scan after Costanti.SCAN_PERIOD or
 * when a row is picked. Picking also stores the serial, starts the ModuloBt service with name and
 * address, and opens AutoSetting.
 */
package com.dallefen.pedalsprintuv;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import pl.droidsonroids.gif.GifImageView;

/*
 * Schermata di avvio. Il ciclista scrive il suo numero (file "config") e apre Privato;
 * l'installatore cerca i moduli "UV__", ne sceglie uno e passa ad AutoSetting.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private Preferences mPrefer = new Preferences(this);

    private EditText cellNumber;
    private ImageButton privato;
    private Button ricerca;
    private GifImageView loading;
    private ListView lv;

    private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler = new Handler();

    /**
     * Each row map has the keys "seriale" and "mac", the same keys the adapter's from array names.
     * Rows are added through runOnUiThread and cleared in the click handler, so the list changes
     * on the UI thread.
     */
    ArrayList<HashMap<String, String>> psList = new ArrayList<HashMap<String, String>>();
    private SimpleAdapter adapter;

    private String TAG = MainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        cellNumber = findViewById(R.id.cell_number);
        try {
            // A missing file, as on first launch, throws FileNotFoundException, which is an
            // IOException, so the field just stays empty.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(openFileInput("config")));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Line breaks are dropped while joining, so the field gets the saved text as a
                // single line.
                sb.append(line);
            }
            bufferedReader.close();
            cellNumber.setText(sb.toString());
        } catch (IOException e) {
            Log.i(TAG, "Nessun numero salvato");
        }

        privato = findViewById(R.id.privato);
        privato.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        FileOutputStream fOut = openFileOutput("config", MODE_PRIVATE);
                        // Spaces are removed before saving, so "333 123 4567" is stored as
                        // "3331234567"; getBytes uses the platform's default charset.
                        fOut.write(cellNumber.getText().toString().replace(" ", "").getBytes());
                        fOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The next screen opens even when saving failed, since the exception is only
                    // printed.
                    startActivity(new Intent(MainActivity.this, Privato.class));
                }
                return false;
            }
        });

        loading = findViewById(R.id.loading);

        lv = findViewById(R.id.device_list);
        adapter = new SimpleAdapter(this, psList, R.layout.listitem_device,
                new String[]{"seriale", "mac"}, new int[]{R.id.device_name, R.id.device_address});
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // This only warns. The scan button checks the adapter again and returns early when it is
        // null.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_LONG).show();
        }

        ricerca = findViewById(R.id.scan_button);
        ricerca.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mBluetoothAdapter == null) {
                    Toast.makeText(MainActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_LONG).show();
                    return;
                }
                BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                // getBluetoothLeScanner returns null while Bluetooth is off, so the tap is then
                // ignored.
                if (scanner == null) {
                    return;
                }
                // Each scan starts from an empty list, so devices from an earlier scan vanish
                // until they are seen again.
                psList.clear();
                adapter.notifyDataSetChanged();
                loading.setImageResource(R.drawable.loading_step);
                // Removing a pending stop first means a second tap restarts the full SCAN_PERIOD,
                // instead of the scan ending at the first tap's timer.
                mHandler.removeCallbacks(mStopScan);
                mHandler.postDelayed(mStopScan, Costanti.SCAN_PERIOD);
                scanner.startScan(mScanCallback);
            }
        });
    }

    // Ferma la ricerca, allo scadere di SCAN_PERIOD o alla scelta di un modulo
    private Runnable mStopScan = new Runnable() {
        public void run() {
            loading.setImageDrawable(null);
            // The scanner is fetched again because it is null if Bluetooth was switched off during
            // the scan.
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(mScanCallback);
            }
        }
    };

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String name = result.getDevice().getName();
            // The length check guarantees that indexes 4 to 7 exist; any characters after the
            // eighth are ignored.
            if (name == null || !name.startsWith("UV__") || name.length() < 8) {
                return;
            }
            // Inverso della regola di ModuloBt: ogni carattere del nome abbassato di uno
            StringBuilder serial = new StringBuilder();
            for (int i = 4; i < 8; i++) {
                // Only the four characters after the prefix form the serial. For example, the name
                // "UV__B5:5" gives "A494", because 'B' becomes 'A', '5' becomes '4' and ':'
                // becomes '9'.
                serial.append((char) (name.charAt(i) - 1));
            }
            String address = result.getDevice().getAddress();
            // Results repeat for the same device, so a MAC that is already listed ends the
            // callback without adding a row.
            for (HashMap<String, String> pedal : psList) {
                if (pedal.get("mac").equals(address)) {
                    return;
                }
            }
            // Declared final so the runnable posted to the UI thread can capture it.
            final HashMap<String, String> pedal = new HashMap<String, String>();
            pedal.put("seriale", serial.toString());
            pedal.put("mac", address);
            runOnUiThread(new Runnable() {
                public void run() {
                    psList.add(pedal);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The timed stop is cancelled and the stop runs now, so the scan does not keep going while
        // the following screens talk to the module.
        mHandler.removeCallbacks(mStopScan);
        mStopScan.run();

        // position indexes psList directly; this matches the clicked row because the adapter
        // displays this same list.
        String serial = psList.get(position).get("seriale");
        mPrefer.set(Costanti.CODE_KEY, serial);

        Intent serviceIntent = new Intent(this, ModuloBt.class);
        serviceIntent.putExtra(ModuloBt.EXTRAS_DEVICE_NAME, serial);
        serviceIntent.putExtra(ModuloBt.EXTRAS_DEVICE_ADDRESS, psList.get(position).get("mac"));
        // startForegroundService exists only from Android O (API 26); older versions start the
        // service with startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }

        Intent intent = new Intent(this, AutoSetting.class);
        // AutoSetting receives the decoded serial, not the advertised device name.
        intent.putExtra(AutoSetting.SN_HW, serial);
        startActivity(intent);
    }
}
