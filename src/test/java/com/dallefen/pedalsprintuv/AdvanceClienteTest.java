/*
 * Robolectric tests of the AdvanceCliente map screen against a simulated PedalModule. They run in
 * instrumentation looper mode, so the test thread is apart from the main thread: screen actions go
 * through onMain and results are awaited with waitFor. open sets and connects the module. press
 * and pressConfirming tap a map button, wait for the screen's esegui flag, then compare the
 * module's increments at indexes 6 and 7. Other tests cover the LED row, the stato and block
 * buttons, the server's default map, a closed screen, the hand-off to EndSetup and layout on a
 * phone-sized screen.
 */
package com.dallefen.pedalsprintuv;

import static com.dallefen.pedalsprintuv.Support.connect;
import static com.dallefen.pedalsprintuv.Support.onMain;
import static com.dallefen.pedalsprintuv.Support.send;
import static com.dallefen.pedalsprintuv.Support.shows;
import static com.dallefen.pedalsprintuv.Support.touch;
import static com.dallefen.pedalsprintuv.Support.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.util.Arrays;

import module.PedalModule;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AdvanceClienteTest {

    /**
     * Registration server rule; only the default-map test registers an entry on it.
     */
    @Rule
    public Support.Registrations registrations = new Support.Registrations();

    private final PedalModule module = new PedalModule("A494", "00:11:22:33:44:55");
    private AdvanceCliente activity;

    /**
     * Connects the module (InitElab 1100 and 1000, increments 40 and 45: delta 1/11), opens the map
     * screen and waits until its resume has disabled the button of the module's current map.
     */
    private void open(int current) throws Exception {
        System.arraycopy(new int[]{1100, 2400, 2300, 1000, 2500, 2450, 40, 45}, 0, module.parameters, 0, 8);
        connect(module);
        // The extras are strings: the serial, the increment "45" and user type "1".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdvanceCliente.class)
                .putExtra(AdvanceCliente.SN_HW, "A494").putExtra(AdvanceCliente.INC_POT, "45").putExtra(AdvanceCliente.TIPO_UTENTE, "1");
        onMain(() -> activity = Robolectric.buildActivity(AdvanceCliente.class, intent).setup().get());
        // Waiting for the current map's button to be disabled keeps a test from acting before the
        // resume has read the module.
        waitFor(() -> !activity.findViewById(current).isEnabled());
    }

    private void press(int button, int... increments) throws Exception {
        onMain(() -> touch(activity.findViewById(button), MotionEvent.ACTION_UP));
        waitFor(() -> activity.esegui);
        if (increments.length > 0) {
            // The increments are compared only after esegui is true. An empty increments list, as
            // in the repeated piu and meno taps, skips the comparison.
            assertArrayEquals(increments, Arrays.copyOfRange(module.parameters, 6, 8));
        }
    }

    /** Confirms the release-pedal dialog while the map's thread waits for it. */
    private void pressConfirming(int button, int... increments) throws Exception {
        onMain(() -> touch(activity.findViewById(button), MotionEvent.ACTION_UP));
        // The dialog is read on the main thread, which builds it
        boolean[] asked = new boolean[1];
        waitFor(() -> {
            onMain(() -> asked[0] = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && "Rilasciare il pedale accelleratore!".equals(
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
            return asked[0];
        });
        // The positive button lets the waiting map thread go on; only then is esegui awaited and
        // the increments compared.
        onMain(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        waitFor(() -> activity.esegui);
        assertArrayEquals(increments, Arrays.copyOfRange(module.parameters, 6, 8));
    }

    private boolean background(int drawable) {
        // The resource the root background was created from tells which map is on show.
        return shadowOf(activity.findViewById(R.id.main_content).getBackground()).getCreatedFromResId() == drawable;
    }

    @Test
    public void eachMapSendsItsIncrementsAndEconomy() throws Exception {
        open(R.id.sport);
        // Going from sport to eco and from eco plus to comfort asks for the pedal to be released;
        // the other changes are made with plain presses.
        pressConfirming(R.id.eco, 9, 10);
        assertTrue(module.economy);
        assertTrue(background(R.drawable.sfondo_eco));
        press(R.id.eco_plus, 18, 20);
        assertTrue(background(R.drawable.sfondo_ecopiu));
        pressConfirming(R.id.confort, 32, 35);
        // Economy is expected on for eco and off again for comfort.
        assertFalse(module.economy);
        assertTrue(background(R.drawable.sfondo_comfort));
        press(R.id.sport, 41, 45);
        assertTrue(background(R.drawable.sfondo_sport));

        // With the module reported off, pressing sport plus is expected to switch it back on.
        send(Costanti.ATTIVATION_OFF);
        press(R.id.sport_plus, 50, 55);
        assertTrue(module.active);
        assertTrue(background(R.drawable.sfondo_race));
    }

    /**
     * Ordered from minus five to plus five, so index i stands for level i - 5 and led_0 sits at
     * index 5.
     */
    private static final int[] LEDS = {R.id.led_m_5, R.id.led_m_4, R.id.led_m_3, R.id.led_m_2, R.id.led_m_1, R.id.led_0,
            R.id.led_p_1, R.id.led_p_2, R.id.led_p_3, R.id.led_p_4, R.id.led_p_5};

    private void level(int level) {
        for (int i = 0; i < LEDS.length; i++) {
            // A LED is lit when its index is at most level + 5: level 1 lights indexes 0 to 6, and
            // level -5 lights only index 0.
            boolean on = i <= level + 5;
            // The centre LED has lit and unlit images of its own.
            int drawable = LEDS[i] == R.id.led_0 ? (on ? R.drawable.led_centrale_a : R.drawable.led_centrale_s) : (on ? R.drawable.led_a : R.drawable.led_s);
            assertTrue("led " + i + " at level " + level, shows((ImageView) activity.findViewById(LEDS[i]), drawable));
        }
    }

    @Test
    public void piuAndMenoStepTheIncrementsWithinTheBounds() throws Exception {
        open(R.id.sport);
        press(R.id.piu, 43, 47);
        level(1);
        for (int i = 0; i < 5; i++) {
            // Six piu taps in all end at level 5 with 50 and 55, so a tap at the top leaves the
            // values at that bound.
            press(R.id.piu);
        }
        assertArrayEquals(new int[]{50, 55}, Arrays.copyOfRange(module.parameters, 6, 8));
        level(5);
        for (int i = 0; i < 11; i++) {
            // Eleven meno taps from level 5 are one more than the ten steps down; the result still
            // rests at level -5 with 32 and 35.
            press(R.id.meno);
        }
        assertArrayEquals(new int[]{32, 35}, Arrays.copyOfRange(module.parameters, 6, 8));
        level(-5);
    }

    @Test
    public void statoSwitchesTheModuleOffAndTheScreenFollowsIt() throws Exception {
        open(R.id.sport);
        send(Costanti.ATTIVATION_OFF);
        // Off is expected to disable stato and to enable the sport button again.
        waitFor(() -> !activity.findViewById(R.id.stato).isEnabled() && activity.findViewById(R.id.sport).isEnabled());
        send(Costanti.ATTIVATION_ON);
        waitFor(() -> activity.findViewById(R.id.stato).isEnabled());

        // stato acts on ACTION_DOWN, unlike the map buttons, and the module is checked at once
        // without waiting.
        onMain(() -> touch(activity.findViewById(R.id.stato), MotionEvent.ACTION_DOWN));
        assertFalse(module.active);
        assertTrue(background(R.drawable.sfondo_off));
    }

    @Test
    public void blockLocksAndUnlocksTheMap() throws Exception {
        open(R.id.sport);
        ImageView block = activity.findViewById(R.id.block);
        onMain(() -> touch(block, MotionEvent.ACTION_DOWN));
        // block also acts on ACTION_DOWN; the wait covers the button being enabled again and the
        // module being back on.
        waitFor(() -> block.isEnabled() && module.active);
        assertTrue(shows(block, R.drawable.block_on));
        // While blocked, indexes 1 and 4 become 4095 and indexes 2 and 5 take the values of
        // indexes 0 and 3 (1100 and 1000). The original values of indexes 1, 4, 2 and 5 are saved
        // to "mappa" in that order.
        assertArrayEquals(new int[]{1100, 4095, 1100, 1000, 4095, 1000, 40, 45}, module.parameters);
        try (FileInputStream in = activity.openFileInput("mappa")) {
            assertEquals("2400:2500:2300:2450", new String(in.readAllBytes()));
        }

        onMain(() -> touch(block, MotionEvent.ACTION_DOWN));
        waitFor(() -> block.isEnabled() && module.active);
        assertTrue(shows(block, R.drawable.block_off));
        // Unblocking restores the saved values exactly, and the screen goes back to the sport map.
        assertArrayEquals(new int[]{1100, 2400, 2300, 1000, 2500, 2450, 40, 45}, module.parameters);
        waitFor(() -> background(R.drawable.sfondo_sport) && !activity.findViewById(R.id.sport).isEnabled());
    }

    @Test
    public void onResumeTheScreenFollowsTheModuleAndTheServersDefaultMap() throws Exception {
        // The registration for this MAC carries increments 40 and 55; the screen takes 55 as
        // mappaPredefinita and opens with comfort selected.
        registrations.register("3331234567", "00:11:22:33:44:55", "A494", "40", "55", "1");
        open(R.id.confort);
        assertEquals(55, activity.mappaPredefinita);
        assertTrue(background(R.drawable.sfondo_comfort));
    }

    @Test
    public void aClosedScreenNoLongerFollowsTheModule() throws Exception {
        // The block image, which the screen's resume task leaves alone, follows the module's map
        Support.freshProcess();
        // EndElab1 starts at 0. The change made after closing sets it to 4095, the value block
        // writes, and the closed screen is expected to keep block_off.
        ModuloBt.EndElab1_int = 0;
        Support.assertClosedScreenStopsFollowing(AdvanceCliente.class, new Intent(RuntimeEnvironment.getApplication(), AdvanceCliente.class)
                .putExtra(AdvanceCliente.SN_HW, "A494").putExtra(AdvanceCliente.INC_POT, "45").putExtra(AdvanceCliente.TIPO_UTENTE, "1"),
                R.id.block, R.drawable.block_off, () -> {
                    ModuloBt.EndElab1_int = 4095;
                    ModuloBt.EndAccElab1_int = 0;
                });
    }

    @Test
    public void addNumeroOpensEndSetupWithTheMap() throws Exception {
        open(R.id.sport);
        onMain(() -> touch(activity.findViewById(R.id.addNumero), MotionEvent.ACTION_UP));
        Intent end = shadowOf(activity).getNextStartedActivity();
        // EndSetup is expected to receive the extras "0", "45" and "45" from this screen.
        Support.assertOpensEndSetup(end, "0", "45", "45");
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void everyButtonShowsWholeOnAPhoneScreen() throws Exception {
        open(R.id.sport);
        onMain(() -> {
            View screen = activity.getWindow().getDecorView();
            for (int id : new int[]{R.id.meno, R.id.piu, R.id.eco_plus, R.id.eco, R.id.confort, R.id.sport, R.id.sport_plus,
                    R.id.stato, R.id.block, R.id.addNumero}) {
                View button = activity.findViewById(id);
                int[] at = new int[2];
                button.getLocationInWindow(at);
                String name = activity.getResources().getResourceEntryName(id);
                // Each button needs a non-zero size, and all four of its edges must lie inside the
                // window.
                assertTrue(name, button.getWidth() > 0 && button.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                        && at[0] + button.getWidth() <= screen.getWidth() && at[1] + button.getHeight() <= screen.getHeight());
            }
        });
    }
}
