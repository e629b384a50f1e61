/*
 * Robolectric tests of the launcher screen. One resolves the package's launch intent, types a
 * phone number and touches the privato view, then checks the config file, the next started
 * activity and that a second launch refills the field. The other puts a PedalModule in range and
 * runs the scan, then reads the single list row and taps it to check the saved code, the started
 * ModuloBt service and the AutoSetting screen with their extras.
 */
package com.dallefen.pedalsprintuv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import module.PedalModule;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherWritesConfigAndOpensPrivato() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dallefen.pedalsprintuv");
        // The manifest must make MainActivity the launcher, since the same intent builds the
        // activity below.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ((EditText) activity.findViewById(R.id.cell_number)).setText("333 123 4567");
        // Only an ACTION_UP event is dispatched, with no ACTION_DOWN before it, so the checks
        // below hold only if the view acts on the release alone.
        activity.findViewById(R.id.privato).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

        try (FileInputStream in = activity.openFileInput("config")) {
            // The spaces typed into the field are expected to be gone from the stored file.
            assertEquals("3331234567", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(Privato.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A second activity from the same intent must read the number back from storage into the
        // field.
        EditText again = Robolectric.buildActivity(MainActivity.class, launch).setup().get().findViewById(R.id.cell_number);
        assertEquals("3331234567", again.getText().toString());
    }

    @Test
    public void searchListsTheModuleAndATapStartsItsServiceAndSetup() {
        // inRange must run before the scan is clicked, so that the scanner already holds the
        // module's scan result.
        new PedalModule("A494", "00:11:22:33:44:55").inRange();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.scan_button).performClick();

        ListView list = activity.findViewById(R.id.device_list);
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("A494", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        assertEquals("00:11:22:33:44:55", ((TextView) row.findViewById(R.id.device_address)).getText().toString());

        list.performItemClick(row, 0, 0);
        assertEquals("A494", new Preferences(activity).get(Costanti.CODE_KEY));
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(ModuloBt.class.getName(), service.getComponent().getClassName());
        assertEquals("A494", service.getStringExtra(ModuloBt.EXTRAS_DEVICE_NAME));
        assertEquals("00:11:22:33:44:55", service.getStringExtra(ModuloBt.EXTRAS_DEVICE_ADDRESS));
        Intent setup = shadowOf(activity).getNextStartedActivity();
        assertEquals(AutoSetting.class.getName(), setup.getComponent().getClassName());
        assertEquals("A494", setup.getStringExtra(AutoSetting.SN_HW));
    }
}
