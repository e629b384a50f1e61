package com.dallefen.pedalsprintuv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import module.PedalModule;
import server.RegistrationServer;
import server.TlsProxy;

/** What the tests share: touches, waits, and the registration server stand-in as a rule. */
class Support {

    static void onMain(Runnable work) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(work);
    }

    /** ModuloBt's shared state as a new process has it. */
    static void freshProcess() {
        ModuloBt.Fw_ver = 0;
        ModuloBt.mConnectionState = Costanti.STATE_DISCONNECTED;
        ModuloBt.Attivation = -1;
        ModuloBt.eco = false;
        ModuloBt.mCHr = null;
        ModuloBt.mCHw = null;
        ModuloBt.mBluetoothGatt = null;
    }

    /**
     * Connects the app to the module as the installer does (MainActivity's search, a tap on its row);
     * the test plays the host, which creates the service that the tap starts. Returns the intent of
     * the screen that the tap opens.
     */
    static Intent connect(PedalModule module) throws InterruptedException {
        freshProcess();
        module.inRange();
        Intent[] setup = new Intent[1];
        onMain(() -> {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.scan_button).performClick();
            ListView list = main.findViewById(R.id.device_list);
            for (int i = 0; i < list.getCount(); i++) {
                if (module.serial.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("seriale"))) {
                    list.performItemClick(null, i, i);
                }
            }
            Robolectric.buildService(ModuloBt.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
            setup[0] = shadowOf(main).getNextStartedActivity();
        });
        waitFor(() -> module.streaming);
        pause();
        return setup[0];
    }

    /**
     * The module's link takes one GATT operation at a time: as the app leaves 200 ms between two
     * commands, a test leaves them after a command, and before a tap that follows another.
     */
    static void pause() throws InterruptedException {
        Thread.sleep(200);
    }

    /** Sends a command as the app does, with the app's pause after it. */
    static void send(String command) throws InterruptedException {
        ModuloBt.Command_type = command;
        ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
        pause();
    }

    static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Waits up to 30 s for the app's threads; in PAUSED looper mode it runs the main looper meanwhile. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (ShadowLooper.looperMode() == LooperMode.Mode.PAUSED) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("condition not met in time");
    }

    static boolean shows(ImageView view, int drawable) {
        Drawable shown = view.getDrawable();
        return shown != null && shadowOf(shown).getCreatedFromResId() == drawable;
    }

    /**
     * Opens the screen, closes it, changes the module's state, and checks that the view which the
     * screen's poller keeps in step with that state still shows what it showed (the host's looper
     * runs the INSTRUMENTATION_TEST way).
     */
    static <T extends Activity> void assertClosedScreenStopsFollowing(Class<T> screen, Intent intent, int view, int drawable,
            Runnable change) throws InterruptedException {
        AtomicReference<ActivityController<T>> controller = new AtomicReference<>();
        onMain(() -> controller.set(Robolectric.buildActivity(screen, intent).setup()));
        ImageView shown = controller.get().get().findViewById(view);
        waitFor(() -> shows(shown, drawable));
        onMain(() -> controller.get().pause().stop().destroy());
        change.run();
        Thread.sleep(500);
        assertTrue(shows(shown, drawable));
    }

    /** The intent opens EndSetup with this type and these two increments. */
    static void assertOpensEndSetup(Intent intent, String type, String inc1, String inc2) {
        assertEquals(EndSetup.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getStringExtra(EndSetup.TIPO));
        assertEquals(inc1, intent.getStringExtra(EndSetup.INC1));
        assertEquals(inc2, intent.getStringExtra(EndSetup.INC2));
    }

    static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The registration server stand-in, with the JVM's HTTP proxy pointed at it. */
    static class Registrations extends ExternalResource {
        final RegistrationServer server;

        Registrations() {
            try {
                server = new RegistrationServer();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }

        private TlsProxy proxy;

        @Override
        protected void before() {
            proxy = proxyTo(server.start());
        }

        @Override
        protected void after() {
            proxy.stop();
            server.stop();
        }

        /** Points the JVM's HTTPS proxy at a proxy that ends the calls' TLS and hands them to the server on this port. */
        static TlsProxy proxyTo(int port) {
            try {
                TlsProxy proxy = new TlsProxy(port);
                proxy.start();
                return proxy;
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }

        String register(String phone, String mac, String serial, String inc1, String inc2, String type) {
            return new HttpHandler().makeServiceCall("https://service.example/appPedalSprintBt/addSeriale.php?phone=" + phone
                    + "&mac=" + mac + "&seriale=" + serial + "&inc_pot_1=" + inc1 + "&inc_pot_2=" + inc2 + "&tipo=" + type);
        }

        String ofPhone(String phone) {
            return new HttpHandler().makeServiceCall("https://pedals.example/appPedalSprintBt/seriali_vis_privato.php?phone=" + phone);
        }
    }
}
