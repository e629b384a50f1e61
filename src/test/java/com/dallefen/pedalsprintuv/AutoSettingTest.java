/*
 * Robolectric tests of AutoSetting, the installer's screen for a connected module, in
 * instrumentation looper mode with screen work sent through onMain. They check the serial and
 * firmware line and switching the module off and on with the stato image. They also check that the
 * loading image returns after a disconnect, that a closed screen stops following the module, and
 * where each button leads.
 */
package com.dallefen.pedalsprintuv;

import static com.dallefen.pedalsprintuv.Support.connect;
import static com.dallefen.pedalsprintuv.Support.nextStarted;
import static com.dallefen.pedalsprintuv.Support.onMain;
import static com.dallefen.pedalsprintuv.Support.pause;
import static com.dallefen.pedalsprintuv.Support.shows;
import static com.dallefen.pedalsprintuv.Support.touch;
import static com.dallefen.pedalsprintuv.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import module.PedalModule;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AutoSettingTest {

    private final PedalModule module = new PedalModule("A494", "00:11:22:33:44:55");

    /**
     * The one-element array lets the lambda, which runs on the main thread, hand the built
     * activity back.
     */
    private static AutoSetting open(Intent intent) {
        AutoSetting[] activity = new AutoSetting[1];
        onMain(() -> activity[0] = Robolectric.buildActivity(AutoSetting.class, intent).setup().get());
        return activity[0];
    }

    @Test
    public void showsTheModuleAndSwitchesItOnAndOff() throws Exception {
        AutoSetting activity = open(connect(module));
        assertEquals("S/N: A494 FW: 7.5", ((TextView) activity.findViewById(R.id.info)).getText().toString());
        ImageView loading = activity.findViewById(R.id.loading);
        ImageView stato = activity.findViewById(R.id.stato);
        // t is shown while the module is active and p while it is off, as the taps below check.
        waitFor(() -> loading.getDrawable() == null && shows(stato, R.drawable.t));

        onMain(() -> touch(stato, MotionEvent.ACTION_DOWN));
        assertFalse(module.active);
        waitFor(() -> shows(stato, R.drawable.p));
        pause();
        onMain(() -> touch(stato, MotionEvent.ACTION_DOWN));
        assertTrue(module.active);
        waitFor(() -> shows(stato, R.drawable.t));

        // Dropping the connection is expected to bring back the loading animation.
        ModuloBt.disconnect();
        waitFor(() -> shows(loading, R.drawable.loading_step));
    }

    @Test
    public void aClosedScreenNoLongerFollowsTheModule() throws Exception {
        Support.freshProcess();
        // The change made after closing marks ModuloBt as connected; the closed screen must keep
        // showing loading_step.
        Support.assertClosedScreenStopsFollowing(AutoSetting.class, new Intent(RuntimeEnvironment.getApplication(), AutoSetting.class),
                R.id.loading, R.drawable.loading_step, () -> ModuloBt.mConnectionState = Costanti.STATE_CONNECTED);
    }

    @Test
    public void routesToTheOtherScreens() throws Exception {
        // Parameter 6 is set to 40 so the first increment differs from the second, 45, in the
        // EndSetup check.
        module.parameters[6] = 40;
        Intent intent = connect(module);

        // Each button gets a fresh screen, since each tap starts another activity.
        AutoSetting activity = open(intent);
        onMain(() -> touch(activity.findViewById(R.id.privato), MotionEvent.ACTION_UP));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdvanceCliente.class.getName(), map.getComponent().getClassName());
        // The serial is passed on under AutoSetting.SN_HW.
        assertEquals("A494", map.getStringExtra(AutoSetting.SN_HW));

        AutoSetting second = open(intent);
        onMain(() -> touch(second.findViewById(R.id.addcell), MotionEvent.ACTION_UP));
        Intent end = shadowOf(second).getNextStartedActivity();
        Support.assertOpensEndSetup(end, "0", "40", "45");

        AutoSetting third = open(intent);
        onMain(() -> touch(third.findViewById(R.id.autoS_button), MotionEvent.ACTION_UP));
        assertEquals(AutoStep.class.getName(), nextStarted(third));

        AutoSetting fourth = open(intent);
        ImageView advanced = fourth.findViewById(R.id.avanzateBPro);
        onMain(() -> {
            // A quick press, move and release is expected to open nothing.
            touch(advanced, MotionEvent.ACTION_DOWN);
            touch(advanced, MotionEvent.ACTION_MOVE);
            touch(advanced, MotionEvent.ACTION_UP);
        });
        assertNull(shadowOf(fourth).getNextStartedActivity());
        // Holding for 3100 ms before a move is expected to open AdvanceBase, where the quick
        // gesture above opened nothing.
        onMain(() -> touch(advanced, MotionEvent.ACTION_DOWN));
        Thread.sleep(3100);
        onMain(() -> touch(advanced, MotionEvent.ACTION_MOVE));
        assertEquals(AdvanceBase.class.getName(), nextStarted(fourth));
    }
}
