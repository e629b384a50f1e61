/*
 * Robolectric tests of AutoStep, the calibration walk-through. Each ok tap samples the module's
 * two pedal readings, and imageView2 shows the message of the next step. calibrate feeds rest
 * readings, then pressed readings, and compares all eight module parameters with the expected
 * ones; back returns to the previous message. The tests cover the rule for each channel and range,
 * an extra ok tap during sampling, and serials that get their own values.
 */
package com.dallefen.pedalsprintuv;

import static com.dallefen.pedalsprintuv.Support.connect;
import static com.dallefen.pedalsprintuv.Support.nextStarted;
import static com.dallefen.pedalsprintuv.Support.shows;
import static com.dallefen.pedalsprintuv.Support.touch;
import static com.dallefen.pedalsprintuv.Support.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import module.PedalModule;

@RunWith(RobolectricTestRunner.class)
public class AutoStepTest {

    private AutoStep activity;
    private PedalModule module;

    private void open(String serial) throws Exception {
        module = new PedalModule(serial, "00:11:22:33:44:55");
        // Economy starts on so calibrate can check that calibration turns it off.
        module.economy = true;
        connect(module);
        activity = Robolectric.buildActivity(AutoStep.class).setup().get();
    }

    private void ok(int reading1, int reading2, int message) throws Exception {
        // The readings are set before the tap so the sample picks them up.
        module.pedal(reading1, reading2);
        touch(activity.findViewById(R.id.ok1_button), MotionEvent.ACTION_UP);
        waitFor(() -> shows((ImageView) activity.findViewById(R.id.imageView2), message));
    }

    private void back(int message) throws Exception {
        touch(activity.findViewById(R.id.indietro1_button), MotionEvent.ACTION_UP);
        waitFor(() -> shows((ImageView) activity.findViewById(R.id.imageView2), message));
    }

    /** Rest readings, then pressed readings: the module then holds the parameters computed from them. */
    private void calibrate(int rest1, int rest2, int pressed1, int pressed2, int... parameters) throws Exception {
        ok(rest1, rest2, R.drawable.messaggio3);
        ok(pressed1, pressed2, R.drawable.messaggio4);
        assertArrayEquals(parameters, module.parameters);
        assertFalse(module.economy);
    }

    @Test
    public void calibratesByTheRuleOfEitherChannelAndRange() throws Exception {
        open("B123");
        // channel 1 higher, Range 1: channel 1's increment is lowered by delta
        calibrate(1000, 1100, 2450, 2300, 1015, 2004, 2004, 1115, 1932, 1932, 43, 45);
        back(R.drawable.messaggio2);
        // channel 2 higher, Range 1: channel 2's increment is lowered
        calibrate(1100, 1000, 2300, 2450, 1115, 1932, 1932, 1015, 2004, 2004, 45, 43);
        back(R.drawable.messaggio2);
        // spans too far apart for Range 1: both increments 45
        calibrate(1000, 1000, 2450, 1600, 1015, 2004, 2004, 1015, 1418, 1418, 45, 45);

        // An ok tap at the last message leads to EndSetup with type "1".
        touch(activity.findViewById(R.id.ok1_button), MotionEvent.ACTION_UP);
        Intent end = shadowOf(activity).getNextStartedActivity();
        Support.assertOpensEndSetup(end, "1", "45", "45");
    }

    @Test
    public void anOkTapWhileSamplingStartsNoSecondSampling() throws Exception {
        open("B123");
        // This tap starts a sampling; the ok in the next call arrives during it and must not start
        // another.
        touch(activity.findViewById(R.id.ok1_button), MotionEvent.ACTION_UP);
        ok(1000, 1100, R.drawable.messaggio3);
        Thread.sleep(500);
        calibrate(1000, 1100, 2450, 2300, 1015, 2004, 2004, 1115, 1932, 1932, 43, 45);
    }

    @Test
    public void listedSerialsTake4095And65AndBackLeadsToAutoSetting() throws Exception {
        open("A494");
        // For A494 the end values are 4095 and both increments 65, while the InitElab values still
        // follow the rest readings.
        calibrate(1000, 1100, 2450, 2300, 1015, 4095, 4095, 1115, 4095, 4095, 65, 65);
        back(R.drawable.messaggio2);
        // A second back, at the first message, leaves for AutoSetting.
        touch(activity.findViewById(R.id.indietro1_button), MotionEvent.ACTION_UP);
        assertEquals(AutoSetting.class.getName(), nextStarted(activity));
    }
}
