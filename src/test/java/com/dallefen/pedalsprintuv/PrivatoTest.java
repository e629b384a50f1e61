/*
 * Robolectric tests of the Privato screen. For each test, the Registrations rule runs a
 * registration server behind a TLS proxy. A test writes the phone number into the config file,
 * registers modules for it, builds Privato and waits for its list adapter; rows renders each row
 * as name, address and a semicolon. Other tests play the host by creating the ModuloBt service
 * that Privato starts. The rest check the dialog when no module answers, the toast for a non-JSON
 * answer, and that back closes the GATT client.
 */
package com.dallefen.pedalsprintuv;

import static com.dallefen.pedalsprintuv.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import module.PedalModule;
import server.TlsProxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PrivatoTest {

    /**
     * JUnit starts the server and proxy before each test and stops both after it, so registrations
     * do not carry over between tests.
     */
    @Rule
    public Support.Registrations registrations = new Support.Registrations();

    private static void config(String phone) throws Exception {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("config", Context.MODE_PRIVATE)) {
            // getBytes uses the platform charset; the phone numbers here are plain digits, so the
            // bytes equal their UTF-8 form.
            out.write(phone.getBytes());
        }
    }

    private static String rows() throws Exception {
        ListView list = Robolectric.buildActivity(Privato.class).setup().get().findViewById(R.id.device_list);
        // The adapter is not set right after setup, so the test polls until it is.
        waitFor(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row's view is built twice with no recycled view, once per text read.
            TextView name = adapter.getView(i, null, list).findViewById(R.id.device_name);
            TextView address = adapter.getView(i, null, list).findViewById(R.id.device_address);
            // Example: two rows give "A494 address;B120 address;", and an empty list gives "".
            rows.append(name.getText()).append(' ').append(address.getText()).append(';');
        }
        return rows.toString();
    }

    @Test
    public void listsThePhonesModulesAndFallsBackToTheCache() throws Exception {
        config("3331234567");
        // Two modules are registered for the configured phone and one for another phone; the last
        // must not appear in the list.
        registrations.register("3331234567", "00:11:22:33:44:55", "A494", "40", "45", "1");
        registrations.register("3331234567", "00:11:22:33:44:66", "B120", "50", "45", "0");
        registrations.register("3339999999", "00:11:22:33:44:77", "C777", "45", "45", "1");

        assertEquals("A494 00:11:22:33:44:55;B120 00:11:22:33:44:66;", rows());
        try (FileInputStream in = RuntimeEnvironment.getApplication().openFileInput("moduli.json")) {
            // The cache file must hold exactly the server's answer for this phone.
            assertEquals(registrations.ofPhone("3331234567"), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // With the server stopped, the same rows can only come from the cache written above.
        registrations.server.stop();
        assertEquals("A494 00:11:22:33:44:55;B120 00:11:22:33:44:66;", rows());
    }

    @Test
    public void anAnswerThatIsNotJsonShowsTheToast() throws Exception {
        // A bare HTTP server on a free port answers any path with status 200 and six non-JSON
        // bytes. It is reached through a second TlsProxy pointed at its port.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("Errore".getBytes());
            exchange.close();
        });
        broken.start();
        TlsProxy proxy = Support.Registrations.proxyTo(broken.getAddress().getPort());
        try {
            config("3331234567");
            assertEquals("", rows());
            // The toast text is compared exactly, trailing space included.
            assertEquals("Nessun pedalsprint registrato ", ShadowToast.getTextOfLatestToast());
        } finally {
            proxy.stop();
            broken.stop(0);
        }
    }

    @Test
    public void theOnlyModuleIsConnectedAndItsMapOpens() throws Exception {
        // ModuloBt's static state outlives earlier tests, so it is reset first.
        Support.freshProcess();
        config("3331234567");
        // Worked values: with increments 40 and 55 and type 1, the map is expected to get 55 as
        // INC_POT and 1 as TIPO_UTENTE.
        registrations.register("3331234567", "00:11:22:33:44:55", "A494", "40", "55", "1");
        PedalModule module = new PedalModule("A494", "00:11:22:33:44:55");
        module.inRange();
        Privato privato = Robolectric.buildActivity(Privato.class).setup().get();

        // The host creates the service that Privato starts
        waitFor(() -> shadowOf(privato).peekNextStartedService() != null);
        // Robolectric does not create started services by itself, so the test creates ModuloBt
        // from the recorded intent and runs startCommand.
        Robolectric.buildService(ModuloBt.class, shadowOf(privato).getNextStartedService()).create().startCommand(0, 1);
        // The next screen is expected once the only registered module connects.
        waitFor(() -> shadowOf(privato).peekNextStartedActivity() != null);

        Intent map = shadowOf(privato).getNextStartedActivity();
        assertEquals(AdvanceCliente.class.getName(), map.getComponent().getClassName());
        assertEquals("A494", map.getStringExtra(AdvanceCliente.SN_HW));
        assertEquals("55", map.getStringExtra(AdvanceCliente.INC_POT));
        assertEquals("1", map.getStringExtra(AdvanceCliente.TIPO_UTENTE));
        assertTrue(module.connected);
    }

    @Test
    public void aModuleThatNeverAnswersShowsNotFound() throws Exception {
        // No module is brought in range here, so the only registered module never answers.
        Support.freshProcess();
        config("3331234567");
        registrations.register("3331234567", "00:11:22:33:44:55", "A494", "40", "55", "1");
        Robolectric.buildActivity(Privato.class).setup();

        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ps_non_trovato_desc),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void backWhileATappedModuleIsAwaitedShowsNoDialog() throws Exception {
        Support.freshProcess();
        config("3331234567");
        registrations.register("3331234567", "00:11:22:33:44:55", "A494", "40", "45", "1");
        registrations.register("3331234567", "00:11:22:33:44:66", "B120", "50", "45", "0");
        ActivityController<Privato> controller = Robolectric.buildActivity(Privato.class).setup();
        ListView list = controller.get().findViewById(R.id.device_list);
        waitFor(() -> list.getAdapter() != null);
        // The first row is tapped with a null view; back and destroy then follow while that module
        // is still awaited.
        list.performItemClick(null, 0, 0);
        controller.get().onBackPressed();
        controller.pause().stop().destroy();

        // The module never answers: the service that the tap starts is stopped again
        waitFor(() -> shadowOf(controller.get()).getNextStoppedService() != null);
        // Runs whatever is still queued on the main looper, so that a late dialog would show
        // before the null check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backDisconnectsTheModule() throws Exception {
        // MainActivity's scan and tap connect first, so Privato opens on an existing connection.
        Support.connect(new PedalModule("A494", "00:11:22:33:44:55"));
        android.bluetooth.BluetoothGatt gatt = ModuloBt.mBluetoothGatt;
        Robolectric.buildActivity(Privato.class).setup().get().onBackPressed();
        // Back is expected to reset Fw_ver to 0 and to close the client taken before it.
        assertEquals(0, ModuloBt.Fw_ver, 0);
        assertTrue(shadowOf(gatt).isClosed());
    }
}
