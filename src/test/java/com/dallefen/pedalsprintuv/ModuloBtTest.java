/*
 * Robolectric tests of the ModuloBt service against a PedalModule. Support.connect drives
 * MainActivity's scan and tap, creates the service and waits until the module streams.
 * Support.send sets Command_type and BLE_BUFFER as the app does and then pauses 200 ms, so the
 * module's one-operation link is free again. The tests compare ModuloBt's static fields with what
 * the module reports, and the module's parameters, flags and received list with what was sent.
 * ModuloBt keeps this state in static fields, so connect and freshProcess reset them before each
 * scenario.
 */
package com.dallefen.pedalsprintuv;

import static com.dallefen.pedalsprintuv.Support.connect;
import static com.dallefen.pedalsprintuv.Support.send;
import static com.dallefen.pedalsprintuv.Support.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import module.PedalModule;

@RunWith(RobolectricTestRunner.class)
public class ModuloBtTest {

    /**
     * JUnit builds a new test instance for each method, so parameters and received start from the
     * module's defaults every time.
     */
    private final PedalModule module = new PedalModule("A494", "00:11:22:33:44:55");

    @Test
    public void connectsTheMatchingModuleAndReadsItsParameters() throws Exception {
        // A second module is in range with another serial; the connection must go only to the
        // first.
        PedalModule other = new PedalModule("A495", "00:11:22:33:44:66");
        other.inRange();
        // The eight values are in A-to-H order and are copied in before connecting, so what
        // ModuloBt reads after load$ differs from the defaults.
        System.arraycopy(new int[]{1000, 2400, 2300, 1100, 2500, 2450, 40, 45}, 0, module.parameters, 0, 8);
        connect(module);

        assertEquals(Costanti.STATE_CONNECTED, ModuloBt.mConnectionState);
        assertFalse(other.connected);
        // The module records every write in order, so a command lost while the link was busy, or
        // sent out of order, changes this list.
        assertEquals(Arrays.asList("STOP$", "load$", "ID:A494$"), module.received);
        assertArrayEquals(new int[]{1000, 2400, 2300, 1100, 2500, 2450, 40, 45}, new int[]{ModuloBt.InitElab1_int,
                ModuloBt.EndElab1_int, ModuloBt.EndAccElab1_int, ModuloBt.InitElab2_int, ModuloBt.EndElab2_int,
                ModuloBt.EndAccElab2_int, ModuloBt.PowerAcc1_int, ModuloBt.PowerAcc2_int});
        assertEquals(1, ModuloBt.Attivation);
        assertFalse(ModuloBt.eco);
        assertEquals(7.5, ModuloBt.Fw_ver, 0);
        // delta is a double, so it is compared within 1e-9.
        assertEquals(-0.1, ModuloBt.delta, 1e-9);
    }

    /**
     * Copies the arguments into ModuloBt's eight static parameter fields in the module's A-to-H
     * order; it needs at least eight values.
     */
    private static void parameters(int... values) {
        ModuloBt.InitElab1_int = values[0];
        ModuloBt.EndElab1_int = values[1];
        ModuloBt.EndAccElab1_int = values[2];
        ModuloBt.InitElab2_int = values[3];
        ModuloBt.EndElab2_int = values[4];
        ModuloBt.EndAccElab2_int = values[5];
        ModuloBt.PowerAcc1_int = values[6];
        ModuloBt.PowerAcc2_int = values[7];
    }

    @Test
    public void everyCommandLeavesInTheModuleWhatItMeans() throws Exception {
        connect(module);
        parameters(1001, 2002, 2003, 1004, 2005, 2006, 37, 48);
        send(Costanti.PARAMETER_REC);
        assertArrayEquals(new int[]{1001, 2002, 2003, 1004, 2005, 2006, 37, 48}, module.parameters);

        parameters(1, 4095, 1001, 2, 4095, 1004, 3, 4);
        send(Costanti.PARAMETER_BLOCK);
        // Worked numbers: the fields are 1, 4095, 1001, 2, 4095, 1004, 3, 4, but the module is
        // expected to hold 1001, 4095, 1001, 1004, 4095, 1004 and the earlier 37, 48. So each
        // InitElab ends equal to its EndAccElab, and the increments are untouched.
        assertArrayEquals(new int[]{1001, 4095, 1001, 1004, 4095, 1004, 37, 48}, module.parameters);

        ModuloBt.PowerAcc1_int = 5;
        ModuloBt.PowerAcc2_int = 130;
        // The module parses increments only as Z followed by two four-digit groups, so 5 and 130
        // must reach it zero-padded to four digits each.
        send(Costanti.PARAMETER_REC_INCR);
        assertArrayEquals(new int[]{5, 130}, Arrays.copyOfRange(module.parameters, 6, 8));

        // The firmware is changed before PARAMETER_INI, so a Fw_ver of 7.4 afterwards can only
        // come from the module's answer.
        module.firmware = "7.4";
        send(Costanti.PARAMETER_INI);
        assertEquals(7.4, ModuloBt.Fw_ver, 0);
        // The increments are written again under firmware 7.4 to check that PARAMETER_REC_INCR
        // still reaches the module.
        ModuloBt.PowerAcc1_int = 33;
        ModuloBt.PowerAcc2_int = 44;
        send(Costanti.PARAMETER_REC_INCR);
        assertArrayEquals(new int[]{33, 44}, Arrays.copyOfRange(module.parameters, 6, 8));

        // Each flag command is checked against the module's own state, which act switches on t$/p$
        // and on T$/P$.
        send(Costanti.ATTIVATION_OFF);
        assertFalse(module.active);
        send(Costanti.ATTIVATION_ON);
        assertTrue(module.active);
        send(Costanti.ECO_ON);
        assertTrue(module.economy);
        send(Costanti.ECO_OFF);
        assertFalse(module.economy);
    }

    @Test
    public void readsTheModulesReportsAndKeepsValuesOnMalformedOnes() throws Exception {
        connect(module);
        // pedal sends the X and x readings only while the module streams and is connected, which
        // connect has already waited for.
        module.pedal(1234, 2345);
        assertEquals(1234, ModuloBt.Acc1_original);
        assertEquals(2345, ModuloBt.Acc2_original);
        send(Costanti.ATTIVATION_OFF);
        assertEquals(0, ModuloBt.Attivation);
        send(Costanti.ECO_ON);
        assertTrue(ModuloBt.eco);

        // The reports below are a non-numeric value, a bare X, a firmware string with a letter and
        // no closing $, and an INCREMENT line without a colon. None of them may change the values
        // read earlier.
        int init = ModuloBt.InitElab1_int;
        module.report("INIT ELAB.1:12a$");
        module.report("X$");
        module.report("FW VER:7.x");
        module.report("INCREMENT 1$");
        assertEquals(init, ModuloBt.InitElab1_int);
        assertEquals(1234, ModuloBt.Acc1_original);
        assertEquals(7.5, ModuloBt.Fw_ver, 0);
    }

    @Test
    public void aConnectionAttemptThatFailsIsMadeAgain() throws Exception {
        // The first attempt is answered with status 133 and STATE_DISCONNECTED. connect still
        // waits for streaming, so the test passes only if another attempt follows.
        module.failNextConnection();
        connect(module);
        assertEquals(Costanti.STATE_CONNECTED, ModuloBt.mConnectionState);
    }

    @Test
    public void aServiceThatTheSystemRestartsLooksForTheSameModule() throws Exception {
        // The code is stored in Preferences, as a row tap does, and the service is started
        // directly with the name and address extras.
        Support.freshProcess();
        module.inRange();
        new Preferences(RuntimeEnvironment.getApplication()).set(Costanti.CODE_KEY, "A494");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModuloBt.class)
                .putExtra(ModuloBt.EXTRAS_DEVICE_NAME, "A494").putExtra(ModuloBt.EXTRAS_DEVICE_ADDRESS, module.address);
        // onStartCommand is called directly so that its returned mode decides below whether the
        // restart gets the intent again or null.
        int mode = Robolectric.buildService(ModuloBt.class).create().get().onStartCommand(intent, 0, 1);
        waitFor(() -> module.streaming);

        // The system kills the process and restarts the service as its start mode asks: with START_STICKY, without an intent
        ModuloBt.close();
        // The reset statics and the cleared list stand for the new process, so the ID command must
        // arrive again from the restarted service alone.
        Support.freshProcess();
        module.received.clear();
        Robolectric.buildService(ModuloBt.class).create().get()
                .onStartCommand(mode == Service.START_REDELIVER_INTENT ? intent : null, Service.START_FLAG_REDELIVERY, 1);
        waitFor(() -> module.received.contains("ID:A494$"));
    }

    @Test
    public void withoutBluetoothItSaysSo() throws Exception {
        // With Bluetooth reported unsupported, the not-supported string is expected as a toast.
        // waitFor runs a paused main looper so that a posted toast shows.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModuloBt.class).putExtra(ModuloBt.EXTRAS_DEVICE_NAME, "A494");
        Robolectric.buildService(ModuloBt.class, intent).create().startCommand(0, 1);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedWriteDropsTheConnection() throws Exception {
        connect(module);
        // The client is taken before the refused write so that the same one can be checked for
        // closing afterwards.
        BluetoothGatt gatt = ModuloBt.mBluetoothGatt;
        // The module records the next write, answers it with GATT_FAILURE and does not act on it.
        module.refuseNextWrite();
        send(Costanti.ATTIVATION_OFF);
        assertEquals(Costanti.STATE_DISCONNECTED, ModuloBt.mConnectionState);
        assertFalse(module.connected);
        assertTrue(shadowOf(gatt).isClosed());
        waitFor(() -> "Command not send".equals(ShadowToast.getTextOfLatestToast()));
    }
}
