/*
 * Stand-in for the Bluetooth LE module on the accelerator pedal (a device this machine lacks),
 * played on Robolectric's Bluetooth shadows as the app's code expects it: it advertises as "UV__"
 * followed by each of its serial's first four characters raised by one, takes the connection,
 * offers the service with its write and read characteristics, acts on each command the app writes
 * and, once the app has enabled them in the read characteristic's client config descriptor, sends
 * its reports as notifications. Like a real link it connects a moment after it is asked, takes one
 * GATT operation at a time (one that comes while another is in flight is lost) and no longer
 * answers a closed client. What it holds can be read back and its pedal position set by the tests
 * and the start.
 */
package module;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;

import com.dallefen.pedalsprintuv.Costanti;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PedalModule {

    private static final UUID USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    /** The time that one GATT operation keeps the link busy. */
    private static final long OPERATION_NANOS = 20_000_000L;
    private static final Pattern PARAMETER = Pattern.compile("([A-H])(-?\\d+)\\$");
    private static final Pattern INCREMENTS = Pattern.compile("Z(\\d{4})(\\d{4})\\$");

    public final String serial;
    public final String address;

    /** Its parameters in PARAMETER_REC's order, A to H: InitElab1, EndElab1, EndAccElab1, InitElab2, EndElab2, EndAccElab2, increment 1, increment 2. */
    public final int[] parameters = {1015, 2465, 2465, 1015, 2465, 2465, 45, 45};
    public volatile boolean active = true;
    public volatile boolean economy = false;
    public volatile boolean streaming = false;
    public volatile boolean connected = false;
    public volatile String firmware = "7.5";
    /** Every command written to it, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private int pedal1, pedal2;
    private volatile boolean refuseNext;
    private volatile boolean failNext;
    private volatile boolean notifying;
    private long busyUntil;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic read;

    public PedalModule(String serial, String address) {
        this.serial = serial;
        this.address = address;
    }

    /** The name it advertises: "A494" advertises as "UV__B5:5". */
    public String advertisedName() {
        StringBuilder name = new StringBuilder("UV__");
        for (int i = 0; i < 4; i++) {
            name.append((char) (serial.charAt(i) + 1));
        }
        return name.toString();
    }

    /** Switches the phone's Bluetooth on and brings the module in range: call it before the app scans. */
    public void inRange() {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(advertisedName());
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    /** The module's side of a new connection. */
    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying = false;
        app = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(Costanti.UUID_KEY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(Costanti.UUID_WRITE_CHARACTERITIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        read = new BluetoothGattCharacteristic(Costanti.UUID_READ_CHARACTERITIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(USER_DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ));
        read.addDescriptor(new BluetoothGattDescriptor(Costanti.UUID_CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        read.setValue(("FW VER:" + firmware).getBytes());
        service.addCharacteristic(read);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(read);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (shadowOf(g).isClosed()) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // The app disconnects again from inside this callback: tell it once.
                    if (!connected) {
                        return;
                    }
                    connected = false;
                    streaming = false;
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                if (!takeLink()) {
                    return;
                }
                if (descriptor.getUuid().equals(Costanti.UUID_CLIENT_CONFIG)) {
                    notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                if (!takeLink()) {
                    return;
                }
                app.onCharacteristicRead(g, characteristic, value, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                if (!takeLink()) {
                    return;
                }
                String command = new String(characteristic.getValue());
                received.add(command);
                if (refuseNext) {
                    refuseNext = false;
                    app.onCharacteristicWrite(g, characteristic, BluetoothGatt.GATT_FAILURE);
                    return;
                }
                app.onCharacteristicWrite(g, characteristic, status);
                act(command);
            }
        });
        later(() -> {
            if (failNext) {
                failNext = false;
                app.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            connected = true;
            shadowOf(newGatt).notifyConnection(address);
        });
    }

    /** Runs what the radio does a moment later, on a thread of its own as Android's callbacks come. */
    private static void later(Runnable radio) {
        new Thread(() -> {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            radio.run();
        }).start();
    }

    /** The link takes an operation if none is in flight; one that comes meanwhile is lost. */
    private synchronized boolean takeLink() {
        long now = System.nanoTime();
        if (now < busyUntil) {
            return false;
        }
        busyUntil = now + OPERATION_NANOS;
        return true;
    }

    private synchronized void act(String command) {
        Matcher parameter = PARAMETER.matcher(command);
        Matcher increments = INCREMENTS.matcher(command);
        if (command.equals("load$")) {
            report("INIT ELAB.1:" + parameters[0] + "$");
            report("INIT ELAB.2:" + parameters[3] + "$");
            report("END ELAB.O.1:" + parameters[1] + "$");
            report("END ELAB.O.2:" + parameters[4] + "$");
            report("END ELAB.1:" + parameters[2] + "$");
            report("END ELAB.2:" + parameters[5] + "$");
            report("INCREMENT 1:" + parameters[6] + "$");
            report("INCREMENT 2:" + parameters[7] + "$");
            report(active ? "ATTIVATION ON$" : "ATTIVATION OFF$");
            report(economy ? "ECONOMY ON$" : "ECONOMY OFF$");
            report("FW VER:" + firmware);
        } else if (parameter.matches()) {
            parameters[parameter.group(1).charAt(0) - 'A'] = Integer.parseInt(parameter.group(2));
        } else if (increments.matches()) {
            parameters[6] = Integer.parseInt(increments.group(1));
            parameters[7] = Integer.parseInt(increments.group(2));
        } else if (command.equals("t$") || command.equals("p$")) {
            active = command.equals("t$");
            report(active ? "At$" : "Ap$");
        } else if (command.equals("T$") || command.equals("P$")) {
            economy = command.equals("T$");
            report(economy ? "ET$" : "EP$");
        } else if (command.startsWith("ID:")) {
            streaming = true;
            readings();
        } else if (command.equals("STOP$")) {
            streaming = false;
        }
    }

    /** Sends one report to the app as a notification of the read characteristic. */
    public synchronized void report(String text) {
        if (!notifying) {
            return;
        }
        read.setValue(text.getBytes());
        app.onCharacteristicChanged(gatt, read, text.getBytes());
    }

    /** A new pedal position: its two readings go out while the module streams. */
    public synchronized void pedal(int reading1, int reading2) {
        pedal1 = reading1;
        pedal2 = reading2;
        readings();
    }

    private void readings() {
        if (streaming && connected) {
            report("X" + pedal1 + "$");
            report("x" + pedal2 + "$");
        }
    }

    /** The next write is answered with a failed status. */
    public void refuseNextWrite() {
        refuseNext = true;
    }

    /** The next connection attempt fails with status 133, as Android reports a dropped attempt. */
    public void failNextConnection() {
        failNext = true;
    }
}
